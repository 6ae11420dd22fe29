/*
 * A GET request that checks a member's account against a verification string, caching no response
 * and tagged with its class name.
 */
package com.syviria.fans.api.membership;

import com.android.volley.Response;
import com.syviria.fans.api.BaseRequest;

import java.util.HashMap;

public class VerifySmsRequest extends BaseRequest<VerifySmsResponse> {
	public static final String TAG = VerifySmsRequest.class.getSimpleName();

	public VerifySmsRequest(String url, HashMap<String, String> params, Response.Listener<VerifySmsResponse> listener,
			Response.ErrorListener errorListener) {
		super(Method.GET, initQueryString(url, params), VerifySmsResponse.class, new HashMap<String, String>(), 0,
				listener, errorListener);
		setShouldCache(false);
		setTag(TAG);
	}

	/**
	 * Builds the three parameters the VerifyMemberAccount action takes. The member ID is sent as
	 * its decimal text, and the verification string is sent unchanged.
	 */
	public static HashMap<String, String> getParams(int memberId, String verifyStr) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("SubAction", "VerifyMemberAccount");
		params.put("MemberID", String.valueOf(memberId));
		params.put("VerifyStr", verifyStr);
		return params;
	}
}
