/*
 * Sorts coupons latest date first, taking each coupon's update date when it is redeemed and its
 * expiry date otherwise, so both of those dates must be non-null for every compared pair.
 */
package com.syviria.fans.adapter.comparator;

import com.syviria.fans.api.MemberCouponResponse.MemberCouponResponseData.MemberCoupon;

import org.joda.time.LocalDateTime;

public class InvalidCouponComparator extends CouponComparator {
	@Override
	public int compare(MemberCoupon c1, MemberCoupon c2) {
		int c1Score = 0;
		int c2Score = 0;
		
		LocalDateTime c1Date = c1.isRedeemed() ? c1.getUpdateDate() : c1.getExpiryDate();
		LocalDateTime c2Date = c2.isRedeemed() ? c2.getUpdateDate() : c2.getExpiryDate();
		
		// The score difference is checked first; when it is 0, c2 is compared to c1 so the later
		// date sorts ahead.
		int compare = c2Score - c1Score;
		if (compare == 0) {
			compare = c2Date.compareTo(c1Date);
		}
		
		return compare;
	}
}
