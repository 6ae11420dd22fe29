/*
 * getParams builds the query values for the UpdateMemberMessageObject sub-action, and the
 * constructor sends them as the query of a GET through initQueryString, parsing the reply into
 * InboxReadResponse. The request skips the Volley cache and carries TAG for cancelling by tag.
 */
package com.syviria.fans.api;

import com.android.volley.Response;

import java.util.HashMap;

public class InboxReadRequest extends BaseRequest<InboxReadResponse> {

    public static final String TAG = InboxReadRequest.class.getSimpleName();

    public InboxReadRequest(String url, HashMap<String, String> params, Response.Listener<InboxReadResponse> listener,
            Response.ErrorListener errorListener) {
        super(Method.GET, initQueryString(url, params), InboxReadResponse.class, new HashMap<String, String>(),
                0, listener, errorListener);
        setShouldCache(false);
        setTag(TAG);
    }

    public static HashMap<String, String> getParams(int memberId, String accessToken, String messageId) {
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("SubAction", "UpdateMemberMessageObject");
        params.put("MemberID", String.valueOf(memberId));
        params.put("MessageID", messageId);
        params.put("AccessToken", accessToken);
        // MessageType is fixed to MC for every call.
        params.put("MessageType", "MC");

        return params;
    }
}
