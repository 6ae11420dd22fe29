/*
 * Wraps the app's JSON API calls: each public request method builds a parameter map with the
 * matching request class's static getParams, creates that request against the base API string from
 * resources, and hands it to the app-wide Volley RequestQueue held by FansApplication. Replies
 * come back asynchronously through the Listener and ErrorListener the caller passes in, so every
 * method returns before any network work is done. Most fetches first cancel pending requests with
 * the same tag, and a few set their own timeout and retry policy. The cache methods rebuild the
 * cache key from the stored login info, then expire or delete that entry in the queue's shared
 * cache.
 */
package com.syviria.fans.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.syviria.fans.Constants;
import com.syviria.fans.FansApplication;
import com.syviria.fans.api.membership.GetMemberInfoRequest;
import com.syviria.fans.api.membership.GetMemberInfoResponse;
import com.syviria.fans.api.membership.LoginRequest;
import com.syviria.fans.api.membership.LoginResponse;
import com.syviria.fans.api.membership.LogoutRequest;
import com.syviria.fans.api.membership.LogoutResponse;
import com.syviria.fans.api.membership.ResendEmailRequest;
import com.syviria.fans.api.membership.ResendEmailResponse;
import com.syviria.fans.api.membership.ResendSmsRequest;
import com.syviria.fans.api.membership.ResendSmsResponse;
import com.syviria.fans.api.membership.SetMemberInfoRequest;
import com.syviria.fans.api.membership.SetMemberInfoResponse;
import com.syviria.fans.util.FormUtil;
import com.syviria.fans.util.UserUtil;

import java.util.HashMap;

import org.joda.time.LocalDateTime;

public class ApiHelper {

	/**
	 * Used only as the log tag; it is unrelated to the request tags passed to cancelAll below.
	 */
	private static final String TAG = ApiHelper.class.getSimpleName();

	/**
	 * Used to read the API base string, the default SharedPreferences and UserUtil, so it must
	 * stay valid for as long as this helper is used.
	 */
	private Context context;

	public ApiHelper(Context context) {
		this.context = context;
	}
	
	/**
	 * Sends a login request built from the credentials, the two mode flags and an access token;
	 * how isLogin and isRelogin combine is decided by LoginRequest.getParams, not here.
	 */
	public void login(String email, String password, boolean isLogin, boolean isRelogin, String accessToken,
			Listener<LoginResponse> listener, ErrorListener errorListener) {
		HashMap<String, String> urlParams = LoginRequest.getParams(email, password, isLogin, isRelogin, accessToken);
		LoginRequest request = new LoginRequest(
				context.getString(Constants.API),
				urlParams,
				listener,
				errorListener);
		
		// cancelAll only drops requests already queued under LoginRequest.TAG, and the new request
		// is added after the cancel, so this call never cancels the request it has just built.
		RequestQueue requestQueue = FansApplication.getInstance().getRequestQueue();
		requestQueue.cancelAll(LoginRequest.TAG);
		requestQueue.add(request);
		
		Log.d(TAG, "login");
	}
	
	/**
	 * Same build, cancel and enqueue pattern as login, keyed by member id and access token.
	 */
	public void logout(int memberId, String accessToken, Listener<LogoutResponse> listener, ErrorListener errorListener) {
		HashMap<String, String> urlParams = LogoutRequest.getParams(memberId, accessToken);
		LogoutRequest request = new LogoutRequest(
				context.getString(Constants.API),
				urlParams,
				listener,
				errorListener);
		
		RequestQueue requestQueue = FansApplication.getInstance().getRequestQueue();
		requestQueue.cancelAll(LogoutRequest.TAG);
		requestQueue.add(request);
		
		Log.d(TAG, "logout");
	}
	
	/**
	 * Unlike most methods, it takes no member data as arguments and reads the saved login fields
	 * from default SharedPreferences, so it only targets the right account after those keys have
	 * been written.
	 */
	public void resendEmail(Listener<ResendEmailResponse> listener, ErrorListener errorListener) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// With nothing stored, memberId is 0 and the strings are empty, and the request is still
		// sent with those values.
		int memberId = preferences.getInt("PREF_LOGIN_MEMBER_ID", 0);
		String email = preferences.getString("PREF_LOGIN_EMAIL", "");
		
		// The preference holds a country name string; FormUtil turns it into the numeric code the
		// request expects.
		String countryCodeName = preferences.getString("PREF_LOGIN_COUNTRY_CODE", "");
		int countryCode = FormUtil.getCountryCode(countryCodeName);
		
		String phone = preferences.getString("PREF_LOGIN_PHONE", "");
		HashMap<String, String> urlParams = ResendEmailRequest.getParams(memberId, email, countryCode, phone);
		ResendEmailRequest request = new ResendEmailRequest(
				context.getString(Constants.API),
				urlParams,
				listener,
				errorListener);
		
		RequestQueue requestQueue = FansApplication.getInstance().getRequestQueue();
		requestQueue.cancelAll(ResendEmailRequest.TAG);
		requestQueue.add(request);
		
		Log.d(TAG, "resendEmail");
	}
	
	/**
	 * Reads the same stored login keys as resendEmail but leaves out the email, because
	 * ResendSmsRequest.getParams takes only member id, country code and phone.
	 */
	public void resendSms(Listener<ResendSmsResponse> listener, ErrorListener errorListener) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int memberId = preferences.getInt("PREF_LOGIN_MEMBER_ID", 0);
		
		String countryCodeName = preferences.getString("PREF_LOGIN_COUNTRY_CODE", "");
		int countryCode = FormUtil.getCountryCode(countryCodeName);
		
		String phone = preferences.getString("PREF_LOGIN_PHONE", "");
		HashMap<String, String> urlParams = ResendSmsRequest.getParams(memberId, countryCode, phone);
		ResendSmsRequest request = new ResendSmsRequest(
				context.getString(Constants.API),
				urlParams,
				listener,
				errorListener);
		
		RequestQueue requestQueue = FansApplication.getInstance().getRequestQueue();
		requestQueue.cancelAll(ResendSmsRequest.TAG);
		requestQueue.add(request);
		
		Log.d(TAG, "resendSms");
	}

	/**
	 * Fetches the profile for the given member; a second call made before the first finishes
	 * cancels the first through the shared tag.
	 */
	public void getMemberInfo(int memberId, String accessToken, Listener<GetMemberInfoResponse> listener, ErrorListener errorListener) {
		HashMap<String, String> urlParams = GetMemberInfoRequest.getParams(memberId, accessToken);
		GetMemberInfoRequest request = new GetMemberInfoRequest(
				context.getString(Constants.API),
				urlParams,
				listener,
				errorListener);
		
		RequestQueue requestQueue = FansApplication.getInstance().getRequestQueue();
		requestQueue.cancelAll(GetMemberInfoRequest.TAG);
		requestQueue.add(request);
		
		Log.d(TAG, "getMemberInfo");
	}
	
	/**
	 * Sends a profile update without a language flag; the overload below adds isLangEn, and both
	 * go through SetMemberInfoRequest with the same tag, so either one cancels a pending call of
	 * the other.
	 */
	public void setMemberInfo(int memberId, String cardId, String accessToken, String registerEmail, String email,
			int countryCode, String phone, LocalDateTime dob, String name, String sex, String occupation,
			String area, String district, boolean promotion, boolean promoteSms, boolean promoteEmail,
			boolean promotePhone, Listener<SetMemberInfoResponse> listener, ErrorListener errorListener) {
		// The argument order must match SetMemberInfoRequest.getParams exactly, since many
		// neighbouring parameters share the type String or boolean and a swap would still compile.
		HashMap<String, String> urlParams = SetMemberInfoRequest.getParams(memberId, cardId, accessToken, registerEmail,
				email, countryCode, phone, dob, name, sex, occupation, area, district, promotion, promoteSms,
				promoteEmail, promotePhone);
		SetMemberInfoRequest request = new SetMemberInfoRequest(
				context.getString(Constants.API),
				urlParams,
				listener,
				errorListener);
		
		RequestQueue requestQueue = FansApplication.getInstance().getRequestQueue();
		requestQueue.cancelAll(SetMemberInfoRequest.TAG);
		requestQueue.add(request);
		
		Log.d(TAG, "setMemberInfo");
	}

	/**
	 * Same as the overload above but also passes isLangEn, placed between name and sex in the
	 * parameter list.
	 */
	public void setMemberInfo(int memberId, String cardId, String accessToken, String registerEmail, String email,
			int countryCode, String phone, LocalDateTime dob, String name, boolean isLangEn, String sex,
			String occupation, String area, String district,
			boolean promotion, boolean promoteSms, boolean promoteEmail, boolean promotePhone,
			Listener<SetMemberInfoResponse> listener, ErrorListener errorListener) {
		HashMap<String, String> urlParams = SetMemberInfoRequest.getParams(memberId, cardId, accessToken, registerEmail,
				email, countryCode, phone, dob, name, isLangEn, sex, occupation, area, district, promotion, promoteSms,
				promoteEmail, promotePhone);
		SetMemberInfoRequest request = new SetMemberInfoRequest(
				context.getString(Constants.API),
				urlParams,
				listener,
				errorListener);
		
		RequestQueue requestQueue = FansApplication.getInstance().getRequestQueue();
		requestQueue.cancelAll(SetMemberInfoRequest.TAG);
		requestQueue.add(request);
		
		Log.d(TAG, "setMemberInfo");
	}	
	
	/**
	 * Point history and wallet history share CardHistoryRequest; the final getParams flag picks
	 * the kind, true here and false in getWalletHistory.
	 */
	public void getPointHistory(int memberId, String cardId, String accessToken, Listener<CardHistoryResponse> listener,
			ErrorListener errorListener) {
		HashMap<String, String> urlParams = CardHistoryRequest.getParams(memberId, cardId, accessToken, true);
		
		// The tag string handed to the constructor matches the one passed to cancelAll below; keep
		// the two literals identical, or the cancel will no longer find earlier point requests.
		CardHistoryRequest request = new CardHistoryRequest(
				context.getString(Constants.API),
				urlParams,
				listener,
				errorListener,
				"PointHistoryRequest");
		
		// Because point and wallet use different strings, fetching one never cancels a pending
		// fetch of the other.
		RequestQueue requestQueue = FansApplication.getInstance().getRequestQueue();
		requestQueue.cancelAll("PointHistoryRequest");
		requestQueue.add(request);
		
		Log.d(TAG, "getPointHistory");
	}

	/**
	 * Wallet counterpart of getPointHistory: the false flag and the "WalletHistoryRequest" tag
	 * keep it apart from the point request.
	 */
	public void getWalletHistory(int memberId, String cardId, String accessToken, Listener<CardHistoryResponse> listener,
			ErrorListener errorListener) {
		HashMap<String, String> urlParams = CardHistoryRequest.getParams(memberId, cardId, accessToken, false);
		CardHistoryRequest request = new CardHistoryRequest(
				context.getString(Constants.API), 
				urlParams,
				listener,
				errorListener,
				"WalletHistoryRequest");
		
		RequestQueue requestQueue = FansApplication.getInstance().getRequestQueue();
		requestQueue.cancelAll("WalletHistoryRequest");
		requestQueue.add(request);
		
		Log.d(TAG, "getWalletHistory");
	}

	/**
	 * Loads the member's inbox; its cached reply is the entry that invalidateInboxCache and
	 * clearInboxCache target.
	 */
	public void getMemberMessage(int memberId, String cardId, String accessToken, Listener<MemberMessageResponse> listener,
			ErrorListener errorListener) {
		HashMap<String, String> urlParams = MemberMessageRequest.getParams(memberId, cardId, accessToken);
		MemberMessageRequest request = new MemberMessageRequest(
				context.getString(Constants.API),
				urlParams,
				listener,
				errorListener);
		
		RequestQueue requestQueue = FansApplication.getInstance().getRequestQueue();
		requestQueue.cancelAll(MemberMessageRequest.TAG);
		requestQueue.add(request);
		
		Log.d(TAG, "getMemberMessage");
	}

	/**
	 * No cancelAll here, so several read marks, one per messageId, can be in flight at once and
	 * none replaces another.
	 */
	public void setInboxRead(int memberId, String accessToken, String messageId, Listener<InboxReadResponse> listener,
			ErrorListener errorListener) {
		HashMap<String, String> urlParams = InboxReadRequest.getParams(memberId, accessToken, messageId);
		InboxReadRequest request = new InboxReadRequest(
				context.getString(Constants.API),
				urlParams,
				listener,
				errorListener);
		
		RequestQueue requestQueue = FansApplication.getInstance().getRequestQueue();
		requestQueue.add(request);
		
		Log.d(TAG, "setInboxRead");
	}

	/**
	 * Also skips cancelAll, so deleting several messages quickly sends every delete.
	 */
	public void deleteInbox(int memberId, String accessToken, String messageId, Listener<DeleteInboxResponse> listener,
			ErrorListener errorListener) {
		HashMap<String, String> urlParams = DeleteInboxRequest.getParams(memberId, accessToken, messageId);
		DeleteInboxRequest request = new DeleteInboxRequest(
				context.getString(Constants.API),
				urlParams,
				listener,
				errorListener);
		
		RequestQueue requestQueue = FansApplication.getInstance().getRequestQueue();
		requestQueue.add(request);
		
		Log.d(TAG, "deleteInbox");
	}

	/**
	 * Fetches the member's card data, cancelling any pending request under MemberCardRequest.TAG
	 * first.
	 */
	public void getMemberCard(int memberId, String cardId, String accessToken, Listener<MemberCardResponse> listener,
			ErrorListener errorListener) {
		HashMap<String, String> urlParams = MemberCardRequest.getParams(memberId, cardId, accessToken);
		MemberCardRequest request = new MemberCardRequest(
				context.getString(Constants.API),
				urlParams,
				listener,
				errorListener);
		
		RequestQueue requestQueue = FansApplication.getInstance().getRequestQueue();
		requestQueue.cancelAll(MemberCardRequest.TAG);
		requestQueue.add(request);
		
		Log.d(TAG, "getMemberCard");
	}

	/**
	 * Same pattern for the member's point balance, under MemberPointRequest.TAG.
	 */
	public void getMemberPoint(int memberId, String cardId, String accessToken, Listener<MemberPointResponse> listener,
			ErrorListener errorListener) {
		HashMap<String, String> urlParams = MemberPointRequest.getParams(memberId, cardId, accessToken);
		MemberPointRequest request = new MemberPointRequest(
				context.getString(Constants.API),
				urlParams,
				listener,
				errorListener);
		
		RequestQueue requestQueue = FansApplication.getInstance().getRequestQueue();
		requestQueue.cancelAll(MemberPointRequest.TAG);
		requestQueue.add(request);
		
		Log.d(TAG, "getMemberPoint");
	}

	/**
	 * Valid coupons, invalid coupons and punch cards all use MemberCouponRequest, told apart only
	 * by the getParams variant and by the explicit tag string, which cancelAll must repeat
	 * exactly.
	 */
	public void getValidCoupon(int memberId, String cardId, String accessToken, Listener<MemberCouponResponse> listener,
			ErrorListener errorListener) {
		HashMap<String, String> urlParams = MemberCouponRequest.getValidCouponParams(memberId, cardId, accessToken);
		MemberCouponRequest request = new MemberCouponRequest(
				context.getString(Constants.API),
				urlParams,
				listener,
				errorListener,
				"ValidCouponRequest");
		
		// DefaultRetryPolicy takes a timeout in milliseconds, a retry count of 0 and a backoff
		// multiplier of 0, so the request is tried once with the coupon timeout and any timeout
		// goes straight to errorListener.
		request.setRetryPolicy(new DefaultRetryPolicy(Constants.API_TIMEOUT_COUPON, 0, 0f));
		
		RequestQueue requestQueue = FansApplication.getInstance().getRequestQueue();
		requestQueue.cancelAll("ValidCouponRequest");
		requestQueue.add(request);
		
		Log.d(TAG, "getValidCoupon");
	}

	/**
	 * Mirror of getValidCoupon using getInvalidCouponParams and its own tag, so the two coupon
	 * lists can load side by side.
	 */
	public void getInvalidCoupon(int memberId, String cardId, String accessToken, Listener<MemberCouponResponse> listener,
			ErrorListener errorListener) {
		HashMap<String, String> urlParams = MemberCouponRequest.getInvalidCouponParams(memberId, cardId, accessToken);
		MemberCouponRequest request = new MemberCouponRequest(
				context.getString(Constants.API),
				urlParams,
				listener,
				errorListener,
				"InvalidCouponRequest");
		
		request.setRetryPolicy(new DefaultRetryPolicy(Constants.API_TIMEOUT_COUPON, 0, 0f));
		
		RequestQueue requestQueue = FansApplication.getInstance().getRequestQueue();
		requestQueue.cancelAll("InvalidCouponRequest");
		requestQueue.add(request);
		
		Log.d(TAG, "getInvalidCoupon");
	}

	/**
	 * Adds campaignCode to the coupon params; every punch card request shares one tag, so asking
	 * for a second campaign cancels a pending request for the first.
	 */
	public void getPunchard(int memberId, String cardId, String accessToken, String campaignCode,
			Listener<MemberCouponResponse> listener, ErrorListener errorListener) {
		HashMap<String, String> urlParams = MemberCouponRequest.getPunchardParams(memberId, cardId, accessToken,
				campaignCode);
		MemberCouponRequest request = new MemberCouponRequest(
				context.getString(Constants.API),
				urlParams,
				listener,
				errorListener,
				"PunchardRequest");
		
		request.setRetryPolicy(new DefaultRetryPolicy(Constants.API_TIMEOUT_COUPON, 0, 0f));
		
		RequestQueue requestQueue = FansApplication.getInstance().getRequestQueue();
		requestQueue.cancelAll("PunchardRequest");
		requestQueue.add(request);
		
		Log.d(TAG, "getPunchard");
	}

	/**
	 * Marks coupons read for the member and card; any pending call is cancelled first under
	 * CouponReadRequest.TAG.
	 */
	public void setCouponRead(int memberId, String cardId, String accessToken, Listener<CouponReadResponse> listener,
			ErrorListener errorListener) {
		HashMap<String, String> urlParams = CouponReadRequest.getParams(memberId, cardId, accessToken);
		CouponReadRequest request = new CouponReadRequest(
				context.getString(Constants.API),
				urlParams,
				listener,
				errorListener);
		
		RequestQueue requestQueue = FansApplication.getInstance().getRequestQueue();
		requestQueue.cancelAll(CouponReadRequest.TAG);
		requestQueue.add(request);
		
		Log.d(TAG, "setCouponRead");
	}

	/**
	 * Fetches the redeemable coupon list for a logged-in member; its cache key is the one rebuilt
	 * in invalidateRedeemCache and clearRedeemCache.
	 */
	public void getLoginRedeemCoupon(int memberId, String cardId, String accessToken,
			Listener<LoginRedeemCouponResponse> listener, ErrorListener errorListener) {
		HashMap<String, String> urlParams = LoginRedeemCouponRequest.getParams(memberId, cardId, accessToken);
		LoginRedeemCouponRequest request = new LoginRedeemCouponRequest(
				context.getString(Constants.API),
				urlParams,
				listener,
				errorListener);
		
		RequestQueue requestQueue = FansApplication.getInstance().getRequestQueue();
		requestQueue.cancelAll(LoginRedeemCouponRequest.TAG);
		requestQueue.add(request);
		
		Log.d(TAG, "getLoginRedeemCoupon");
	}
	
	public void getAnonRedeemCoupon(Listener<AnonRedeemCouponResponse> listener, ErrorListener errorListener) {
		// Takes no url params; the anonymous request is built from the API base only.
		AnonRedeemCouponRequest request = new AnonRedeemCouponRequest(
				context.getString(Constants.API),
				listener,
				errorListener);
		
		// The anonymous and logged-in redeem lists use separate tags, so neither request cancels
		// the other.
		RequestQueue requestQueue = FansApplication.getInstance().getRequestQueue();
		requestQueue.cancelAll(AnonRedeemCouponRequest.TAG);
		requestQueue.add(request);
		
		Log.d(TAG, "getAnonRedeemCoupon");
	}
	
	/**
	 * No cancelAll, so each redeem call is sent even if an earlier one is still pending.
	 */
	public void redeemCoupon(int memberId, String cardId, String accessToken, String couponId, String exchangeType,
			Listener<RedeemResponse> listener, ErrorListener errorListener) {
		HashMap<String, String> urlParams = RedeemRequest.getParams(memberId, cardId, accessToken, couponId, exchangeType);
		RedeemRequest request = new RedeemRequest(
				context.getString(Constants.API),
				urlParams,
				listener,
				errorListener);
		
		// Zero retries with the default timeout: a redeem that times out is reported to
		// errorListener, never sent again by Volley, and with no retries the backoff multiplier
		// has no effect.
		request.setRetryPolicy(new DefaultRetryPolicy(Constants.API_TIMEOUT_DEFAULT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		
		RequestQueue requestQueue = FansApplication.getInstance().getRequestQueue();
		requestQueue.add(request);
		
		Log.d(TAG, "redeemCoupon");
	}

	/**
	 * Sets or clears the favourite flag for one coupon; calls are not cancelled, so quick toggles
	 * are all sent in order of adding.
	 */
	public void favCoupon(int memberId, String cardId, String accessToken, String couponId, boolean isFavourite,
			Listener<FavCouponResponse> listener, ErrorListener errorListener) {
		HashMap<String, String> urlParams = FavCouponRequest.getParams(memberId, cardId, accessToken, couponId,
				isFavourite);
		FavCouponRequest request = new FavCouponRequest(
				context.getString(Constants.API),
				urlParams,
				listener,
				errorListener);
		
		RequestQueue requestQueue = FansApplication.getInstance().getRequestQueue();
		requestQueue.add(request);
		
		Log.d(TAG, "favCoupon");
	}

	/**
	 * Deletes one coupon by id, with no cancel step, so several deletes can run together.
	 */
	public void deleteCoupon(int memberId, String cardId, String accessToken, String couponId,
			Listener<DeleteCouponResponse> listener, ErrorListener errorListener) {
		HashMap<String, String> urlParams = DeleteCouponRequest.getParams(memberId, cardId, accessToken, couponId);
		DeleteCouponRequest request = new DeleteCouponRequest(
				context.getString(Constants.API),
				urlParams,
				listener,
				errorListener);
		
		RequestQueue requestQueue = FansApplication.getInstance().getRequestQueue();
		requestQueue.add(request);
		
		Log.d(TAG, "deleteCoupon");
	}

	/**
	 * Sends a coupon to a phone number with a message; countryCode is an int here, unlike
	 * resendSms, which works it out from the stored country name.
	 */
	public void sendGift(int memberId, String cardId, String accessToken, String senderName, int countryCode,
			String phone, String couponNumber, String message, Listener<GiftResponse> listener,
			ErrorListener errorListener) {
		HashMap<String, String> urlParams = GiftRequest.getParams(memberId, cardId, accessToken, senderName, countryCode,
				phone, couponNumber, message);
		GiftRequest request = new GiftRequest(
				context.getString(Constants.API),
				urlParams,
				listener,
				errorListener);
		
		RequestQueue requestQueue = FansApplication.getInstance().getRequestQueue();
		requestQueue.add(request);
		
		Log.d(TAG, "sendGift");
	}

	/**
	 * The campaign list needs no member data; only the base API string is passed, and
	 * clearCampaignCache rebuilds the same key from CampaignListRequest.getUrlParams.
	 */
	public void getCampaign(Listener<CampaignListResponse> listener, ErrorListener errorListener) {
		CampaignListRequest request = new CampaignListRequest(context.getString(Constants.API), listener, errorListener);
		
		RequestQueue requestQueue = FansApplication.getInstance().getRequestQueue();
		requestQueue.cancelAll(CampaignListRequest.TAG);
		requestQueue.add(request);
		
		Log.d(TAG, "getCampaign");
	}
	
	/**
	 * News is keyed by member id and access token only, with no card id, and the news cache
	 * methods use the same two values.
	 */
	public void getNews(int memberId, String accessToken, Listener<NewsResponse> listener, ErrorListener errorListener) {
		HashMap<String, String> urlParams = NewsRequest.getParams(memberId, accessToken);
		NewsRequest request = new NewsRequest(context.getString(Constants.API), urlParams, listener, errorListener);
		
		RequestQueue requestQueue = FansApplication.getInstance().getRequestQueue();
		requestQueue.cancelAll(NewsRequest.TAG);
		requestQueue.add(request);
		
		Log.d(TAG, "getNews");
	}
	
	/**
	 * Marks one news item, given by code, as read; because pending calls under NewsReadRequest.TAG
	 * are cancelled, marking a second item quickly drops the first if it has not been sent yet.
	 */
	public void setNewsRead(int memberId, String accessToken, String code, Listener<NewsReadResponse> listener,
			ErrorListener errorListener) {
		HashMap<String, String> urlParams = NewsReadRequest.getParams(memberId, accessToken, code);
		NewsReadRequest request = new NewsReadRequest(context.getString(Constants.API), urlParams, listener,
				errorListener);
		
		RequestQueue requestQueue = FansApplication.getInstance().getRequestQueue();
		requestQueue.cancelAll(NewsReadRequest.TAG);
		requestQueue.add(request);
		
		Log.d(TAG, "setNewsRead");
	}
	
	public void getStore(Listener<StoreResponse> listener, ErrorListener errorListener) {
		StoreRequest request = new StoreRequest(context.getString(Constants.API), listener, errorListener);
		
		// One attempt with the store-specific timeout and no retries, as with the coupon requests.
		request.setRetryPolicy(new DefaultRetryPolicy(Constants.API_TIMEOUT_STORE, 0, 0f));
		
		RequestQueue requestQueue = FansApplication.getInstance().getRequestQueue();
		requestQueue.cancelAll(StoreRequest.TAG);
		requestQueue.add(request);
		
		Log.d(TAG, "getStore");
	}
	
	/**
	 * Turns a relative path into a full URL by putting Constants.API_URL_PREFIX in front; null and
	 * empty input are returned unchanged.
	 */
	public static String getFullUrl(String url) {
		if (url != null && !url.isEmpty()) {
			if (!(url.startsWith("http://") || url.startsWith("https://"))) {
				url = Constants.API_URL_PREFIX + url;
			}
		}
		
		return url;
	}
	
	/**
	 * Expires, without removing, the cached valid and invalid coupon replies for the current
	 * login; punch card entries are left alone.
	 */
	public void invalidateCouponCache() {
		RequestQueue requestQueue = FansApplication.getInstance().getRequestQueue();
        UserUtil userUtil = UserUtil.getInstance(context);
        UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
        int memberId = loginInfo.getMemberId();
        String cardId = loginInfo.getCardId();
        String accessToken = loginInfo.getAccessToken();
        // The key is rebuilt from the same base string and params the fetch used; if the stored
        // member, card or token changed since that fetch, this key differs and the old entry is
        // not touched.
        String tempUrl = MemberCouponRequest.initQueryString(context.getString(Constants.API),
        		MemberCouponRequest.getValidCouponParams(memberId, cardId, accessToken));
        // Volley's invalidate with fullExpire true marks both the soft and hard expiry as passed,
        // so the next request goes to the network while the entry stays in the cache for
        // conditional revalidation.
        requestQueue.getCache().invalidate(tempUrl, true);
        tempUrl = MemberCouponRequest.initQueryString(context.getString(Constants.API),
        		MemberCouponRequest.getInvalidCouponParams(memberId, cardId, accessToken));
        requestQueue.getCache().invalidate(tempUrl, true);
        
        Log.d(TAG, "invalidateCouponCache");
	}
	
	/**
	 * Deletes both coupon list entries by calling the two clear methods, each of which reads the
	 * login info again.
	 */
	public void clearCouponCache() {
		clearValidCouponCache();
		clearInvalidCouponCache();
	}
	
	/**
	 * Unlike invalidateCouponCache, this removes the valid coupon entry outright, so no stale copy
	 * is left to revalidate against.
	 */
	public void clearValidCouponCache() {
		RequestQueue requestQueue = FansApplication.getInstance().getRequestQueue();
        UserUtil userUtil = UserUtil.getInstance(context);
        UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
        int memberId = loginInfo.getMemberId();
        String cardId = loginInfo.getCardId();
        String accessToken = loginInfo.getAccessToken();
        String tempUrl = MemberCouponRequest.initQueryString(context.getString(Constants.API),
        		MemberCouponRequest.getValidCouponParams(memberId, cardId, accessToken));
        // remove does nothing visible if no entry exists under this key.
        requestQueue.getCache().remove(tempUrl);
        
        Log.d(TAG, "clearValidCouponCache");
	}
	
	/**
	 * Same as clearValidCouponCache but for the key built from getInvalidCouponParams.
	 */
	public void clearInvalidCouponCache() {
		RequestQueue requestQueue = FansApplication.getInstance().getRequestQueue();
        UserUtil userUtil = UserUtil.getInstance(context);
        UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
        int memberId = loginInfo.getMemberId();
        String cardId = loginInfo.getCardId();
        String accessToken = loginInfo.getAccessToken();
        String tempUrl = MemberCouponRequest.initQueryString(context.getString(Constants.API),
        		MemberCouponRequest.getInvalidCouponParams(memberId, cardId, accessToken));
        requestQueue.getCache().remove(tempUrl);
        
        Log.d(TAG, "clearInvalidCouponCache");
	}
	
	/**
	 * Takes no login info, because the campaign key depends only on the base API string and
	 * CampaignListRequest.getUrlParams.
	 */
	public void clearCampaignCache() {
		RequestQueue requestQueue = FansApplication.getInstance().getRequestQueue();
        String tempUrl = CampaignListRequest.initQueryString(context.getString(Constants.API),
        		CampaignListRequest.getUrlParams());
        requestQueue.getCache().remove(tempUrl);
        
        Log.d(TAG, "clearCampaignCache");
	}
	
	/**
	 * The caller must pass the same campaignCode given to getPunchard, since it is part of the
	 * key; a different code removes a different entry or none.
	 */
	public void clearPunchardCache(String campaignCode) {
		RequestQueue requestQueue = FansApplication.getInstance().getRequestQueue();
        UserUtil userUtil = UserUtil.getInstance(context);
        UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
        int memberId = loginInfo.getMemberId();
        String cardId = loginInfo.getCardId();
        String accessToken = loginInfo.getAccessToken();
        String tempUrl = MemberCouponRequest.initQueryString(context.getString(Constants.API),
        		MemberCouponRequest.getPunchardParams(memberId, cardId, accessToken, campaignCode));
        requestQueue.getCache().remove(tempUrl);
        
        Log.d(TAG, "clearPunchardCache");
	}
	
	/**
	 * Expires both redeem lists: the logged-in one keyed by member, card and token, and the
	 * anonymous one keyed by fixed params.
	 */
	public void invalidateRedeemCache() {
		RequestQueue requestQueue = FansApplication.getInstance().getRequestQueue();
        UserUtil userUtil = UserUtil.getInstance(context);
        UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
        int memberId = loginInfo.getMemberId();
        String cardId = loginInfo.getCardId();
        String accessToken = loginInfo.getAccessToken();
        String tempUrl = LoginRedeemCouponRequest.initQueryString(context.getString(Constants.API),
        		LoginRedeemCouponRequest.getParams(memberId, cardId, accessToken));
        requestQueue.getCache().invalidate(tempUrl, true);
        // The anonymous key does not depend on login info, so it is rebuilt the same way whoever
        // is signed in.
        tempUrl = AnonRedeemCouponRequest.initQueryString(context.getString(Constants.API),
        		AnonRedeemCouponRequest.getUrlParams());
        requestQueue.getCache().invalidate(tempUrl, true);
        
        Log.d(TAG, "invalidateRedeemCache");
	}
	
	/**
	 * Removes both redeem entries outright, rather than expiring them as invalidateRedeemCache
	 * does.
	 */
	public void clearRedeemCache() {
		RequestQueue requestQueue = FansApplication.getInstance().getRequestQueue();
        UserUtil userUtil = UserUtil.getInstance(context);
        UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
        int memberId = loginInfo.getMemberId();
        String cardId = loginInfo.getCardId();
        String accessToken = loginInfo.getAccessToken();
        String tempUrl = LoginRedeemCouponRequest.initQueryString(context.getString(Constants.API),
        		LoginRedeemCouponRequest.getParams(memberId, cardId, accessToken));
        requestQueue.getCache().remove(tempUrl);
        tempUrl = AnonRedeemCouponRequest.initQueryString(context.getString(Constants.API),
        		AnonRedeemCouponRequest.getUrlParams());
        requestQueue.getCache().remove(tempUrl);
        
        Log.d(TAG, "clearRedeemCache");
	}
	
	/**
	 * Expires the inbox entry built from member id, card id and token, so the next
	 * getMemberMessage call checks the network.
	 */
	public void invalidateInboxCache() {
		RequestQueue requestQueue = FansApplication.getInstance().getRequestQueue();
        UserUtil userUtil = UserUtil.getInstance(context);
        UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
        int memberId = loginInfo.getMemberId();
        String cardId = loginInfo.getCardId();
        String accessToken = loginInfo.getAccessToken();
        String tempUrl = MemberMessageRequest.initQueryString(context.getString(Constants.API),
        		MemberMessageRequest.getParams(memberId, cardId, accessToken));
        requestQueue.getCache().invalidate(tempUrl, true);
        
        Log.d(TAG, "invalidateInboxCache");
	}
	
	/**
	 * Deletes the inbox entry under the same key that invalidateInboxCache expires.
	 */
	public void clearInboxCache() {
		RequestQueue requestQueue = FansApplication.getInstance().getRequestQueue();
        UserUtil userUtil = UserUtil.getInstance(context);
        UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
        int memberId = loginInfo.getMemberId();
        String cardId = loginInfo.getCardId();
        String accessToken = loginInfo.getAccessToken();
        String tempUrl = MemberMessageRequest.initQueryString(context.getString(Constants.API),
        		MemberMessageRequest.getParams(memberId, cardId, accessToken));
        requestQueue.getCache().remove(tempUrl);
        
        Log.d(TAG, "clearInboxCache");
	}
	
	/**
	 * Reads only member id and access token, matching the two params getNews sends; a card id
	 * would not belong in this key.
	 */
	public void invalidateNewsCache() {
		RequestQueue requestQueue = FansApplication.getInstance().getRequestQueue();
		UserUtil userUtil = UserUtil.getInstance(context);
        UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
        int memberId = loginInfo.getMemberId();
        String accessToken = loginInfo.getAccessToken();
        String tempUrl = NewsRequest.initQueryString(context.getString(Constants.API),
        		NewsRequest.getParams(memberId, accessToken));
        requestQueue.getCache().invalidate(tempUrl, true);
        
        Log.d(TAG, "invalidateNewsCache");
	}
	
	/**
	 * Removes the news entry under the same two-value key.
	 */
	public void clearNewsCache() {
		RequestQueue requestQueue = FansApplication.getInstance().getRequestQueue();
		UserUtil userUtil = UserUtil.getInstance(context);
        UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
        int memberId = loginInfo.getMemberId();
        String accessToken = loginInfo.getAccessToken();
        String tempUrl = NewsRequest.initQueryString(context.getString(Constants.API),
        		NewsRequest.getParams(memberId, accessToken));
        requestQueue.getCache().remove(tempUrl);
        
        Log.d(TAG, "clearNewsCache");
	}
	
	/**
	 * The true flag rebuilds the point history key; passing false here would target the wallet
	 * entry instead.
	 */
	public void clearPointCache() {
		RequestQueue requestQueue = FansApplication.getInstance().getRequestQueue();
        UserUtil userUtil = UserUtil.getInstance(context);
        UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
        int memberId = loginInfo.getMemberId();
        String cardId = loginInfo.getCardId();
        String accessToken = loginInfo.getAccessToken();
        String tempUrl = CardHistoryRequest.initQueryString(context.getString(Constants.API),
        		CardHistoryRequest.getParams(memberId, cardId, accessToken, true));
        requestQueue.getCache().remove(tempUrl);
        
        Log.d(TAG, "clearPointCache");
	}
	
	/**
	 * Uses false to match getWalletHistory, so only the wallet history entry is removed and the
	 * point history stays cached.
	 */
	public void clearWalletCache() {
		RequestQueue requestQueue = FansApplication.getInstance().getRequestQueue();
        UserUtil userUtil = UserUtil.getInstance(context);
        UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
        int memberId = loginInfo.getMemberId();
        String cardId = loginInfo.getCardId();
        String accessToken = loginInfo.getAccessToken();
        String tempUrl = CardHistoryRequest.initQueryString(context.getString(Constants.API),
        		CardHistoryRequest.getParams(memberId, cardId, accessToken, false));
        requestQueue.getCache().remove(tempUrl);
        
        Log.d(TAG, "clearWalletCache");
	}

}
