/*
 * Builds an uncached, tagged GET with SubAction VerifyMemberMobile for a member's phone number;
 * getParams produces the query map passed to the constructor.
 */
package com.syviria.fans.api.membership;

import com.android.volley.Request;
import com.android.volley.Response;
import com.syviria.fans.api.BaseRequest;
import com.syviria.fans.util.LocaleUtil;

import java.util.HashMap;

public class ResendSmsRequest extends BaseRequest<ResendSmsResponse> {

  public static final String TAG = ResendSmsRequest.class.getSimpleName();

  public ResendSmsRequest(
      String url,
      HashMap<String, String> params,
      Response.Listener<ResendSmsResponse> listener,
      Response.ErrorListener errorListener) {
    super(Request.Method.GET, initQueryString(url, params), ResendSmsResponse.class,
        new HashMap<String, String>(), 0, listener, errorListener);
    setShouldCache(false);
    setTag(TAG);
  }

  public static HashMap<String, String> getParams(int memberId, int countryCode, String phone) {
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("Language", LocaleUtil.getCurrentLocale() ==
        LocaleUtil.LOCALE.LOCALE_EN ? "us" : "zh_BigCN");
    params.put("SubAction", "VerifyMemberMobile");
    params.put("MemberID", String.valueOf(memberId));
    // The numeric country code gets a "00" prefix, so 852 becomes "00852", as in the registration
    // and resend-email requests.
    params.put("CountryCode", String.format("00%d", countryCode));
    // The phone number is sent under MobileNo, whereas registration and resend-email use
    // MemberMobilePhone.
    params.put("MobileNo", phone);
    return params;
  }
}
