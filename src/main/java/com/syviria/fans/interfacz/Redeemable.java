/*
 * Parcelable base type for exchangeable items, each giving a coupon id, name, description,
 * picture, exchange points and expiry time.
 */
package com.syviria.fans.interfacz;

import android.os.Parcelable;

import org.joda.time.LocalDateTime;

public abstract class Redeemable implements Parcelable {
    public abstract String getCouponId();
    public abstract String getName();
    public abstract String getDescription();
    public abstract String getPicture();
    public abstract Integer getExchangePoint();
    public abstract LocalDateTime getExpiryDate();
}
