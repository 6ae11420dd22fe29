/*
 * Builds an uncached GET request that sets a coupon flag for a member's card, with the query from
 * getParams and the reply parsed into CouponReadResponse.
 */
package com.syviria.fans.api;

import com.android.volley.Request;
import com.android.volley.Response;

import java.util.HashMap;

public class CouponReadRequest extends BaseRequest<CouponReadResponse> {
	
	public static final String TAG = CouponReadRequest.class.getSimpleName();
	
	public CouponReadRequest(String path, HashMap<String, String> params, Response.Listener<CouponReadResponse> listener, Response.ErrorListener errorListener) {
		// A cache value of 0: the reply is not cached.
		super(Request.Method.GET, BaseRequest.initQueryString(path, params), CouponReadResponse.class, new HashMap<String, String>(), 0, listener, errorListener);
		// With setShouldCache(false), Volley neither stores this reply nor serves an earlier one,
		// so each call reaches the server.
		setShouldCache(false);
		setTag(TAG);
	}
	
	// Flag type 1 set to 1 marks the card's coupons as read
	public static HashMap<String, String> getParams(int memberId, String cardNumber, String accessToken) {
		// Unlike FavCouponRequest, no CouponNumber key is added, so nothing here names a single
		// coupon.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("SubAction", "SetMemberCouponFlag");
		params.put("CardNumber", cardNumber);
		params.put("FlagType", String.valueOf(1));
		params.put("Value", String.valueOf(1));
		// MemberID goes out as decimal text, so 7 becomes "7".
		params.put("MemberID", String.valueOf(memberId));
		params.put("AccessToken", accessToken);
		return params;
	}
}
