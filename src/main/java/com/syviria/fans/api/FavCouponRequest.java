/*
 * Builds an uncached GET request that sets or clears the favourite flag on one coupon, with the
 * query from getParams and the reply parsed into FavCouponResponse.
 */
package com.syviria.fans.api;

import com.android.volley.Request;
import com.android.volley.Response;

import java.util.HashMap;

public class FavCouponRequest extends BaseRequest<FavCouponResponse> {
	
	public static final String TAG = FavCouponRequest.class.getSimpleName();
	
	public FavCouponRequest(String path, HashMap<String, String> params, Response.Listener<FavCouponResponse> listener, Response.ErrorListener errorListener) {
		super(Request.Method.GET, BaseRequest.initQueryString(path, params), FavCouponResponse.class, new HashMap<String, String>(), 0, listener, errorListener);
		setShouldCache(false);
		setTag(TAG);
	}
	
	// Flag type 2 is the favourite flag
	public static HashMap<String, String> getParams(int memberId, String cardNumber, String accessToken, String couponNumber, boolean isFavourite) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("SubAction", "SetMemberCouponFlag");
		params.put("MemberID", String.valueOf(memberId));
		params.put("CardNumber", cardNumber);
		params.put("AccessToken", accessToken);
		// The number is wrapped in single quotes, so "A100" is sent as "'A100'", unlike
		// DeleteCouponRequest, which sends it bare.
		params.put("CouponNumber", "'" + couponNumber + "'");
		params.put("FlagType", String.valueOf(2));
		// true sends "1" to set the flag and false sends "0" to clear it.
		params.put("Value", isFavourite ? "1" : "0");
		return params;
	}
	
}
