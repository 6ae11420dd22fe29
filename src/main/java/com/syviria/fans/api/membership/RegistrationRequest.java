/*
 * Builds the uncached GET that creates a new member account. getParams turns the form values into
 * the string map sent as the query, hashing the password and encoding the date, country code and
 * consent flags as strings.
 */
package com.syviria.fans.api.membership;

import com.android.volley.Request;
import com.android.volley.Response;
import com.syviria.fans.Constants;
import com.syviria.fans.api.BaseRequest;
import com.syviria.fans.util.SecretUtil;

import java.util.HashMap;

import org.joda.time.LocalDateTime;

public class RegistrationRequest extends BaseRequest<RegistrationResponse> {

  public static final String TAG = RegistrationRequest.class.getSimpleName();

  public RegistrationRequest(
      String url,
      HashMap<String, String> params,
      Response.Listener<RegistrationResponse> listener,
      Response.ErrorListener errorListener) {
    super(Request.Method.GET, initQueryString(url, params), RegistrationResponse.class,
        new HashMap<String, String>(), 0, listener, errorListener);
    setShouldCache(false);
    setTag(TAG);
  }

  public static HashMap<String, String> getParams(String email, int countryCode, String phone, LocalDateTime dob,
                                                                      String sex, String password, String name, String language,
                                                                      boolean promotion, boolean promoteSms, boolean promoteEmail,
                                                                      boolean promotePhone) {
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("SubAction", "NewMemberAccount2");
    // The email is sent twice, under MemberRegisterMobile and under Email.
    params.put("MemberRegisterMobile", email);
    params.put("MemberMobilePhone", phone);
    // The country code is prefixed with "00", so 852 becomes "00852".
    params.put("CountryCode", String.format("00%d", countryCode));
    // A null date of birth is replaced by Constants.API_NULL_DATE, formatted with the same pattern
    // that GetMemberInfoResponse.MemberInfo parses.
    params.put("MemberDateOfBirth", dob == null ? Constants.API_NULL_DATE.toString("yyyy-MM-dd HH:mm:ss.S") :
                                                                 dob.toString("yyyy-MM-dd HH:mm:ss.S"));
    params.put("MemberSex", sex);
    params.put("NickName", name);
    params.put("Email", email);
    params.put("AutoBindCard", "1");
    params.put("Language", language);
    // The password is hashed twice: getSHA256String gives OneHashPassword, and getSHA512Sstring of
    // that result gives TwoHashPassword.
    String oneHash = SecretUtil.getSHA256String(password);
    String twoHash = SecretUtil.getSHA512Sstring(oneHash);
    params.put("OneHashPassword", oneHash);
    params.put("TwoHashPassword", twoHash);
    // Consent flags use "1"/"0", the same encoding that MemberInfo's boolean getters read back.
    params.put("RecPromotion", promotion ? "1" : "0");
    params.put("RecSMSAdv", promoteSms ? "1" : "0");
    params.put("RecEmailAdv", promoteEmail ? "1" : "0");
    params.put("RecPhoneAdv", promotePhone ? "1" : "0");
    return params;
  }
}
