/*
 * Builds an uncached, tagged GET that changes a member's password. getParams hashes the old and
 * new passwords the same two-step way and sends all four hashes with the member ID and access
 * token.
 */
package com.syviria.fans.api.membership;

import com.android.volley.Request;
import com.android.volley.Response;
import com.syviria.fans.api.BaseRequest;
import com.syviria.fans.util.LocaleUtil;
import com.syviria.fans.util.SecretUtil;

import java.util.HashMap;

public class ResetPasswordRequest extends BaseRequest<ResetPasswordResponse> {

  public static final String TAG = ResetPasswordRequest.class.getSimpleName();

  public ResetPasswordRequest(
      String url,
      HashMap<String, String> params,
      Response.Listener<ResetPasswordResponse> listener,
      Response.ErrorListener errorListener) {
    super(Request.Method.GET, initQueryString(url, params), ResetPasswordResponse.class,
        new HashMap<String, String>(), 0, listener, errorListener);
    setShouldCache(false);
    setTag(TAG);
  }

  public static HashMap<String, String> getParams(int memberId, String accessToken, String oldPassword,
                                                  String newPassword) {
    // Each password goes through getSHA256String, and that result goes through getSHA512Sstring.
    // This is the same chain RegistrationRequest uses when creating the account.
    String oldOneHash = SecretUtil.getSHA256String(oldPassword);
    String newOneHash = SecretUtil.getSHA256String(newPassword);
    String oldTwoHash = SecretUtil.getSHA512Sstring(oldOneHash);
    String newTwoHash = SecretUtil.getSHA512Sstring(newOneHash);
    HashMap<String, String> params = new HashMap<String, String>();
    // Only LOCALE_EN gives "us"; every other locale, or a null one, sends "zh_BigCN".
    params.put("Language", LocaleUtil.getCurrentLocale() ==
       LocaleUtil.LOCALE.LOCALE_EN ? "us" : "zh_BigCN");
    params.put("SubAction", "ResetMemberPassword_New2");
    // memberId becomes its decimal string, and accessToken is sent as given.
    params.put("MemberID", String.valueOf(memberId));
    params.put("AccessToken", accessToken);
    params.put("OldOneHashPassword", oldOneHash);
    params.put("NewOneHashPassword", newOneHash);
    params.put("OldTwoHashPassword", oldTwoHash);
    params.put("NewTwoHashPassword", newTwoHash);
    return params;
  }
}
