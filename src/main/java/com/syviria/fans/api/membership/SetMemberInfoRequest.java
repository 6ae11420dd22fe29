/*
 * Two Volley GET requests for a membership service, one that saves a member's profile and one that
 * verifies an account with a code sent by SMS. Each request class has a static getParams that
 * builds the map of parameters, and that map is passed with the base URL through initQueryString
 * to form the request URL. Both requests switch off Volley's response cache and are tagged with
 * their class name.
 */
package com.syviria.fans.api.membership;

import com.android.volley.Response;
import com.syviria.fans.Constants;
import com.syviria.fans.api.BaseRequest;
import com.syviria.fans.util.LocaleUtil;

import java.util.HashMap;

import org.joda.time.LocalDateTime;

public class SetMemberInfoRequest extends BaseRequest<SetMemberInfoResponse> {
	public static final String TAG = SetMemberInfoRequest.class.getSimpleName();

	/**
	 * The request sends no headers of its own, and because caching is off every call goes to the
	 * network. The tag lets the caller cancel pending profile saves with
	 * RequestQueue.cancelAll(TAG).
	 */
	public SetMemberInfoRequest(String url, HashMap<String, String> params, Response.Listener<SetMemberInfoResponse> listener,
			Response.ErrorListener errorListener) {
		super(Method.GET, initQueryString(url, params), SetMemberInfoResponse.class, new HashMap<String, String>(), 0, listener, errorListener);
		setShouldCache(false);
		setTag(TAG);
	}

	/**
	 * Picks the language from the app's current locale and hands every other argument unchanged to
	 * the full overload.
	 */
	public static HashMap<String, String> getParams(int memberId, String cardNo, String authToken, String registerEmail, String email,
			int countryCode, String phone, LocalDateTime birthday, String name, String gender, String occupation, String area,
			String state, boolean notifyPromo, boolean notifySMS, boolean notifyEmail, boolean notifyCall) {
		return getParams(memberId, cardNo, authToken, registerEmail, email, countryCode, phone, birthday, name,
				(LocaleUtil.getCurrentLocale() == LocaleUtil.LOCALE.LOCALE_EN), gender, occupation, area, state, notifyPromo, notifySMS,
				notifyEmail, notifyCall);
	}

	public static HashMap<String, String> getParams(int memberId, String cardNo, String authToken,
			String registerEmail, String email, int countryCode, String phone, LocalDateTime birthday, String name, boolean isEnglish,
			String gender, String occupation, String area, String state, boolean notifyPromo, boolean notifySMS, boolean notifyEmail,
			boolean notifyCall) {
		HashMap<String, String> params = new HashMap<String, String>();
		// Any locale other than English sends the Chinese language code.
		params.put("Language", isEnglish ? "us" : "zh_BigCN");
		params.put("SubAction", "SetMemberInfo");
		params.put("MemberID", String.valueOf(memberId));

		params.put("CardNumber", cardNo);
		params.put("AccessToken", authToken);
		params.put("MemberRegisterMobile", registerEmail);

		params.put("MemberEmail", email);
		params.put("MemberMobilePhone", String.valueOf(phone));
		// Prefixes the dialling code with two zeros, so a country code of 886 is sent as "00886".
		params.put("CountryCode", String.format("00%d", countryCode));

		params.put("NickName", name);
		params.put("MemberSex", gender);
		// The server takes no empty birthday, so a null birthday is replaced by the constant
		// API_NULL_DATE in the same pattern. A date of 1 May 1990 at midnight is sent as
		// "1990-05-01 00:00:00.0".
		params.put("MemberDateOfBirth", birthday == null ? Constants.API_NULL_DATE.toString("yyyy-MM-dd HH:mm:ss.S") : birthday
				.toString("yyyy-MM-dd HH:mm:ss.S"));
		params.put("ProfessionID", occupation);

		params.put("AddressCountry", area);
		params.put("AddressProvince", state);

		// Each notification choice is sent as the digit "1" if true and "0" if false.
		params.put("RecPromotion", notifyPromo ? "1" : "0");
		params.put("RecSMSAdv", notifySMS ? "1" : "0");
		params.put("RecEmailAdv", notifyEmail ? "1" : "0");
		params.put("RecPhoneAdv", notifyCall ? "1" : "0");

		return params;
	}
}
