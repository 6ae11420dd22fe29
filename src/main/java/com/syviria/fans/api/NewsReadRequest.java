/*
 * Sends a GET that marks one promotion message as read for a member, and getParams fills the query
 * values.
 */
package com.syviria.fans.api;

import com.android.volley.Response;

import java.util.HashMap;

public class NewsReadRequest extends BaseRequest<NewsReadResponse> {

    public static final String TAG = NewsReadRequest.class.getSimpleName();

    public NewsReadRequest(final String url, final HashMap<String, String> params, final Response.Listener<NewsReadResponse> listener, final Response.ErrorListener errorListener) {
        super(Method.GET, initQueryString(url, params), NewsReadResponse.class, new HashMap<String, String>(), 0, listener, errorListener);
        // Caching is off, so each mark-as-read call goes out again instead of being answered from
        // Volley's cache.
        setShouldCache(false);
        setTag(TAG);
    }

    public static HashMap<String, String> getParams(final int memberId, final String accessToken, final String code) {
        final HashMap<String, String> urlParams = new HashMap<String, String>();

        urlParams.put("SubAction", "SetMemberPromotionMsgRead");
        urlParams.put("MemberID", String.valueOf(memberId));
        // The caller's code goes into the query unchanged as PromotionMsgCode; a null code is
        // stored in the map as null.
        urlParams.put("PromotionMsgCode", code);
        urlParams.put("AccessToken", accessToken);

        return urlParams;
    }
}
