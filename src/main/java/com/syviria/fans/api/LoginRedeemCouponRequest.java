/*
 * getParams builds the query for the GetMemberCanEarnCouponTypes sub-action, and the constructor
 * sends it as a GET through initQueryString, parsing the reply into LoginRedeemCouponResponse.
 * Unlike the other requests here, this one turns Volley caching on, so its reply may be stored and
 * reused by the cache.
 */
package com.syviria.fans.api;

import com.android.volley.Response;
import com.syviria.fans.util.LocaleUtil;

import java.util.HashMap;

public class LoginRedeemCouponRequest extends BaseRequest<LoginRedeemCouponResponse> {

    public static final String TAG = LoginRedeemCouponRequest.class.getSimpleName();

    public LoginRedeemCouponRequest(String url, HashMap<String, String> params,
            Response.Listener<LoginRedeemCouponResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET, initQueryString(url, params), LoginRedeemCouponResponse.class, new HashMap<String, String>(),
                1, listener, errorListener);
        setShouldCache(true);
        setTag(TAG);
    }

    public static HashMap<String, String> getParams(int memberId, String cardId, String accessToken) {
        HashMap<String, String> params = new HashMap<String, String>();

        // English locale sends us, any other locale zh_BigCN.
        params.put("Language", LocaleUtil.getCurrentLocale() == LocaleUtil.LOCALE.LOCALE_EN ? "us" : "zh_BigCN");
        params.put("SubAction", "GetMemberCanEarnCouponTypes");
        params.put("MemberID", String.valueOf(memberId));
        params.put("CardNumber", cardId);
        params.put("AccessToken", accessToken);
        params.put("CouponNature", String.valueOf(1));
        params.put("ExchangeType", String.valueOf(2));
        return params;
    }
}
