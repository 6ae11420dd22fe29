/*
 * Builds an uncached GET request that marks one member message as deleted, sending SubAction
 * UpdateMemberMessageObject and parsing the reply into DeleteInboxResponse.
 */
package com.syviria.fans.api;

import com.android.volley.Request;
import com.android.volley.Response;

import java.util.HashMap;

public class DeleteInboxRequest extends BaseRequest<DeleteInboxResponse> {
	
	public static final String TAG = DeleteInboxRequest.class.getSimpleName();

	public DeleteInboxRequest(String path, HashMap<String, String> params, Response.Listener<DeleteInboxResponse> listener, Response.ErrorListener errorListener) {
		super(Request.Method.GET, BaseRequest.initQueryString(path, params), DeleteInboxResponse.class, new HashMap<String, String>(), 0, listener, errorListener);
		setShouldCache(false);
		setTag(TAG);
	}

	public static HashMap<String, String> getParams(int memberId, String accessToken, String messageId) {
		HashMap<String, String> params = new HashMap<>();
		params.put("SubAction", "UpdateMemberMessageObject");
		params.put("MemberID", String.valueOf(memberId));
		params.put("MessageID", messageId);
		// The only update sent is IsDelete "1", and MessageType is fixed to "MC", so this builder
		// cannot target another message type or undo a delete.
		params.put("IsDelete", "1");
		params.put("AccessToken", accessToken);
		params.put("MessageType", "MC");
		return params;
	}
}
