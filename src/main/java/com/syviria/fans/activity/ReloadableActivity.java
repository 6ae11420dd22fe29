/*
 * Base activity for screens that rebuild their views in place, with subclasses supplying the
 * Reloadable callbacks. On creation it builds components and then restores values. On a
 * configuration change it saves values into a fresh Bundle, rebuilds, refreshes the options menu
 * and restores them, so entered state survives the rebuild. Each resume reports a screen view
 * using the subclass's id.
 */
package com.syviria.fans.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import com.syviria.fans.interfacz.Reloadable;
import com.syviria.fans.util.GAUtil;
import com.syviria.fans.util.LocaleUtil;
import com.syviria.fans.util.LogUtil;
import com.syviria.fans.util.MyContextWrapper;

/**
 * 抽象類。Activity需要重新載入元件時使用。
 */
public abstract class ReloadableActivity extends Activity implements Reloadable {

    private static final String TAG = ReloadableActivity.class.getSimpleName();

    @Override
    protected void attachBaseContext(Context base) {
        LocaleUtil localeUtil = LocaleUtil.getInstance(base);
        localeUtil.getDefaultLocale();
        super.attachBaseContext(MyContextWrapper.wrap(base, LocaleUtil.myLocale));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initComponents();
        // savedInstanceState is null on first launch, so restoreComponentValues must accept null;
        // on recreation it runs again from onRestoreInstanceState.
        restoreComponentValues(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The Bundle is filled before initComponents replaces the views, so the values read are
        // those from the old views.
        Bundle b = new Bundle();
        saveComponentValues(b);

        initComponents();
        // Rebuilt components can change menu content, so the options menu is recreated too.
        invalidateOptionsMenu();

        restoreComponentValues(b);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        saveComponentValues(outState);
        // Saved as an extra flag alongside the subclass values.
        outState.putBoolean("savefix", true);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreComponentValues(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        LogUtil.d(TAG, "onResume");
        super.onResume();
        gaScreen(getGAScreenId());
    }

    protected void gaScreen(int gaScreenId) {

        // A screen id of 0 means the subclass reports no screen view.
        if (gaScreenId != 0)
            GAUtil.getInstance(this).screen(gaScreenId);
    }

    protected void gaEvent(int gaScreenId, int categoryId, int actionId, String label, Long value) {

        GAUtil.getInstance(this).event(gaScreenId, categoryId, actionId, label, value);

    }

    protected abstract int getGAScreenId();
}
