/*
 * Sorts coupons most recently updated first by comparing c2 to c1; if either update date is
 * missing, coupon numbers are compared the same reversed way instead.
 */
package com.syviria.fans.adapter.comparator;

import com.syviria.fans.api.MemberCouponResponse.MemberCouponResponseData.MemberCoupon;

import org.joda.time.LocalDateTime;

public class NewCouponComparator extends CouponComparator {
	@Override
	public int compare(MemberCoupon c1, MemberCoupon c2) {
		LocalDateTime c1Date = c1.getUpdateDate();
		LocalDateTime c2Date = c2.getUpdateDate();

		if (c1Date != null && c2Date != null) {
			return c2Date.compareTo(c1Date);
		} else {
			return c2.getCouponNumber().compareTo(c1.getCouponNumber());
		}
	}
}
