/*
 * Shows a member's unusable coupons, meaning those expired or already redeemed, using the list,
 * image loader and context held by the superclass. The filter is what narrows the list to such
 * coupons, and it then sorts them with the comparator set in the constructor. Each row shows the
 * coupon picture, its name, a gift marker and a line saying when the coupon was used or when it
 * expired.
 */
package com.syviria.fans.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.syviria.fans.R;
import com.syviria.fans.adapter.comparator.CouponComparator;
import com.syviria.fans.api.MemberCouponResponse.MemberCouponResponseData.MemberCoupon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InvalidCouponListAdapter extends CouponListAdapter implements Filterable {

	private static final String TAG = InvalidCouponListAdapter.class.getSimpleName();

	private static class MyCouponListViewHolder {

		public LinearLayout llContainer;
		public ImageView imgFavourite;
		public ImageView imgThumbnail;
		public ImageView imgGift;
		public TextView txtExpiry;
		public TextView txtName;
	}

	private Filter filter;

	public InvalidCouponListAdapter(final Context context) {
		super(context);

		// The filter's sort reads this comparator, so it is set before any filtering can run.
		comparator = COMPARATOR_INVALID;
	}

	public InvalidCouponListAdapter(final Context context, final List<MemberCoupon> coupons) {
		this(context);

		setList(coupons);
	}

	@Override
	public void sort(final CouponComparator comparator) {
		Collections.sort(getList(), comparator);
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		MyCouponListViewHolder holder;

		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.view_mycoupon_item_invalid, null);

			holder = new MyCouponListViewHolder();
			holder.llContainer = (LinearLayout) convertView.findViewById(R.id.coupon_list_container);
			holder.imgThumbnail = (ImageView) convertView.findViewById(R.id.coupon_list_item_thumbnail);
			holder.imgGift = (ImageView) convertView.findViewById(R.id.coupon_list_item_gift);
			holder.txtName = (TextView) convertView.findViewById(R.id.coupon_list_item_name);
			holder.imgFavourite = (ImageView) convertView.findViewById(R.id.coupon_list_item_favourite);
			holder.txtExpiry = (TextView) convertView.findViewById(R.id.coupon_list_item_expiry);

			// Rows are the screen height divided by 4.5 and cut to an int, so 1920 pixels gives
			// 426.
			holder.llContainer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (context.getResources().getDisplayMetrics().heightPixels / 4.5)));

			convertView.setTag(holder);

		} else {
			holder = (MyCouponListViewHolder) convertView.getTag();
		}

		MemberCoupon coupon = getList().get(position);

		((NetworkImageView) holder.imgThumbnail).setImageUrl(coupon.getTypePicture(), imageLoader);

		// The gift marker shows only for giftable coupons.
		holder.imgGift.setVisibility(coupon.getGiftable() ? View.VISIBLE : View.GONE);

		holder.txtName.setText(coupon.getTypeName());
		// A redeemed coupon shows its update date as the date it was used, and any other coupon
		// shows its expiry date, both as yyyy-MM-dd.
		holder.txtExpiry.setText(coupon.isRedeemed() ? String.format(context.getString(R.string.mycoupon_list_used), coupon.getUpdateDate().toString("yyyy-MM-dd"))

		: String.format(context.getString(R.string.mycoupon_list_expired), coupon.getExpiryDate().toString("yyyy-MM-dd")));

		return convertView;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new Filter() {

				@Override
				protected void publishResults(final CharSequence constraint, final FilterResults results) {
					// The list is replaced and the views are told of the change.
					if (results.count > 0) {
						// noinspection Unchecked
						getList().clear();
						getList().addAll((List<MemberCoupon>) results.values);
						Collections.sort(getList(), comparator);

					} else {
						// With no matches the list is emptied, so the view shows no rows.
						getList().clear();
					}
					notifyDataSetChanged();
				}

				@Override
				protected FilterResults performFiltering(final CharSequence constraint) {
					FilterResults results = new FilterResults();

					List<MemberCoupon> matchedCoupons = new ArrayList<MemberCoupon>();
					// A coupon matches if it is expired or redeemed; the scan reads the list from
					// the superclass's getList.
					for (final MemberCoupon c : InvalidCouponListAdapter.super.getList()) {
						if (c.isExpired() || c.isRedeemed()) {
							matchedCoupons.add(c);
						}
					}

					results.count = matchedCoupons.size();
					results.values = matchedCoupons;

					return results;
				}
			};
		}

		return filter;
	}

}
