/*
 * Empty abstract Comparator base that each coupon ordering here extends, adding no behaviour.
 */
package com.syviria.fans.adapter.comparator;

import com.syviria.fans.api.MemberCouponResponse.MemberCouponResponseData.MemberCoupon;

import java.util.Comparator;

public abstract class CouponComparator implements Comparator<MemberCoupon> {

}
