/*
 * Base adapter for news lists that holds the items in one list and leaves row views and filtering
 * to subclasses. It sorts items newest first and gives subclasses a shared image loader.
 */
package com.syviria.fans.adapter;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.Filterable;

import com.android.volley.toolbox.ImageLoader;
import com.syviria.fans.api.NewsResponse.NewsResponseData.News;
import com.syviria.fans.cache.ImageCacheManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.LocalDateTime;

public abstract class NewsAdapter extends BaseAdapter implements Filterable {

	private static final String TAG = NewsAdapter.class.getSimpleName();

	public interface OnListItemSelectListener {
		void onListItemSelected(News news);
	}

	/**
	 * Orders items newest first. Items with no date go last, and two items with no date compare as
	 * equal.
	 */
	public static final NewsComparator COMPARATOR = new NewsComparator();

	private static class NewsComparator implements Comparator<News> {

		@Override
		public int compare(News newsL, News newsR) {
			// The arguments are reversed so the newest created date sorts first; news without a
			// created date go last.
			LocalDateTime dateL = newsL.getCreatedDate(), dateR = newsR.getCreatedDate();
			if (dateL == null || dateR == null) {
				// If only the left date is null, the result is 1 - 0 = 1, so the left item sorts
				// after the right one.
				return (dateL == null ? 1 : 0) - (dateR == null ? 1 : 0);
			}
			return dateR.compareTo(dateL);
		}

	}

	protected Context context;
	protected ImageLoader imageLoader;
	/**
	 * This field is static, so all instances share it, and every constructor sets it to COMPARATOR
	 * again.
	 */
	protected static NewsComparator comparator;


	private List<News> news;

	public NewsAdapter(Context context) {
		this.context = context;
		this.news = new ArrayList<News>();

		comparator = COMPARATOR;

		imageLoader = ImageCacheManager.getInstance().getImageLoader();
	}

	public NewsAdapter(Context context, List<News> news) {
		this(context);
		this.setList(news);
	}

	@Override
	public int getCount() {
		return this.getList().size();
	}

	@Override
	public Object getItem(int position) {
		return this.getList().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void sort() {
		Collections.sort(this.getList(), comparator);
		notifyDataSetChanged();
	}

	/**
	 * Copies the given items into the adapter's own list instead of keeping the caller's list.
	 */
	public void setList(List<News> news) {
		this.getList().clear();
		this.getList().addAll(news);
		notifyDataSetChanged();
	}

	/**
	 * Returns the live list, so any change made through it changes what the adapter shows.
	 */
	public List<News> getList() {
		return news;
	}

}
