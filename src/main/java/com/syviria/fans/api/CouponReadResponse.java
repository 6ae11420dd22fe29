package com.syviria.fans.api;

/**
 * Reply to marking a card's coupons read: the same SubAction, and so the same shape, as the
 * favourite flag.
 */
public class CouponReadResponse extends FavCouponResponse {
}
