/*
 * Shows news items as list rows, each with a network thumbnail, title, description, creation date
 * and an unread badge, and adds a filter that keeps only news already read. Rows are built from
 * the parent's live list, so filtering and display both work on that one list, and there is no
 * separate copy to restore from.
 */
package com.syviria.fans.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.syviria.fans.R;
import com.syviria.fans.api.NewsResponse.NewsResponseData.News;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NewNewsAdapter extends NewsAdapter {

	private static final String TAG = NewNewsAdapter.class.getSimpleName();

	/**
	 * Static data structure to inflate and hold views.
	 */
	private static class NewsViewHolder {
		public LinearLayout llContainer;
		public ImageView imgThumbnail;
		public ImageView imgNew;
		public TextView txtDescription;
		public TextView txtDetail;
		public TextView txtDate;
	}

	/**
	 * Created on first use in getFilter and then reused.
	 */
	private Filter filter;

	public NewNewsAdapter(Context context) {
		super(context);
	}

	public NewNewsAdapter(Context context, List<News> news) {
		this(context);
		this.setList(news);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NewsViewHolder holder;
		if (convertView == null) {
			// Each row is inflated once with a fixed height of one fifth of the screen height; for
			// example, a 1920 px tall display gives 384 px rows. Reused rows keep the height they
			// were given.
			convertView = LayoutInflater.from(context).inflate(R.layout.view_news_item, null);

			holder = new NewsViewHolder();
			holder.llContainer = (LinearLayout) convertView.findViewById(R.id.news_list_container);
			holder.imgThumbnail = (ImageView) convertView.findViewById(R.id.news_list_item_thumbnail);
			holder.imgNew = (ImageView) convertView.findViewById(R.id.news_list_item_new);
			holder.txtDescription = (TextView) convertView.findViewById(R.id.news_list_item_description);
			holder.txtDetail = (TextView) convertView.findViewById(R.id.news_list_item_detail);
			holder.txtDate = (TextView) convertView.findViewById(R.id.news_list_item_date);

			// Overwrite the height of the list item.
			holder.llContainer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, this.context.getResources().getDisplayMetrics().heightPixels / 5));

			convertView.setTag(holder);
		} else {
			holder = (NewsViewHolder) convertView.getTag();
		}

		// The thumbnail view is cast to NetworkImageView below, so the layout must declare it as
		// that type. The image is then loaded through the parent's shared image loader.
		final News news = this.getList().get(position);

		// The thumbnail is loaded through the shared image loader, which serves it from the cache when available.
		((NetworkImageView) holder.imgThumbnail).setImageUrl(news.getPicture1(), imageLoader);
		holder.txtDescription.setText(news.getTitle());
		holder.txtDetail.setText(news.getDescription());
		if (news.getCreatedDate() != null) {
			// Only the calendar date is shown, for example 2021-03-07. A missing date clears the
			// text so a reused row does not show an old value.
			holder.txtDate.setText(news.getCreatedDate().toString("yyyy-MM-dd"));
		} else {
			holder.txtDate.setText("");
		}

		// The badge is visible only while the item is unread.
		holder.imgNew.setVisibility(news.isRead() ? View.GONE : View.VISIBLE);

		return convertView;
	}

	@Override
	public Filter getFilter() {
		if (this.filter == null) {
			this.filter = new Filter() {

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// The parent's list is replaced in place with the matches and sorted newest
					// first by the shared comparator.
					if (results.count > 0) {
						getList().clear();
						getList().addAll((List<News>) results.values);
						Collections.sort(getList(), comparator);
						notifyDataSetChanged();
					} else {
						// When nothing matches, the list is left as it was and the adapter is only
						// invalidated.
						notifyDataSetInvalidated();
					}
				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults results = new FilterResults();
					List<News> filteredList = new ArrayList<News>();

					// The constraint is not read. Only items whose isRead is true are kept, so
					// each run can only shrink the adapter's own list.
					for (News news : getList()) {
						if (news.isRead()) {
							filteredList.add(news);
						}
					}

					results.count = filteredList.size();
					results.values = filteredList;

					return results;
				}
			};
		}

		return this.filter;
	}
}
