/*
 * Builds a cached GET request for a member card's point details, and getParams supplies the query
 * values.
 */
package com.syviria.fans.api;

import com.android.volley.Response;

import java.util.HashMap;

public class MemberPointRequest extends BaseRequest<MemberPointResponse> {
    public static final String TAG = MemberPointRequest.class.getSimpleName();

    public MemberPointRequest(final String url, final HashMap<String, String> params, final Response.Listener<MemberPointResponse> listener, final Response.ErrorListener errorListener) {
        // The url and the params map both go to initQueryString, and an empty header map is passed
        // on.
        super(Method.GET, initQueryString(url, params), MemberPointResponse.class, new HashMap<String, String>(), 1, listener, errorListener);
        setShouldCache(true);
        // Tagging with TAG lets a Volley RequestQueue cancel every pending point request at once
        // through cancelAll(TAG).
        setTag(TAG);
    }

    public static HashMap<String, String> getParams(final int memberId, final String cardId, final String accessToken) {
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("SubAction", "GetMemberCardPointDetail");
        params.put("MemberID", String.valueOf(memberId));
        params.put("CardNumber", cardId);
        params.put("AccessToken", accessToken);

        return params;
    }
}
