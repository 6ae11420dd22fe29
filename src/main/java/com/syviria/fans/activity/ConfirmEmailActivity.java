/*
 * Shows whether the signed-in member's email is verified and lets the member resend the
 * verification mail, optionally to a corrected address. Each resume or refresh logs in again with
 * the stored credentials to read the verification flags, and a verified account moves on to SMS or
 * login confirmation. A resend first logs in again through sendResetEmailRequest. If the typed
 * address matches the shown one it resends directly; otherwise it fetches the member profile,
 * saves it back with the new address, and then resends. A static per-email time window, shared by
 * every instance of this activity, throttles resends, and expired-session replies lead to a silent
 * relogin or to LoginActivity.
 */
package com.syviria.fans.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.fans.Constants;
import com.syviria.fans.FansApplication;
import com.syviria.fans.R;
import com.syviria.fans.api.ApiHelper;
import com.syviria.fans.api.membership.GetMemberInfoResponse;
import com.syviria.fans.api.membership.LoginResponse;
import com.syviria.fans.api.membership.ResendEmailResponse;
import com.syviria.fans.api.membership.SetMemberInfoResponse;
import com.syviria.fans.util.ErrorUtil;
import com.syviria.fans.util.FormUtil;
import com.syviria.fans.util.LogUtil;
import com.syviria.fans.util.UserUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.LocalDateTime;

/**
 * Implements the ReloadableActivity hooks: initComponents finds the views and wires the listeners,
 * while saveComponentValues and restoreComponentValues carry the form across a recreation and need
 * those views to be found already.
 */
public class ConfirmEmailActivity extends ReloadableActivity {

	private static final String TAG = ConfirmEmailActivity.class.getSimpleName();
	
	/**
	 * Bundle keys read by position: 0 is the shown email, 1 the typed email, 2 whether the resend
	 * form is open, 3 the verified status and 4 the invalid flag; save and restore must use the
	 * same indexes.
	 */
	private static final String[] STATE_KEYS = { "EMAIL", "RESEND_EMAIL", "RESEND_SHOWN", "VERIFIY_STATUS", "INVALID_EMAIL" };
	
	// refresh button
	private View btnRefresh;

	// email
	private TextView txtEmail;

	// status
	private TextView txtStatus;

	// resend email
	private ViewGroup layResend;
	
	// no reply button
	private View btnNoReply;
	/**
	 * The address typed for a resend; its raw text is the key for the resend throttle and decides
	 * whether the account email is changed first.
	 */
	private EditText edtEmail;

	// resend button
	private View btnResend;

	// loading relative layout
	private View rlLoading;
	
	// earliest time the next resend is allowed, per email
	private static HashMap<String, LocalDateTime> resendWindow = new HashMap<String, LocalDateTime>();

	// whether the email field is invalid
	private boolean invalidEmail = false;
	
	/**
	 * Screen id passed to every gaEvent call in this class.
	 */
	@Override
	protected int getGAScreenId() {
		return R.string.ga_screen_confirm_email;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Logging in on every resume refreshes the verification status, for instance after the
		// user returns from opening the mail link.
		sendLoginRequest();
	}
	
	@Override
	public void saveComponentValues(Bundle outState) {
		LogUtil.d(TAG, "saveComponentValues: "+ (outState == null ? "null" : "okay"));
		outState.putString(STATE_KEYS[0], txtEmail.getText().toString());
		outState.putString(STATE_KEYS[1], edtEmail.getText().toString());
		outState.putBoolean(STATE_KEYS[2], layResend.getVisibility() == View.VISIBLE);
		// Verification is not kept as a separate flag; it is derived by comparing the status text
		// with the "yes" string, so the texts set by sendLoginRequest and the restore code must
		// stay in step with this check.
		outState.putBoolean(STATE_KEYS[3], getString(R.string.confirm_status_yes).equals(txtStatus.getText().toString()) ? Boolean.TRUE : Boolean.FALSE);
		outState.putBoolean(STATE_KEYS[4], invalidEmail);
	}

	@Override
	public void initComponents() {
		// remove home button
		getActionBar().setDisplayShowHomeEnabled(false);
		
		setTitle(R.string.title_confirm_email);

		// content
		setContentView(R.layout.activity_confirm_email);

		// email
		txtEmail = (TextView) findViewById(R.id.confirm_email_txt_email);

		// status
		txtStatus = (TextView) findViewById(R.id.confirm_email_txt_status);

		// refresh button
		btnRefresh = findViewById(R.id.confirm_email_img_refresh);
		// Refresh repeats the same login check that onResume runs.
		btnRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				sendLoginRequest();
			}
		});

		// resend step 1
		layResend = (ViewGroup) findViewById(R.id.confirm_email_lay_resend);
		
		btnNoReply = findViewById(R.id.confirm_email_btn_noreply);
		btnNoReply.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The no-reply button swaps itself for the resend form; restoreComponentValues
				// repeats this swap when key 2 was saved as true.
				btnNoReply.setVisibility(View.GONE);
				layResend.setVisibility(View.VISIBLE);
			}
		});

		// resend
		edtEmail = (EditText) findViewById(R.id.confirm_email);

		// resend button
		btnResend = findViewById(R.id.confirm_email_btn_resend);
		btnResend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The throttle is checked before validation, using the raw typed text, so an
				// address still inside its window gets the time-limit dialog even if it would also
				// fail validation.
				if (isResendable(edtEmail.getText().toString())) {
					
					// Hiding the keyboard first keeps any error dialog or loading overlay
					// unobscured.
					FansApplication.hideKeyboard(ConfirmEmailActivity.this);
					
					List<String> errMsgs = validateForm();
					
					// An empty list means both the required check and the format check passed.
					if (errMsgs.size() == 0) {

						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ConfirmEmailActivity.this);
						
						String email = pref.getString("PREF_LOGIN_EMAIL", "");
						
						// The resend starts with a fresh login so that the later calls use a
						// current access token and member data.
						sendResetEmailRequest();
					} else {
						
						FormUtil.errorDialog(ConfirmEmailActivity.this, FormUtil.getErrorMessages(errMsgs), false);
					}
				} else {
					FormUtil.errorDialog(ConfirmEmailActivity.this, getString(R.string.emv_err_resend_timelimit), false);
				}
			}
		});

		// loading bar
		rlLoading = findViewById(R.id.loading_rl);
	}

	@Override
	public void restoreComponentValues(Bundle savedInstanceState) {
		LogUtil.d(TAG, "restoreComponentValues: "+ (savedInstanceState == null ? "null" : "okay"));
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// load email from preference
		String email = pref.getString("PREF_LOGIN_EMAIL", "");
	
		// On a fresh start both views get the stored login email, so sendResetEmailRequest treats
		// the address as unchanged until the user edits the field.
		if (savedInstanceState == null) {
			txtEmail.setText(email);
			edtEmail.setText(email);
		} else {
			// load last session
			txtEmail.setText(savedInstanceState.getString(STATE_KEYS[0]));
			edtEmail.setText(savedInstanceState.getString(STATE_KEYS[1]));
			// Only the open state is restored; when the flag is false the layout's own visibility
			// stays as it is.
			if (savedInstanceState.getBoolean(STATE_KEYS[2])) {
				btnNoReply.setVisibility(View.GONE);
				layResend.setVisibility(View.VISIBLE);
			}
			boolean verified = savedInstanceState.getBoolean(STATE_KEYS[3]);
			// Status text and colour are rebuilt from the saved boolean rather than saved as text.
			txtStatus.setText(verified ? R.string.confirm_status_yes : R.string.confirm_status_no);
			txtStatus.setTextColor(this.getResources().getColor(verified ? R.color.color_green : R.color.color_red));
			// Key 4 restores the red field background that validateForm set before the recreation.
			edtEmail.setBackgroundResource(!savedInstanceState.getBoolean(STATE_KEYS[4]) ? R.drawable.bg_login_edt : R.drawable.bg_login_edt_invalid);
		}
	}
	
	/**
	 * Returns true when no window is recorded for the address, or when the current time is
	 * strictly past the stored limit. For example, with a limit of 12:10:00 a click at exactly
	 * 12:10:00 is still refused, because isAfter is false for equal times.
	 */
	private boolean isResendable(String email) {
		boolean result = true;
		if (resendWindow.containsKey(email)) {
			LocalDateTime timelimit = resendWindow.get(email);
			result = LocalDateTime.now().isAfter(timelimit);
		}
		
		return result;
	}
	
	/**
	 * Stores now plus Constants.API_RESEND_WINDOW_MS, replacing any earlier limit for the same
	 * address; the map is static, so the limit outlives this activity instance.
	 */
	private void setResendWindow(String email) {
		// 10 minutes
		resendWindow.put(email, LocalDateTime.now().plusMillis(Constants.API_RESEND_WINDOW_MS));
	}

	private boolean validateEmail() {
		
		String email = edtEmail.getText().toString();
		// Both checks must pass. validateForm calls validateRequired again to choose between the
		// blank message and the format message.
		boolean emailRequired = FormUtil.validateRequired(email);
		boolean emailValid = FormUtil.validateEmail(email);

		return emailRequired && emailValid;
	}

	/**
	 * Marks the field and invalidEmail, and gives the blank or format message for an email that
	 * fails; an empty list means the email can be sent.
	 */
	private List<String> validateForm() {

		List<String> errMsgs = new ArrayList<String>();

		boolean emailValid = validateEmail();
		
		// Kept in a field so that saveComponentValues can store it under key 4.
		invalidEmail = !emailValid;
		edtEmail.setBackgroundResource(emailValid ? R.drawable.bg_login_edt : R.drawable.bg_login_edt_invalid);
		// If the required check passes, the address is present but malformed, so the format
		// message is chosen; otherwise the blank message is used.
		if (!emailValid)
			errMsgs.add(getString(FormUtil.validateRequired(edtEmail.getText().toString()) ? R.string.err_email_format : R.string.err_email_blank));
		
		return errMsgs;
	}

	/**
	 * Called when sendResetEmailRequest gets code 2088 with keep-session on. It logs in with the
	 * same stored credentials and, on success, saves the session and loops back into
	 * sendResetEmailRequest; on any other reply it clears the user and opens LoginActivity marked
	 * SESSION_EXPIRED.
	 */
	public void sendReloginRequest() {

		rlLoading.setVisibility(View.VISIBLE);

		final UserUtil userUtil = UserUtil.getInstance(this);
		UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
		final String email = loginInfo.getEmail();
		final String password = loginInfo.getPassword();
		final String accessToken = loginInfo.getAccessToken();
		
		new ApiHelper(this).login(email, password, true, true, accessToken, new Response.Listener<LoginResponse>() {
			@Override
			public void onResponse(LoginResponse response) {
				rlLoading.setVisibility(View.GONE);

				UserUtil userUtil = UserUtil.getInstance(getApplicationContext());
				ErrorUtil errorUtil = ErrorUtil.getInstance(getApplicationContext());
				// Error resolution used by the login callbacks: a null response gives the default
				// error; otherwise the result code is mapped, and if that yields null the data's
				// response code is mapped, or the default is used when data is absent. A null
				// error means success.
				ErrorUtil.ApiError error = response == null ? ErrorUtil.ERROR_DEFAULT : errorUtil.getApiError("MemberLogin2", response.getResult());
				
				if (error == null && response.getData() != null)
					error = errorUtil.getApiError("MemberLogin2", response.getData().getResponseCode());
				else if (error == null)
					error = ErrorUtil.ERROR_DEFAULT;

				// Codes 90241 and 90242 are handled like success, so the stored session is
				// refreshed from the response in those cases too.
				if (error == null || R.string.api_code_90241 == error.getStringId() || R.string.api_code_90242 == error.getStringId()) {
					userUtil.updateLoginInfo(email, FormUtil.parseCountryCode(response.getData().getCountryCode()), response.getData().getPhone(), response.getAccessToken(),  response.getData().getMemberToken(), response.getData().getMemberId(), response.getData().getCardNumber(), response.getData().isEmailVerified(), response.getData().isSmsVerified());

					sendResetEmailRequest();
				} else {
					userUtil.clear();
					startActivity(new Intent(ConfirmEmailActivity.this, LoginActivity.class).putExtra("SESSION_EXPIRED", true));
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError vex) {
				rlLoading.setVisibility(View.GONE);

				ErrorUtil errorUtil = ErrorUtil.getInstance(getApplicationContext());
				// The network error is looked up by HTTP status code as a string, or by an empty
				// string when no response arrived.
				String error = errorUtil.getNetworkError(vex.networkResponse == null ? "" : String.valueOf(vex.networkResponse.statusCode));
				FormUtil.networkDialog(ConfirmEmailActivity.this, error, false);
			}
		});
	}

	/**
	 * Entry point of a resend. It refreshes the session by logging in, then branches on whether
	 * the typed address differs from the shown one, and handles expired-session and frozen-account
	 * replies.
	 */
	public void sendResetEmailRequest() {

		rlLoading.setVisibility(View.VISIBLE);

		final UserUtil userUtil = UserUtil.getInstance(this);
		UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
		final String email = loginInfo.getEmail();
		final String password = loginInfo.getPassword();
		final String accessToken = loginInfo.getAccessToken();
		
		new ApiHelper(this).login(email, password, true, true, accessToken, new Response.Listener<LoginResponse>() {
			@Override
			public void onResponse(LoginResponse response) {
				rlLoading.setVisibility(View.GONE);

				UserUtil userUtil = UserUtil.getInstance(getApplicationContext());
				ErrorUtil errorUtil = ErrorUtil.getInstance(getApplicationContext());
				// Same error resolution as the other login callbacks: a null error means the login
				// succeeded.
				ErrorUtil.ApiError error = response == null ? ErrorUtil.ERROR_DEFAULT : errorUtil.getApiError("MemberLogin2", response.getResult());
				
				if (error == null && response.getData() != null)
					error = errorUtil.getApiError("MemberLogin2", response.getData().getResponseCode());
				else if (error == null)
					error = ErrorUtil.ERROR_DEFAULT;

				if (error == null || R.string.api_code_90241 == error.getStringId() || R.string.api_code_90242 == error.getStringId()) {
					// save session
					
					userUtil.updateLoginInfo(email, FormUtil.parseCountryCode(response.getData().getCountryCode()), response.getData().getPhone(), response.getAccessToken(), response.getData().getMemberToken(), response.getData().getMemberId(), response.getData().getCardNumber(), response.getData().isEmailVerified(), response.getData().isSmsVerified());

					if (txtEmail.getText().toString().equalsIgnoreCase(edtEmail.getText().toString())) {
						
						gaEvent(getGAScreenId(), R.string.ga_ecat_main, R.string.ga_eaction_resend_email, null, null);
						resendEmailRequest();
					} else {
						gaEvent(getGAScreenId(), R.string.ga_ecat_main, R.string.ga_eaction_change_email, null, null);
						// The member id and token come from this fresh login response, not from
						// stored state.
						sendGetInfoRequest(response.getData().getMemberId(), response.getAccessToken());
					}
				} else if ("2088".equals(error.getErrorCode())) {
					// Keep-session users are logged in again silently; others are cleared and sent
					// to LoginActivity for a result under ACT_REQ_RELOGIN.
					if (userUtil.getLoginInfo().isKeepSession()) {
						
						sendReloginRequest();
						
					} else {
						userUtil.clear();
						startActivityForResult(new Intent(ConfirmEmailActivity.this, LoginActivity.class).putExtra("SESSION_EXPIRED", true), Constants.ACT_REQ_RELOGIN);
					}
					
				} else if ("90244".equals(error.getErrorCode())) {
					userUtil.clear();
					// A frozen account also clears the stored user, and LoginActivity is told with
					// the ACCOUNT_FROZEN extra.
					startActivityForResult(new Intent(ConfirmEmailActivity.this, LoginActivity.class).putExtra("ACCOUNT_FROZEN", true), Constants.ACT_REQ_RELOGIN);
				} else {
					// The error string is a format that receives the error code.
					FormUtil.errorDialog(ConfirmEmailActivity.this, String.format(getString(error.getStringId()), error.getErrorCode()), false);
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError vex) {
				rlLoading.setVisibility(View.GONE);

				ErrorUtil errorUtil = ErrorUtil.getInstance(getApplicationContext());
				String error = errorUtil.getNetworkError(vex.networkResponse == null ? "" : String.valueOf(vex.networkResponse.statusCode));
				FormUtil.networkDialog(ConfirmEmailActivity.this, error, true);
			}
		});
	}

	/**
	 * Reads the full profile so that sendSetInfoRequest can write every field back unchanged
	 * except the email.
	 */
	public void sendGetInfoRequest(int memberId, String accessToken) {

		LogUtil.d(TAG, String.format("sendGetInfoRequest: %d", memberId));
		
		rlLoading.setVisibility(View.VISIBLE);

		new ApiHelper(this).getMemberInfo(memberId, accessToken, new Response.Listener<GetMemberInfoResponse>() {
			@Override
			public void onResponse(GetMemberInfoResponse response) {
				rlLoading.setVisibility(View.GONE);

				ErrorUtil errorUtil = ErrorUtil.getInstance(getApplicationContext());
				ErrorUtil.ApiError error = response == null ? ErrorUtil.ERROR_DEFAULT : errorUtil.getApiError("GetMemberInfo", response.getResult());
				// Same resolution as the login callbacks, with the service name GetMemberInfo.
				if (error == null && response.getData() != null)
					error = errorUtil.getApiError("GetMemberInfo", response.getData().getResponseCode());
				else if (error == null)
					error = ErrorUtil.ERROR_DEFAULT;

				if (error == null) {
					if (response.getData().getMemberInfo() != null) {

						UserUtil userUtil = UserUtil.getInstance(getApplicationContext());
						UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();

						// The ids passed on come from the stored login info, which the login in
						// sendResetEmailRequest has just updated, rather than from this method's
						// parameters.
						int memberId = loginInfo.getMemberId();
						String cardId = loginInfo.getCardId();
						String accessToken = loginInfo.getAccessToken();

						GetMemberInfoResponse.MemberCardResponseData.MemberInfo info = response.getData().getMemberInfo();

						// The typed address goes into both the register-email and email arguments;
						// the country code string is parsed to an int for the call.
						sendSetInfoRequest(memberId, cardId, accessToken, 
											edtEmail.getText().toString(), 
											edtEmail.getText().toString(), 
											Integer.parseInt(info.getCountryCode()), 
											info.getPhone(), info.getDob(), info.getName(), info.getSex(), 
											info.getOccupation(), info.getArea(), info.getDistrict(), 
											info.isPromotion(), info.isPromotionSms(), info.isPromotionEmail(), info.isPromotionPhone());
					} else {
						// A success reply without member info is reported with the default error.
						FormUtil.errorDialog(ConfirmEmailActivity.this, String.format(getString(ErrorUtil.ERROR_DEFAULT.getStringId()), ErrorUtil.ERROR_DEFAULT.getErrorCode()), true);
					}
				} else {
					FormUtil.errorDialog(ConfirmEmailActivity.this, String.format(getString(error.getStringId()), error.getErrorCode()), false);
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError vex) {
				rlLoading.setVisibility(View.GONE);

				ErrorUtil errorUtil = ErrorUtil.getInstance(getApplicationContext());
				String error = errorUtil.getNetworkError(vex.networkResponse == null ? "" : String.valueOf(vex.networkResponse.statusCode));
				FormUtil.networkDialog(ConfirmEmailActivity.this, error, false);
			}
		});
	}

	/**
	 * Saves the profile with the new address; only after success does the resend go to that
	 * address.
	 */
	public void sendSetInfoRequest(int memberId, String cardId, String accessToken, String registerEmail, String email, int countryCode, String phone, LocalDateTime dob, String name, String sex, String occupation, String area, String district, boolean promotion, boolean promoteSms, boolean promoteEmail, boolean promotePhone) {

		rlLoading.setVisibility(View.VISIBLE);

		new ApiHelper(this).setMemberInfo(memberId, cardId, accessToken, registerEmail, email, countryCode, phone, dob, name, sex, occupation, area, district, promotion, promoteSms, promoteEmail, promotePhone,
				new Response.Listener<SetMemberInfoResponse>() {
			@Override
			public void onResponse(SetMemberInfoResponse response) {
				rlLoading.setVisibility(View.GONE);

				UserUtil userUtil = UserUtil.getInstance(getApplicationContext());
				ErrorUtil errorUtil = ErrorUtil.getInstance(getApplicationContext());
				// Unlike the login callbacks, a null error with no data is left null and treated
				// as success.
				ErrorUtil.ApiError error = response == null ? ErrorUtil.ERROR_DEFAULT : errorUtil.getApiError("SetMemberInfo", response.getResult());
				
				if (error == null && response.getData() != null)
					error = errorUtil.getApiError("SetMemberInfo", response.getData().getResponseCode());

				if (error == null) {
					String newEmail = edtEmail.getText().toString();
					// The shown email and the stored login email are both switched to the new
					// address, so later comparisons and the throttle key use it.
					txtEmail.setText(newEmail);						
					userUtil.updateLoginInfo(newEmail);
					gaEvent(getGAScreenId(), R.string.ga_ecat_server, R.string.ga_eaction_change_email_ok, null, null);
					resendEmailRequest();
				} else {
					FormUtil.errorDialog(ConfirmEmailActivity.this, String.format(getString(error.getStringId()), error.getErrorCode()), false);
					// Code 90225 also logs a GA failure and marks the field red, without setting
					// invalidEmail.
					if (R.string.api_code_90225 == error.getStringId()) {
						gaEvent(getGAScreenId(), R.string.ga_ecat_server, R.string.ga_eaction_change_email_fail, getString(R.string.ga_elabel_register_90225), null);
						edtEmail.setBackgroundResource(R.drawable.bg_login_edt_invalid);
					}
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError vex) {
				rlLoading.setVisibility(View.GONE);

				ErrorUtil errorUtil = ErrorUtil.getInstance(getApplicationContext());
				String error = errorUtil.getNetworkError(vex.networkResponse == null ? "" : String.valueOf(vex.networkResponse.statusCode));
				FormUtil.networkDialog(ConfirmEmailActivity.this, error, false);
			}
		});
	}
	
	/**
	 * Takes no address; the call depends only on what ApiHelper sends for the current session.
	 */
	public void resendEmailRequest() {

		rlLoading.setVisibility(View.VISIBLE);
		
		new ApiHelper(this).resendEmail(new Response.Listener<ResendEmailResponse>() {
			@Override
			public void onResponse(ResendEmailResponse response) {
				rlLoading.setVisibility(View.GONE);

				UserUtil userUtil = UserUtil.getInstance(getApplicationContext());
				ErrorUtil errorUtil = ErrorUtil.getInstance(getApplicationContext());
				ErrorUtil.ApiError error = response == null ? ErrorUtil.ERROR_DEFAULT : errorUtil.getApiError("GenVerifyMessageStr", response.getResult());
				
				if (error == null && response.getData() != null)
					error = errorUtil.getApiError("GenVerifyMessageStr", response.getData().getResponseCode());

				if (error == null) {
					// The window is keyed by the stored login email, which matches the typed
					// address after a successful change, so isResendable finds it on the next
					// click.
					String email = userUtil.getLoginInfo().getEmail();
					setResendWindow(email);
					// After success the resend form collapses back to the no-reply button.
					btnNoReply.setVisibility(View.VISIBLE);
					layResend.setVisibility(View.GONE);
					
					FormUtil.simpleDialog(ConfirmEmailActivity.this, null, getString(R.string.emv_api_code_0), R.string.common_confirm, null);
				} else {
					FormUtil.errorDialog(ConfirmEmailActivity.this, String.format(getString(error.getStringId()), error.getErrorCode()), false);
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError vex) {
				rlLoading.setVisibility(View.GONE);

				ErrorUtil errorUtil = ErrorUtil.getInstance(getApplicationContext());
				String error = errorUtil.getNetworkError(vex.networkResponse == null ? "" : String.valueOf(vex.networkResponse.statusCode));
				FormUtil.networkDialog(ConfirmEmailActivity.this, error, false);
			}
		});
	}

	public void sendLoginRequest() {

		rlLoading.setVisibility(View.VISIBLE);
		
		// Logs the refresh GA event on each call, including the automatic one from onResume.
		gaEvent(getGAScreenId(), R.string.ga_ecat_main, R.string.ga_eaction_refresh_email, null, null);
		
		UserUtil userUtil = UserUtil.getInstance(this);
		UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
		final String email = loginInfo.getEmail();
		String password = loginInfo.getPassword();
		String accessToken = loginInfo.getAccessToken();
		
		// Unlike the resend path, this login passes false as the fourth argument.
		new ApiHelper(this).login(email, password, true, false, accessToken, new Response.Listener<LoginResponse>() {
			@Override
			public void onResponse(LoginResponse response) {

				rlLoading.setVisibility(View.GONE);
				
				LogUtil.d(TAG, "GONE");

				UserUtil userUtil = UserUtil.getInstance(getApplicationContext());
				ErrorUtil errorUtil = ErrorUtil.getInstance(getApplicationContext());
				ErrorUtil.ApiError error = response == null ? ErrorUtil.ERROR_DEFAULT : errorUtil.getApiError("MemberLogin2", response.getResult());
				
				if (error == null && response.getData() != null)
					error = errorUtil.getApiError("MemberLogin2", response.getData().getResponseCode());
				else if (error == null)
					error = ErrorUtil.ERROR_DEFAULT;

				if (error == null || R.string.api_code_90241 == error.getStringId() || R.string.api_code_90242 == error.getStringId()) {
					// The stored session is refreshed before the flags are read, so the SMS and
					// login screens see current data.
					userUtil.updateLoginInfo(email, FormUtil.parseCountryCode(response.getData().getCountryCode()), response.getData().getPhone(), response.getAccessToken(),  response.getData().getMemberToken(), response.getData().getMemberId(), response.getData().getCardNumber(), response.getData().isEmailVerified(), response.getData().isSmsVerified());

					if (!response.getData().isEmailVerified()) {
						// Unverified: only the status changes, and the resend controls stay as
						// they are.
						txtStatus.setText(R.string.confirm_status_no);
						txtStatus.setTextColor(ConfirmEmailActivity.this.getResources().getColor(R.color.color_red));
					} else {
						txtStatus.setText(R.string.confirm_status_yes);
						txtStatus.setTextColor(ConfirmEmailActivity.this.getResources().getColor(R.color.color_green));
						layResend.setVisibility(View.GONE);

						// mobile not verified
						if (!response.getData().isSmsVerified()) {
							// Verified but with no SMS verification: the flow goes on to
							// ConfirmSmsActivity.
							Intent i = new Intent(ConfirmEmailActivity.this, ConfirmSmsActivity.class);
							startActivity(i);
						} else {
							Intent i = new Intent(ConfirmEmailActivity.this, ConfirmLoginActivity.class);
							// Fully verified: ConfirmLoginActivity is opened with NEW_TASK and
							// CLEAR_TOP, clearing activities above it when it is already in the
							// task.
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
						}

						// Either verified branch closes this screen so the user does not return to
						// it.
						finish();
					}
				} else if ("90244".equals(error.getErrorCode())) {
					// A frozen account clears the stored user and opens LoginActivity with
					// ACCOUNT_FROZEN; unlike the resend path, no result is requested.
					userUtil.clear();
					startActivity(new Intent(ConfirmEmailActivity.this, LoginActivity.class).putExtra("ACCOUNT_FROZEN", true));
				} else {
					// Any other code, including a session-expired reply, is only shown as a dialog
					// here.
					FormUtil.errorDialog(ConfirmEmailActivity.this, String.format(getString(error.getStringId()), error.getErrorCode()), false);
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError vex) {
				rlLoading.setVisibility(View.GONE);
				
				LogUtil.d(TAG, "GONE");

				ErrorUtil errorUtil = ErrorUtil.getInstance(getApplicationContext());
				String error = errorUtil.getNetworkError(vex.networkResponse == null ? "" : String.valueOf(vex.networkResponse.statusCode));
				FormUtil.networkDialog(ConfirmEmailActivity.this, error, false);
			}
		});
	}
}
