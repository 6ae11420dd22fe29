/*
 * Shows a member's coupons, each with a new-badge, a favourite toggle and an expiry label. The
 * label gives the days left, or an expired date in gray. Tapping the favourite icon flips the
 * coupon's flag and its icon at once, then sends the new state to the server after clearing the
 * coupon cache. The filter keeps only coupons that are neither expired nor redeemed, and replaces
 * the inherited list's contents with them. The constructor selects the inherited COMPARATOR_NEW
 * ordering, whose class name the filter logs.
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

import com.android.volley.Response;
import com.android.volley.toolbox.NetworkImageView;
import com.syviria.fans.Constants;
import com.syviria.fans.R;
import com.syviria.fans.api.ApiHelper;
import com.syviria.fans.api.FavCouponResponse;
import com.syviria.fans.api.MemberCouponResponse.MemberCouponResponseData.MemberCoupon;
import com.syviria.fans.util.LogUtil;
import com.syviria.fans.util.UserUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.joda.time.Days;
import org.joda.time.LocalDateTime;

public class ValidCouponListAdapter extends CouponListAdapter implements Filterable {

	private static final String TAG = ValidCouponListAdapter.class.getSimpleName();
	
	private Context context;
	private Filter filter;
	
	public ValidCouponListAdapter(Context context) {
		
		super(context);
		this.context = context;
		comparator = CouponListAdapter.COMPARATOR_NEW;		
	}

	public ValidCouponListAdapter(Context context, List<MemberCoupon> coupons) {
		
		this(context);
		setList(coupons);			
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
	    // get holder
        MyCouponListViewHolder holder;
	    if (convertView == null) {
	
	        // inflate new view
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.view_mycoupon_item_valid, null);

            // cache holder
            holder = new MyCouponListViewHolder();
	        holder.llContainer = (LinearLayout) convertView.findViewById(R.id.coupon_list_container);
	        holder.imgThumbnail = (ImageView) convertView.findViewById(R.id.coupon_list_item_thumbnail);
	        holder.imgNew = (ImageView) convertView.findViewById(R.id.coupon_list_item_new);
	        holder.imgGift = (ImageView) convertView.findViewById(R.id.coupon_list_item_gift);
	        holder.txtName = (TextView) convertView.findViewById(R.id.coupon_list_item_name);
	        holder.imgFavourite = (ImageView) convertView.findViewById(R.id.coupon_list_item_favourite);
	        holder.txtExpiry = (TextView) convertView.findViewById(R.id.coupon_list_item_expiry);
            
            holder.llContainer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (context.getResources().getDisplayMetrics().heightPixels / 4.5)));
            
            convertView.setTag(holder);
	
	    } else {
	
	        // get cached holder
	        holder = (MyCouponListViewHolder) convertView.getTag();
	    }

	    // Get coupon data
	    final MemberCoupon coupon = getList().get(position);
	    
	    // update views
	    ((NetworkImageView) holder.imgThumbnail).setImageUrl(coupon.getTypePicture(), imageLoader);
	    // The new-badge shows only for unread coupons; the gift icon is always hidden in this
	    // list.
	    holder.imgNew.setVisibility(coupon.isRead() ? View.GONE : View.VISIBLE);
	    holder.imgGift.setVisibility(View.GONE);
	    holder.txtName.setText(coupon.getTypeName());    
	    holder.imgFavourite.setImageResource(coupon.isFavourite() ? R.drawable.couponlisting_fav_on : R.drawable.couponlisting_fav_off);
	    // A new listener is set on every bind because row views are recycled. It captures this
	    // position's coupon, so a reused row never toggles the coupon it showed before.
	    holder.imgFavourite.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (coupon.isFavourite()) {
					
					coupon.setFavourite(false);
					((ImageView) v).setImageResource(R.drawable.couponlisting_fav_off);
				} else {
					
					coupon.setFavourite(true);
					((ImageView) v).setImageResource(R.drawable.couponlisting_fav_on);
				}
				
				// Sends the state as it is after the toggle above; for example, a coupon that was
				// a favourite is sent with false.
				sendFavCouponRequest(coupon);
			}
		});
        
        LocalDateTime now = LocalDateTime.now().withMillisOfDay(0);
        // Only "now" is cut to midnight here, and daysBetween counts whole days. Expiry three days
        // ahead at 00:00 gives 3, and shows the days-left text. Expiry two days back at 00:00
        // gives -2, and shows the expired text in gray.
        int useDayLeft = Days.daysBetween(now, coupon.getExpiryDate()).getDays();
        
        if (useDayLeft >= 0) {
        	
            int expiryColor = Constants.getCouponExpiryColor(useDayLeft);
            
            holder.txtExpiry.setText(String.format(context.getString(R.string.mycoupon_list_day_left), useDayLeft));
            holder.txtExpiry.setTextColor(context.getResources().getColor(expiryColor));
        } else {
        	
        	holder.txtExpiry.setText(String.format(context.getString(R.string.mycoupon_list_expired), coupon.getExpiryDate().toString("yyyy-MM-dd")));
        	holder.txtExpiry.setTextColor(context.getResources().getColor(R.color.color_gray));
        }
        
        return convertView;
	}

	@Override
	public Filter getFilter() {
		
		if (filter == null) {
			filter = new Filter() {

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {

					// Replaces the list's contents with the matches, or empties it when nothing
					// matched. Coupons dropped here stay gone until setList is called again.
					if (results.count > 0) {
						
						getList().clear();
						getList().addAll((List<MemberCoupon>) results.values);
						LogUtil.d(TAG, "after filter results ");
					} else {
						getList().clear();
					}
					notifyDataSetChanged();
				}

				@SuppressWarnings("rawtypes")
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					
					FilterResults results = new FilterResults();
					
					LogUtil.d(TAG, String.format("filter comparator=%s", comparator.getClass().getSimpleName()));
					
					// keep only coupons that are neither expired nor redeemed
					List<MemberCoupon> matchedCoupons = new ArrayList<MemberCoupon>();
					// Reads the inherited list on the filter's worker thread. The same list is
					// then overwritten in publishResults on the UI thread.
					for (Iterator iterator = ValidCouponListAdapter.super.getList().iterator(); iterator.hasNext();) {
						MemberCoupon c = (MemberCoupon) iterator.next();
						
						if (c.isExpired() || c.isRedeemed())
							continue;
						
						matchedCoupons.add(c);
					}
					
					results.count = matchedCoupons.size();
					results.values = matchedCoupons;
					
					return results;
				}
			};

		}

		return filter;
	}
	
	/**
	 * Reads the stored login info to build the request, sending the coupon number and its current
	 * favourite flag. The coupon cache is invalidated first, so later coupon loads are not served
	 * the old favourite state. The response is ignored, and null is passed as the error listener.
	 */
	private void sendFavCouponRequest(final MemberCoupon coupon) {
		
		// Send fav coupon request
        UserUtil.LoginInfo loginInfo = UserUtil.getInstance(context).getLoginInfo();
        int memberId = loginInfo.getMemberId();
        String cardId = loginInfo.getCardId();
        String accessToken = loginInfo.getAccessToken();
        
        ApiHelper api = new ApiHelper(context);
        api.invalidateCouponCache();
        api.favCoupon(memberId, cardId, accessToken, coupon.getCouponNumber(), coupon.isFavourite(), new Response.Listener<FavCouponResponse>() {
			
			@Override
			public void onResponse(FavCouponResponse response) {
				
				return;
			}
		}, null);
	}
	
	private static class MyCouponListViewHolder {
		
		public LinearLayout llContainer;
		public ImageView imgThumbnail;
		public ImageView imgNew;
		public ImageView imgGift;
		public TextView txtName;
		public ImageView imgFavourite;
		public TextView txtExpiry;
	}
}
