/*
 * Builds GET requests for a member's coupons in three variants: currently valid coupons, coupons
 * whose status is 3 or 4, and coupons of kind 2 tied to one campaign code. Each params builder
 * fills the same locale, sub-action, member, card, token and paging keys and differs only in
 * CouponKinds, CouponStatus and ConditionStr. The constructor sends the chosen map through
 * initQueryString.
 */
package com.syviria.fans.api;

import com.android.volley.Response;
import com.syviria.fans.util.LocaleUtil;

import java.util.HashMap;

public class MemberCouponRequest extends BaseRequest<MemberCouponResponse> {
	public static final String TAG = MemberCouponRequest.class.getSimpleName();
	public static final String TAG_VALID = "ValidCouponRequest";
	public static final String TAG_INVALID = "InvalidCouponRequest";
	public static final String TAG_PUNCHARD = "PunchardRequest";
	
	/**
	 * The tag comes from the caller, so the three variants, each with its own constant, can be
	 * told apart in the Volley queue. Unlike the card and message requests, caching is left at its
	 * default here.
	 */
	public MemberCouponRequest(String url, HashMap<String, String> params, Response.Listener<MemberCouponResponse> listener, Response.ErrorListener errorListener, String tag) {
		super(Method.GET, initQueryString(url, params), MemberCouponResponse.class, new HashMap<String, String>(), 1, listener, errorListener);
		setTag(tag);
	}
	
	public static HashMap<String, String> getValidCouponParams(int memberId, String cardId, String accessToken) {
		HashMap<String, String> params = new HashMap<String, String>();
        params.put("Language", LocaleUtil.getCurrentLocale() == LocaleUtil.LOCALE.LOCALE_EN ? "us" : "zh_BigCN");
        params.put("SubAction", "GetMemberCoupons");
        params.put("MemberID", String.valueOf(memberId));
        params.put("CardNumber", cardId);
        params.put("AccessToken", accessToken);
        // Page 1 with a page size of 10000 asks for the whole list in one response.
        params.put("PageCurrent", String.valueOf(1));
        params.put("PageSize", String.valueOf(10000));
        params.put("CouponKinds", "1");
        params.put("CouponStatus", "2");	// only valid coupons
        return params;
	}
	
	public static HashMap<String, String> getInvalidCouponParams(int memberId, String cardId, String accessToken) {
		HashMap<String, String> params = new HashMap<String, String>();
        params.put("Language", LocaleUtil.getCurrentLocale() == LocaleUtil.LOCALE.LOCALE_EN ? "us" : "zh_BigCN");
        params.put("SubAction", "GetMemberCoupons");
        params.put("MemberID", String.valueOf(memberId));
        params.put("CardNumber", cardId);
        params.put("AccessToken", accessToken);
        params.put("PageCurrent", String.valueOf(1));
        params.put("PageSize", String.valueOf(10000));
        params.put("CouponKinds", "1");
        params.put("CouponStatus", "-1");	// in case of invalid coupon fetch, use custom condition
        params.put("ConditionStr", "CouponStatus in (3,4)");
        return params;
	}
	
	public static HashMap<String, String> getPunchardParams(int memberId, String cardId, String accessToken, String campaignCode) {
		HashMap<String, String> params = new HashMap<String, String>();
        params.put("Language", LocaleUtil.getCurrentLocale() == LocaleUtil.LOCALE.LOCALE_EN ? "us" : "zh_BigCN");
        params.put("SubAction", "GetMemberCoupons");
        params.put("MemberID", String.valueOf(memberId));
        params.put("CardNumber", cardId);
        params.put("AccessToken", accessToken);
        params.put("PageCurrent", String.valueOf(1));
        // Kind 2 here, where the other two builders ask for kind 1.
        params.put("CouponKinds", "2");
        params.put("CouponStatus", "-1");
        // escape quotes so the code cannot break out of the quoted condition literal
        String safeCampaignCode = campaignCode == null ? null : campaignCode.replace("'", "''");
        // A code of O'B becomes O''B inside the quotes. A null code is formatted as the text null,
        // giving CampaignCode='null'.
        params.put("ConditionStr", String.format("CouponStatus in (2,3) and CampaignCode='%s'", safeCampaignCode));
        params.put("PageSize", String.valueOf(10000));
        return params;
	}
}
