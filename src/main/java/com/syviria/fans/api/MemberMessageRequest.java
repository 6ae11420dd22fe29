/*
 * Builds an uncached GET request for a member's messages, tagged with TAG. getParams gathers the
 * locale, sub-action, member ID, access token and message type, and the constructor joins them to
 * the URL through initQueryString and parses the reply into MemberMessageResponse.
 */
package com.syviria.fans.api;

import com.android.volley.Response;
import com.syviria.fans.util.LocaleUtil;

import java.util.HashMap;

public class MemberMessageRequest extends BaseRequest<MemberMessageResponse> {
	public static final String TAG = MemberMessageRequest.class.getSimpleName();
	
	public MemberMessageRequest(String url, HashMap<String, String> params, Response.Listener<MemberMessageResponse> listener, Response.ErrorListener errorListener) {
		super(Method.GET, initQueryString(url, params), MemberMessageResponse.class, new HashMap<String, String>(), 0, listener, errorListener);
		setShouldCache(false);
		setTag(TAG);
	}
	
	public static HashMap<String, String> getParams(int memberId, String cardId, String accessToken) {
		HashMap<String, String> params = new HashMap<String, String>();
        params.put("Language", LocaleUtil.getCurrentLocale() == LocaleUtil.LOCALE.LOCALE_EN ? "us" : "zh_BigCN");
        params.put("SubAction", "GetMemberMessageObject");
        params.put("MemberID", String.valueOf(memberId));
        // Unlike the card and coupon requests, this sends no CardNumber and asks only for message
        // type MC.
        params.put("AccessToken", accessToken);
        params.put("MessageType", "MC");
        return params;
	}
}
