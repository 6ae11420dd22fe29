package com.syviria.fans.adapter;

import com.syviria.fans.view.ViewPagerAdapter;

import android.view.View;

import java.util.List;

/**
 * Pages over a fixed list of views with one title each; the titles become the tab texts.
 */
public class ViewListAdapter extends ViewPagerAdapter {
    private List<String> titles;

    public ViewListAdapter(List<View> views, List<String> titles) {
        super(views);
        this.titles = titles;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Views and titles must line up one to one; a position beyond the titles list throws.
        return titles.get(position);
    }
}
