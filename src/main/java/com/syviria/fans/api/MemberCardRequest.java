/*
 * Builds an uncached GET request for a member's card. getParams gathers the query values from the
 * member ID, card number, access token and current locale, and the constructor passes them with
 * the URL to initQueryString and parses the reply into MemberCardResponse.
 */
package com.syviria.fans.api;

import com.android.volley.Response;
import com.syviria.fans.util.LocaleUtil;

import java.util.HashMap;

public class MemberCardRequest extends BaseRequest<MemberCardResponse> {
	public static final String TAG = MemberCardRequest.class.getSimpleName();

	public MemberCardRequest(String url, HashMap<String, String> params, Response.Listener<MemberCardResponse> listener, Response.ErrorListener errorListener) {
		super(Method.GET, initQueryString(url, params), MemberCardResponse.class, new HashMap<String, String>(), 0, listener, errorListener);
		setShouldCache(false);
		setTag(TAG);
	}
	
	public static HashMap<String, String> getParams(int memberId, String cardId, String accessToken) {
		HashMap<String, String> params = new HashMap<String, String>();
        // The English locale sends "us", and every other locale falls back to "zh_BigCN".
        params.put("Language", LocaleUtil.getCurrentLocale() == LocaleUtil.LOCALE.LOCALE_EN ? "us" : "zh_BigCN");
        params.put("SubAction", "GetMemberCard");
        params.put("MemberID", String.valueOf(memberId));
        params.put("CardNumber", cardId);
        params.put("AccessToken", accessToken);
        return params;
	}
}
