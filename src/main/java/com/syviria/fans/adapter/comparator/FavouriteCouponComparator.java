package com.syviria.fans.adapter.comparator;

import com.syviria.fans.api.MemberCouponResponse.MemberCouponResponseData.MemberCoupon;

import org.joda.time.LocalDateTime;

/**
 * Puts favourites first, and orders coupons within each group by earliest expiry.
 */
public class FavouriteCouponComparator extends CouponComparator {
	@Override
	public int compare(MemberCoupon c1, MemberCoupon c2) {
		LocalDateTime c1Date = c1.getExpiryDate();
		LocalDateTime c2Date = c2.getExpiryDate();

		int compare;
		
		// Both favourites, or neither, fall through to expiry order (coupon numbers when a date is
		// missing, as in ExpiryCouponComparator), so only mixed pairs get a fixed -1 or 1.
		if (c1.isFavourite() && c2.isFavourite()) {
			compare = c1Date != null && c2Date != null ? c1Date.compareTo(c2Date) : c1.getCouponNumber().compareTo(c2.getCouponNumber());
		} else if (c1.isFavourite()) {
			compare = -1;
		} else if (c2.isFavourite()) {
			compare = 1;
		} else {
			compare = c1Date != null && c2Date != null ? c1Date.compareTo(c2Date) : c1.getCouponNumber().compareTo(c2.getCouponNumber());
		}
		
		return compare;
	}
}
