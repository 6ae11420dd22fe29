/*
 * Builds an uncached, tagged GET with SubAction GenVerifyMessageStr for a member given by ID,
 * email and phone; getParams supplies the query map.
 */
package com.syviria.fans.api.membership;

import com.android.volley.Request;
import com.android.volley.Response;
import com.syviria.fans.api.BaseRequest;
import com.syviria.fans.util.LocaleUtil;

import java.util.HashMap;

public class ResendEmailRequest extends BaseRequest<ResendEmailResponse> {

  public static final String TAG = ResendEmailRequest.class.getSimpleName();
  public ResendEmailRequest(
      String url,
      HashMap<String, String> params,
      Response.Listener<ResendEmailResponse> listener,
      Response.ErrorListener errorListener) {
    super(Request.Method.GET, initQueryString(url, params), ResendEmailResponse.class,
        new HashMap<String, String>(), 0, listener, errorListener);
    setShouldCache(false);
    setTag(TAG);
  }

  public static HashMap<String, String> getParams(int memberId, String email, int countryCode, String phone) {
    HashMap<String, String> params = new HashMap<String, String>();
    // Language is "us" only for LOCALE_EN, and "zh_BigCN" for any other locale or for null.
    params.put("Language", LocaleUtil.getCurrentLocale() ==
        LocaleUtil.LOCALE.LOCALE_EN ? "us" : "zh_BigCN");
    params.put("SubAction", "GenVerifyMessageStr");
    params.put("MemberID", String.valueOf(memberId));
    // The email goes under MemberAccountNo here, not under MemberEmail as in the forgot-password
    // request.
    params.put("MemberAccountNo", email);
    // Same "00" prefix as registration, so 86 becomes "0086".
    params.put("CountryCode", String.format("00%d", countryCode));
    params.put("MemberMobilePhone", phone);
    return params;
  }
}
