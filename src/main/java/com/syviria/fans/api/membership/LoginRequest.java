/*
 * Builds an uncached, tagged GET login request. getParams packs the credentials, the value from
 * FansApplication.getCloudServiceId and fixed OSID and BrandCode values into the query map.
 */
package com.syviria.fans.api.membership;

import com.android.volley.Request;
import com.android.volley.Response;
import com.syviria.fans.FansApplication;
import com.syviria.fans.api.BaseRequest;
import com.syviria.fans.util.LocaleUtil;
import com.syviria.fans.util.SecretUtil;

import java.util.HashMap;

public class LoginRequest extends BaseRequest<LoginResponse> {

  public static final String TAG = LoginRequest.class.getSimpleName();

  public LoginRequest(
      String url,
      HashMap<String, String> params,
      Response.Listener<LoginResponse> listener,
      Response.ErrorListener errorListener) {
    super(Request.Method.GET, initQueryString(url, params), LoginResponse.class,
        new HashMap<String, String>(), 0, listener, errorListener);
    setShouldCache(false);
    setTag(TAG);
  }

  public static HashMap<String, String> getParams(String email, String password,
                                                  boolean isLogin, boolean isRelogin,
                                                  String accessToken) {
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("SubAction", LoginResponse.ACTION);
    // isLogin picks Type "Manual" when true and "SwipeCard" when false. Language is "us" only for
    // LOCALE_EN.
    params.put("Type", isLogin ? "Manual" : "SwipeCard");
    params.put("Language",
        LocaleUtil.getCurrentLocale() == LocaleUtil.LOCALE.LOCALE_EN ? "us" : "zh_BigCN");

    // The password goes into OneHashPassword exactly as passed in, and TwoHashPassword is
    // getSHA512Sstring of that same value.
    String oneHash = password;
    String twoHash = SecretUtil.getSHA512Sstring(oneHash);

    params.put("OneHashPassword", oneHash);
    params.put("TwoHashPassword", twoHash);
    params.put("OSID", "2");
    params.put("TokenID", FansApplication.getInstance().getCloudServiceId());
    params.put("BrandCode", "BD01");
    // The email argument is sent under the key MemberRegisterMobile.
    params.put("MemberRegisterMobile", email);
    params.put("Relogin", isRelogin ? "1" : "0");
    // AccessToken is added only for a relogin; otherwise the accessToken argument is ignored and
    // may be null.
    if(isRelogin) {
      params.put("AccessToken", accessToken);
    }
    return params;
  }
}
