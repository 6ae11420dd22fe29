/*
 * Orders coupons so unread ones come before read ones and, within each group, earliest expiry
 * first, falling back to comparing coupon numbers when either expiry date is missing.
 */
package com.syviria.fans.adapter.comparator;

import com.syviria.fans.api.MemberCouponResponse.MemberCouponResponseData.MemberCoupon;

import org.joda.time.LocalDateTime;

public class ExpiryCouponComparator extends CouponComparator {
	@Override
	public int compare(MemberCoupon c1, MemberCoupon c2) {
		int compare;
		
		LocalDateTime c1Date = c1.getExpiryDate();
		LocalDateTime c2Date = c2.getExpiryDate();
		
		if (c1Date != null && c2Date != null) {
			compare = c1Date.compareTo(c2Date);
		} else {
			compare = c1.getCouponNumber().compareTo(c2.getCouponNumber());
		}
		
		// Read state overrides the date order: a read c1 against an unread c2 gives 1 (c1 sorts
		// after), and the reverse gives -1.
		if (c1.isRead() && c2.isRead()) {
			if (c1Date != null && c2Date != null) {
				compare = c1Date.compareTo(c2Date);
			}
		} else if (c1.isRead()) {
			compare = 1;
		} else if (c2.isRead()) {
			compare = -1;
		}
		
		return compare;
	}
}
