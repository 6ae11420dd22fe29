/*
 * Builds an uncached, tagged GET that logs out a member identified by member ID and access token.
 */
package com.syviria.fans.api.membership;

import com.android.volley.Request;
import com.android.volley.Response;
import com.syviria.fans.api.BaseRequest;

import java.util.HashMap;

public class LogoutRequest extends BaseRequest<LogoutResponse> {

  public static final String TAG = LogoutRequest.class.getSimpleName();

  public LogoutRequest(
      String url,
      HashMap<String, String> params,
      Response.Listener<LogoutResponse> listener,
      Response.ErrorListener errorListener) {
    super(Request.Method.GET, initQueryString(url, params), LogoutResponse.class,
        new HashMap<String, String>(), 0, listener, errorListener);
    setShouldCache(false);
    setTag(TAG);
  }

  /**
   * memberId is sent as its decimal string, so 1024 becomes "1024". accessToken is put in
   * unchanged, and SubAction is the literal "Logout" rather than a constant from LogoutResponse.
   */
  public static HashMap<String, String> getParams(int memberId, String accessToken) {
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("SubAction", "Logout");
    params.put("MemberID", String.valueOf(memberId));
    params.put("AccessToken", accessToken);
    return params;
  }

}
