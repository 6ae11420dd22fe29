/*
 * Backs a list of redeemable coupons, keeping one internal list whose contents setList replaces
 * with the given items. getView reuses row views through a holder and fills in each row's picture,
 * name, expiry date and formatted exchange points. The expiry text is coloured by the number of
 * whole days left. sort and the filter both order that list by exchange points with the shared
 * static comparator. The filter keeps every item and only re-sorts.
 */
package com.syviria.fans.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.syviria.fans.Constants;
import com.syviria.fans.R;
import com.syviria.fans.cache.ImageCacheManager;
import com.syviria.fans.interfacz.Redeemable;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.Days;
import org.joda.time.LocalDateTime;

public class RedeemListAdapter extends BaseAdapter implements Filterable {

	private static final String TAG = RedeemListAdapter.class.getSimpleName();

	protected Context context;
	private List<Redeemable> coupons;
	private Filter filter;

	protected ImageLoader imageLoader;

	public static final CouponComparator COMPARATOR = new CouponComparator();
	/**
	 * Static, so it is shared by every instance: each constructor points it at COMPARATOR, and
	 * sort() changes the direction of that single object for all adapters.
	 */
	protected static CouponComparator comparator;

	public RedeemListAdapter(Context context) {
		this.context = context;
		this.coupons = new ArrayList<Redeemable>();
		comparator = COMPARATOR;
		this.imageLoader = ImageCacheManager.getInstance().getImageLoader();
	}

	public RedeemListAdapter(Context context, List<Redeemable> coupons) {
		this(context);
		setList(coupons);
	}

	@Override
	public int getCount() {
		return getList().size();
	}

	@Override
	public Object getItem(int position) {
		return getList().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Sorts the list in place by exchange points, ascending when isAsc is true. Because the
	 * comparator is shared, the direction stays in effect for later filter passes and for other
	 * instances.
	 */
	public void sort(boolean isAsc) {
		comparator.isAsc = isAsc;
		Collections.sort(getList(), comparator);
		notifyDataSetChanged();
	}

	/**
	 * Copies the elements into the adapter's own list rather than keeping the caller's list, so
	 * later changes to the caller's list are not seen. It does not call notifyDataSetChanged.
	 */
	public void setList(List<Redeemable> coupons) {

		getList().clear();
		getList().addAll(coupons);
	}

	/**
	 * Returns the live internal list, so a caller that changes it must notify the adapter itself.
	 */
	public List<Redeemable> getList() {
		return coupons;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// get holder
		CouponListViewHolder holder;
		if (convertView == null) {

			// inflate new view
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.view_redeem_item, null);

			// cache holder
			holder = new CouponListViewHolder();
			holder.llContainer = (LinearLayout) convertView.findViewById(R.id.coupon_list_container);
			holder.imgThumbnail = (ImageView) convertView.findViewById(R.id.coupon_list_item_thumbnail);
			holder.imgNew = (ImageView) convertView.findViewById(R.id.coupon_list_item_new);
			holder.imgGift = (ImageView) convertView.findViewById(R.id.coupon_list_item_gift);
			holder.txtName = (TextView) convertView.findViewById(R.id.coupon_list_item_name);
			holder.txtExpiry = (TextView) convertView.findViewById(R.id.coupon_list_item_expiry);
			holder.txtPoints = (TextView) convertView.findViewById(R.id.coupon_list_item_points);
			holder.imgRedeem = (ImageView) convertView.findViewById(R.id.coupon_list_item_redeem);
			
			// Each row is a fixed height of screen height / 4.5, cast down to an int; for example,
			// 1920 px gives 426 px.
			holder.llContainer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (context.getResources().getDisplayMetrics().heightPixels / 4.5)));

			convertView.setTag(holder);

		} else {

			// get cached holder
			holder = (CouponListViewHolder) convertView.getTag();
		}

		// Get coupon data
		final Redeemable coupon = getList().get(position);

		// update views      
		((NetworkImageView) holder.imgThumbnail).setImageUrl(coupon.getPicture(), imageLoader);
		

		holder.txtName.setText(coupon.getName());
		LocalDateTime expiry = coupon.getExpiryDate();
		holder.txtExpiry.setText(String.format(context.getString(R.string.redeem_list_item_expiry), expiry.toString("yyyy-MM-dd")));
		// Both dates are cut to midnight, so the time of day does not lower the count: expiry
		// tomorrow at 09:00 seen today at 23:00 gives 1, not 0.
		LocalDateTime now = LocalDateTime.now().withMillisOfDay(0);
		int useDayLeft = Days.daysBetween(now, coupon.getExpiryDate().withMillisOfDay(0)).getDays();
		int expiryColor = Constants.getCouponExpiryColor(useDayLeft);
		holder.txtExpiry.setTextColor(context.getResources().getColor(expiryColor));
		int exchangePoint = coupon.getExchangePoint();
		// A negative value shows an empty label; 1234567 shows as "1,234,567".
		holder.txtPoints.setText(exchangePoint >= 0 ? new DecimalFormat("###,###,##0").format(exchangePoint) : "");



		return convertView;
	}

	private static class CouponListViewHolder {

		public LinearLayout llContainer;
		public ImageView imgThumbnail;
		public ImageView imgNew;
		public ImageView imgGift;
		public TextView txtName;
		public TextView txtExpiry;
		public TextView txtPoints;
		public ImageView imgRedeem;
	}

	@Override
	public Filter getFilter() {

		// The filter is created on first request and then reused.
		if (filter == null) {
			filter = new Filter() {

				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					if (results.count > 0) {
						Collections.sort(getList(), comparator);
						notifyDataSetChanged();
					} else {
						notifyDataSetInvalidated();
					}
				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {

					FilterResults results = new FilterResults();

					results.count = getList().size();
					results.values = getList();

					return results;
				}
			};

		}

		return filter;
	}

	private static class CouponComparator implements Comparator<Redeemable> {

		public boolean isAsc = true;

		@Override
		public int compare(Redeemable lhs, Redeemable rhs) {

			// Swapping the operands when isAsc is false reverses the order, giving descending
			// exchange points.
			Redeemable lkc = isAsc ? lhs : rhs;
			Redeemable rkc = isAsc ? rhs : lhs;
			return lkc.getExchangePoint().compareTo(rkc.getExchangePoint());
		}
	}
}
