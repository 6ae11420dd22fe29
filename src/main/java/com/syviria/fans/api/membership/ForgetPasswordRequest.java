/*
 * Builds an uncached GET request for a forgotten password, and getParams produces the query map
 * that the constructor turns into the request URL through initQueryString.
 */
package com.syviria.fans.api.membership;

import com.android.volley.Request;
import com.android.volley.Response;
import com.syviria.fans.Constants;
import com.syviria.fans.api.BaseRequest;
import com.syviria.fans.util.LocaleUtil;

import java.util.HashMap;

public class ForgetPasswordRequest extends BaseRequest<ForgetPasswordResponse> {

  public static final String TAG = ForgetPasswordRequest.class.getSimpleName();

  public ForgetPasswordRequest(
      String url,
      HashMap<String, String> params,
      Response.Listener<ForgetPasswordResponse> listener,
      Response.ErrorListener errorListener) {
    super(Request.Method.GET, initQueryString(url, params), ForgetPasswordResponse.class,
        new HashMap<String, String>(), 0, listener, errorListener);
    setShouldCache(false);
    setTag(TAG);
  }

  public static HashMap<String, String> getParams(String email) {
    HashMap<String, String> params = new HashMap<String, String>();
    // Only LocaleUtil.LOCALE.LOCALE_EN yields "us"; any other locale, or a null one, sends
    // "zh_BigCN".
    params.put("Language", LocaleUtil.getCurrentLocale() ==
       LocaleUtil.LOCALE.LOCALE_EN ? "us" : "zh_BigCN");
    params.put("SubAction", "ForgetMemberPassword");
    params.put("MemberEmail", email);
    // VerifyType, SendMessageType and AssignedServiceID are the fixed string "1" on every call,
    // and the email is put in exactly as given.
    params.put("VerifyType", "1");
    params.put("SendMessageType", "1");
    params.put("AssignedServiceID", "1");
    params.put("VerifyURL", Constants.API_VERIFIY_URL);
    return params;
  }
}
