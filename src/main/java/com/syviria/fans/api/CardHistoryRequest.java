/*
 * Builds a cached GET request for a member card's history, taking the query map from the caller
 * (as getParams builds it) and a caller-chosen tag, so point and wallet history requests can be
 * told apart, for example when cancelling by tag in a Volley queue.
 */
package com.syviria.fans.api;

import com.android.volley.Request;
import com.android.volley.Response;
import com.syviria.fans.util.LogUtil;

import java.util.HashMap;

public class CardHistoryRequest extends BaseRequest<CardHistoryResponse> {
	
	public static final String TAG = CardHistoryRequest.class.getSimpleName();
	
	/**
	 * Tag values meant for the constructor's tag argument, since the constructor does not set TAG;
	 * TAG itself appears in getParams' log call.
	 */
	public static final String TAG_WALLET = "WalletHistoryRequest";
	
	public static final String TAG_POINT = "PointHistoryRequest";
	
	public CardHistoryRequest(String path, HashMap<String, String> params, Response.Listener<CardHistoryResponse> listener, Response.ErrorListener errorListener, String tag) {
		super(Request.Method.GET, BaseRequest.initQueryString(path, params), CardHistoryResponse.class, new HashMap<String, String>(), 1, listener, errorListener);
		setShouldCache(true);
		setTag(tag);
	}
	
	public static HashMap<String, String> getParams(int memberId, String cardNumber, String accessToken, boolean isPointHistoryRequest) {
		LogUtil.d(TAG, "getParams");
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("SubAction", "GetMemberCardMovementList");
		// MemberID goes out as decimal text, so 42 becomes "42"; cardNumber and accessToken are
		// put in as given.
		params.put("MemberID", String.valueOf(memberId));
		params.put("CardNumber", cardNumber);
		// Point and wallet history differ only in the operation types they include
		params.put("ConditionStr", isPointHistoryRequest ?
				"OprID in(13,23,25,27,31)" : "OprID in(2,3,8,22)");
		params.put("AccessToken", accessToken);
		return params;
	}
}
