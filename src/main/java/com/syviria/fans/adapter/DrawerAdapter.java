/*
 * Supplies the rows of a navigation drawer list from a fixed table of entries, showing only those
 * that suit the current login state. Calling setLogin runs the adapter's filter, which picks the
 * matching entries and then swaps them into the live list and refreshes it, so the list is empty
 * until setLogin is first called. The news and coupon counts are kept in fields that getView reads
 * to show a count badge on the matching row, and setting either count redraws the rows.
 */
package com.syviria.fans.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.syviria.fans.FansApplication;
import com.syviria.fans.R;
import com.syviria.fans.util.LogUtil;
import com.syviria.fans.view.BadgeView;

import java.util.ArrayList;
import java.util.List;

public class DrawerAdapter extends BaseAdapter implements Filterable {

	private static final String TAG = DrawerAdapter.class.getSimpleName();

	/**
	 * Entries appear in table order, and an entry's type decides when it shows: COMMON always,
	 * LOGGEDIN only when logged in, LOGGEDOUT only when logged out. With six COMMON, four LOGGEDIN
	 * and one LOGGEDOUT entry, a logged-in drawer has 10 rows and a logged-out one has 7.
	 */
	private static final DrawerItem[] ITEMS = new DrawerItem[] {
			new DrawerItem(R.string.drawer_card, R.drawable.dashboard_boxicon_01, DrawerItem.TYPE.COMMON),
			new DrawerItem(R.string.drawer_coupon, R.drawable.dashboard_boxicon_03, DrawerItem.TYPE.COMMON),
			new DrawerItem(R.string.drawer_punchard, R.drawable.dashboard_boxicon_04, DrawerItem.TYPE.COMMON),
			new DrawerItem(R.string.drawer_map, R.drawable.dashboard_boxicon_06, DrawerItem.TYPE.COMMON),
			new DrawerItem(R.string.drawer_news, R.drawable.dashboard_boxicon_07, DrawerItem.TYPE.COMMON),
			new DrawerItem(R.string.drawer_profile, R.drawable.dashboard_boxicon_02, DrawerItem.TYPE.LOGGEDIN),
			new DrawerItem(R.string.drawer_point, R.drawable.dashboard_boxicon_11, DrawerItem.TYPE.LOGGEDIN),
			new DrawerItem(R.string.drawer_wallet, R.drawable.dashboard_boxicon_12, DrawerItem.TYPE.LOGGEDIN),
			new DrawerItem(R.string.drawer_more, R.drawable.dashboard_boxicon_08, DrawerItem.TYPE.COMMON),
			new DrawerItem(R.string.drawer_login, R.drawable.dashboard_boxicon_02, DrawerItem.TYPE.LOGGEDOUT),
			new DrawerItem(R.string.drawer_logout, R.drawable.dashboard_boxicon_09, DrawerItem.TYPE.LOGGEDIN), };

	private Filter filter;
	private List<DrawerItem> items;

	private Context mContext;

	/**
	 * Written both by setLogin and by performFiltering, which parses it back from the filter
	 * constraint.
	 */
	private boolean isLogin;
	private int news;
	private int coupons;

	static class ViewHolder {
		TextView title;
		ImageView icon;
		BadgeView badge;
	}

	static class DrawerItem {

		private enum TYPE {
			COMMON, LOGGEDIN, LOGGEDOUT;
		}

		public int title;
		public int icon;
		public TYPE type;

		public DrawerItem(final int title, final int icon, final TYPE type) {
			this.title = title;
			this.icon = icon;
			this.type = type;
		}

	}

	public DrawerAdapter(final Context context) {
		mContext = context;
		items = new ArrayList<DrawerItem>();
	}

	@Override
	public int getCount() {
		return getItems().size();
	}

	@Override
	public Object getItem(final int position) {
		return getItems().get(position);
	}

	@Override
	public long getItemId(final int position) {
		// The entry's title string resource id doubles as its row id, so an entry keeps the same
		// id whichever rows are visible.
		return getItems().get(position).title;
	}

	public void setLogin(final boolean isLogin) {
		LogUtil.d(TAG, "setLogin: " + isLogin);

		this.isLogin = isLogin;

		// The state reaches the filter as the text "true" or "false"; the rows change later, when
		// the filter publishes its results.
		getFilter().filter(Boolean.toString(isLogin));
	}

	public boolean isLogin() {
		return this.isLogin;
	}

	private List<DrawerItem> getItems() {
		return items;
	}

	public int getNewsCount() {
		return news;
	}

	public void setNewsCount(final int news) {
		LogUtil.d(TAG, "setNews: " + news);

		this.news = news;
		notifyDataSetChanged();
	}

	public int getCouponCount() {
		return coupons;
	}

	public void setCouponCount(final int coupons) {
		LogUtil.d(TAG, "setCoupons: " + coupons);

		this.coupons = coupons;
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.drawer_list_item, null);

			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.drawer_txt_title);
			holder.icon = (ImageView) convertView.findViewById(R.id.drawer_img_icon);

			// The badge is built around the title view and kept in the holder, so a recycled row
			// reuses it.
			holder.badge = new BadgeView(mContext, holder.title);
			holder.badge.setBadgeBackgroundColor(Color.BLACK); // BadgeBackgroundColor
			holder.badge.setTextColor(Color.WHITE); // BadgeTextColor
			holder.badge.setBadgePosition(21); // BadgePosition
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A build version title is used as a format string and filled with the app's build
		// date-time; other titles are set straight from their resource id.
		if (items.get(position).title == R.string.build_version) {
			holder.title.setText(String.format(mContext.getString(items.get(position).title),
					FansApplication.getInstance().getBuildLocalDateTime()));
		} else {
			holder.title.setText(items.get(position).title);
		}
		if (items.get(position).icon > 0) {
			holder.icon.setImageResource(items.get(position).icon);
		}

		// The news badge is checked first and needs only a positive count, while the coupon badge
		// also needs a login. Every other row hides its badge, which also clears a badge left on a
		// recycled view.
		if (news > 0 && items.get(position).title == R.string.drawer_news) {
			holder.badge.setText(String.valueOf(news));
			holder.badge.show();

		} else if (isLogin && coupons > 0 && items.get(position).title == R.string.drawer_coupon) {
			holder.badge.setText(String.valueOf(coupons));
			holder.badge.show();

		} else {
			holder.badge.hide();
		}

		return convertView;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new Filter() {

				@Override
				protected void publishResults(final CharSequence constraint, final FilterResults results) {
					LogUtil.d(TAG, "publishResults: " + results.count);

					// Runs on the UI thread and replaces the rows in place before redrawing.
					getItems().clear();
					// noinspection unchecked
					getItems().addAll((List<DrawerItem>) results.values);
					notifyDataSetChanged();
				}

				@Override
				protected FilterResults performFiltering(final CharSequence constraint) {
					FilterResults results = new FilterResults();

					// Boolean.valueOf gives true only for "true", ignoring case; any other text
					// counts as logged out.
					isLogin = Boolean.valueOf(constraint.toString());

					List<DrawerItem> matchedItems = new ArrayList<DrawerItem>();
					// Example: with the constraint "false", the six COMMON entries and the login
					// entry match, giving seven rows in table order.
					for (DrawerItem item : ITEMS) {
						if (DrawerItem.TYPE.COMMON == item.type || isLogin && DrawerItem.TYPE.LOGGEDIN == item.type || !isLogin
								&& DrawerItem.TYPE.LOGGEDOUT == item.type) {

							matchedItems.add(item);
						}
					}

					results.count = matchedItems.size();
					results.values = matchedItems;

					return results;
				}
			};
		}

		return filter;
	}

}
