/*
 * Issues an uncached GET for one member's profile, keyed by member ID and access token, with
 * GetMemberInfoResponse as its reply type.
 */
package com.syviria.fans.api.membership;

import com.android.volley.Request;
import com.android.volley.Response;
import com.syviria.fans.api.BaseRequest;

import java.util.HashMap;

public class GetMemberInfoRequest extends BaseRequest<GetMemberInfoResponse> {

  public static final String TAG = GetMemberInfoRequest.class.getSimpleName();

  public GetMemberInfoRequest(
      String url,
      HashMap<String, String> params,
      Response.Listener<GetMemberInfoResponse> listener,
      Response.ErrorListener errorListener) {
    super(Request.Method.GET, initQueryString(url, params), GetMemberInfoResponse.class,
        new HashMap<String, String>(), 0, listener, errorListener);
    // Disabling the cache keeps Volley from answering with a stored reply, and the tag groups
    // these requests so RequestQueue.cancelAll(TAG) can cancel them.
    setShouldCache(false);
    setTag(TAG);
  }

  public static HashMap<String, String> getParams(int memberId, String accessToken) {
    HashMap<String, String> params = new HashMap<String, String>();
    // SubAction reuses GetMemberInfoResponse.ACTION, so changing that constant changes the action
    // sent here.
    params.put("SubAction", GetMemberInfoResponse.ACTION);
    params.put("MemberID", String.valueOf(memberId));
    params.put("AccessToken", accessToken);
    return params;
  }
}
