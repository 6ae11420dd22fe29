/*
 * Builds an uncached GET that redeems a coupon against a member card, and stamps the current
 * transaction time and business day into the query.
 */
package com.syviria.fans.api;

import com.android.volley.Response;
import com.syviria.fans.util.LocaleUtil;

import java.util.HashMap;

import org.joda.time.LocalDateTime;

public class RedeemRequest extends BaseRequest<RedeemResponse> {
    public static final String TAG = RedeemRequest.class.getSimpleName();

    public RedeemRequest(final String url, final HashMap<String, String> params, final Response.Listener<RedeemResponse> listener, final Response.ErrorListener errorListener) {
        super(Method.GET, initQueryString(url, params), RedeemResponse.class, new HashMap<String, String>(), 0, listener, errorListener);
        // Not cached, so a repeated call goes out again instead of being served from Volley's
        // cache.
        setShouldCache(false);
        setTag(TAG);
    }

    public static HashMap<String, String> getParams(final int memberId, final String cardId, final String accessToken, final String couponId, final String exchangeType) {
        HashMap<String, String> params = new HashMap<String, String>();

        // The English locale gives "us", and any other locale gives "zh_BigCN".
        params.put("Language", LocaleUtil.getCurrentLocale() == LocaleUtil.LOCALE.LOCALE_EN ? "us" : "zh_BigCN");

        params.put("SubAction", "MemberCardEarnCoupon");
        params.put("MemberID", String.valueOf(memberId));
        params.put("CardNumber", cardId);
        params.put("AccessToken", accessToken);
        params.put("CouponType", couponId);
        params.put("ExchangeType", exchangeType);
        // Both stamps come from the device clock in its default time zone: TxnDate is
        // year-month-day with 24-hour time to the second, and BusDate is the date alone.
        params.put("TxnDate", LocalDateTime.now().toString("yyyy-MM-dd HH:mm:ss"));
        params.put("BusDate", LocalDateTime.now().toString("yyyy-MM-dd"));

        return params;
    }
}
