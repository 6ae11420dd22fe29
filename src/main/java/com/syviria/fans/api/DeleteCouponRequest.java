/*
 * Builds an uncached GET request that deletes one member coupon, with query values from getParams
 * and the reply parsed into DeleteCouponResponse.
 */
package com.syviria.fans.api;

import com.android.volley.Request;
import com.android.volley.Response;

import java.util.HashMap;

public class DeleteCouponRequest extends BaseRequest<DeleteCouponResponse> {
	
	public static final String TAG = DeleteCouponRequest.class.getSimpleName();

	public DeleteCouponRequest(String path, HashMap<String, String> params, Response.Listener<DeleteCouponResponse> listener, Response.ErrorListener errorListener) {
		super(Request.Method.GET, BaseRequest.initQueryString(path, params), DeleteCouponResponse.class, new HashMap<String, String>(), 0, listener, errorListener);
		setShouldCache(false);
		setTag(TAG);
	}
	
	public static HashMap<String, String> getParams(int memberId, String cardNumber, String accessToken, String couponNumber) {
		HashMap<String, String> params = new HashMap<String, String>();
		// SubAction comes from DeleteCouponResponse.ACTION, so the request and its reply model
		// share one action name.
		params.put("SubAction", DeleteCouponResponse.ACTION);
		params.put("MemberID", String.valueOf(memberId));
		params.put("CardNumber", cardNumber);
		params.put("AccessToken", accessToken);
		// The coupon number is sent as given, without the single quotes FavCouponRequest puts
		// around it.
		params.put("CouponNumber", couponNumber);
		return params;
	}
}
