/*
 * Runs a sign-in screen. It validates the email and password, stores the SHA-256 of the password
 * and the two keep flags through UserUtil, then posts a login request through ApiHelper. A
 * successful login sends the user to email confirmation, then SMS confirmation, and only when both
 * are verified does it fetch the member card; storing that card sets RESULT_OK and finishes. The
 * keep-email and keep-session toggles write straight to the default SharedPreferences, and form
 * values survive recreation through STATE_KEYS. A WebView overlay, rlCWV, shows a terms page, and
 * its visibility decides which action bar menu is inflated and what Back does.
 */
package com.syviria.fans.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.fans.Constants;
import com.syviria.fans.FansApplication;
import com.syviria.fans.R;
import com.syviria.fans.api.ApiHelper;
import com.syviria.fans.api.MemberCardResponse;
import com.syviria.fans.api.membership.LoginResponse;
import com.syviria.fans.util.ErrorUtil;
import com.syviria.fans.util.FormUtil;
import com.syviria.fans.util.LogUtil;
import com.syviria.fans.util.RequestUtil;
import com.syviria.fans.util.SecretUtil;
import com.syviria.fans.util.UserUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginActivity extends ReloadableActivity {

	private static final String TAG = LoginActivity.class.getSimpleName();

	/**
	 * Intent extra keys read by restoreComponentValues, which checks only that a key is present
	 * and ignores its value; if both are present, SESSION_EXPIRED wins.
	 */
	public static final String ACCOUNT_FROZEN = "ACCOUNT_FROZEN";
	public static final String SESSION_EXPIRED = "SESSION_EXPIRED";
	
	private EditText edtEmail;
	private EditText edtPassword;
	private Button abtnLogin;
	private Button abtnClose;
	private View rlPassword;
	private TextView txtForgetPassword;
	private View rlLoading;
	private ToggleButton swtKeepEmail;
	private ToggleButton swtKeepSession;
	private LinearLayout llLogin;
	private TextView txtRegistration;
	private TextView txtTNC;
	private View rlCWV;
	private WebView webCWV;
	private ProgressBar pgbCWV;
	/**
	 * Set to true each time the terms page load starts, and set back to false by the
	 * WebViewClient's onReceivedError.
	 */
	private boolean webCWVValid;
	
	/**
	 * Bundle keys used by index: 0 is the email, 1 the password text, 2 the password input type, 3
	 * keep-email and 4 keep-session; save and restore must use the same indexes.
	 */
	private static final String[] STATE_KEYS = new String[] { 
			"EMAIL", 
			"PASSWORD", 
			"PASSWORD_SHOWN",
			"KEEP_EMAIL",
			"KEEP_SESSION"
	};
		
	@Override
	protected int getGAScreenId() {
		return R.string.ga_screen_login; 
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FansApplication.getOverflowMenu(this);
	}
	
	@Override
	public void saveComponentValues(Bundle outState) {
		LogUtil.d(TAG, "saveComponentValues: " + (( outState == null ) ? "null" : "okay"));
		outState.putString(STATE_KEYS[0], edtEmail.getText().toString());
		outState.putString(STATE_KEYS[1], edtPassword.getText().toString());
		
		// Saves the raw input type integer, which restoreComponentValues applies back with
		// setInputType.
		outState.putInt(STATE_KEYS[2], edtPassword.getInputType());
		outState.putBoolean(STATE_KEYS[3], swtKeepEmail.isChecked());
		outState.putBoolean(STATE_KEYS[4], swtKeepSession.isChecked());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		LogUtil.d(TAG, "onCreateOptionsMenu");
		// The overlay's visibility picks the menu: GONE inflates the login menu, VISIBLE the close
		// menu, and INVISIBLE matches neither, so no items are added although true is still
		// returned. Each invalidateOptionsMenu call rebuilds the menu through this method.
		if ( rlCWV.getVisibility() == View.GONE )
		{
			setTitle(R.string.title_login);
			getMenuInflater().inflate(R.menu.login, menu);
			
			// Expects the first item of each menu to carry an action view that contains the button
			// with the looked-up id.
			MenuItem item = menu.getItem(0);
			abtnLogin = (Button) item.getActionView().findViewById(R.id.actionbar_login);
			abtnLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					gaEvent(getGAScreenId(), R.string.ga_ecat_nav, R.string.ga_eaction_submit_login, null, null);
					login();
				}
			});
		}
		else if ( rlCWV.getVisibility() == View.VISIBLE )
		{
			setTitle("");
			getMenuInflater().inflate(R.menu.close, menu);
			
			MenuItem item = menu.getItem(0);
			abtnClose = (Button) item.getActionView().findViewById(R.id.actionbar_close);
			abtnClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Hiding the overlay and invalidating the menu swaps the close button back for
					// the login button.
					rlCWV.setVisibility(View.GONE);
					invalidateOptionsMenu();
				}
			});
		}
		return true;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Clears the password whenever the screen stops, so coming back to it means typing the
		// password again.
		edtPassword.setText("");
		FansApplication.getInstance().getRequestQueue();
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes the terms overlay; only when the overlay is not visible does it leave
		// the screen.
		if ( rlCWV.getVisibility() == View.VISIBLE )
		{
			rlCWV.setVisibility(View.GONE);
			invalidateOptionsMenu();
		}
		else
		{
			super.onBackPressed();
		}
	}
	
	@Override
	public void initComponents() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		
		getActionBar().setDisplayShowHomeEnabled(false);
		setContentView(R.layout.activity_login);
		setTitle(R.string.title_login);
		
		edtEmail = (EditText) findViewById(R.id.login_edt_email);
		// Prefills the email only when keep-email is on; restoreComponentValues repeats this when
		// there is no saved state.
		if ( pref.getBoolean("PREF_LOGIN_KEEP_EMAIL", false) )
			edtEmail.setText(pref.getString("PREF_LOGIN_SCREEN_EMAIL", ""));
		edtPassword = (EditText) findViewById(R.id.login_edt_password);
		rlPassword = findViewById(R.id.login_rl_password);
		// Waits for the password field to be measured, then makes the show-password area a square
		// of that height pinned to the right. For a height of 120 px it becomes 120x120. The
		// listener removes itself after the first non-zero height, so this resize happens once.
		rlPassword.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int height = edtPassword.getMeasuredHeight();
				if (height > 0)
				{
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(height, height);
					// The value -1 is RelativeLayout.TRUE, which turns on right alignment to the
					// parent.
					lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
					rlPassword.setLayoutParams(lp);
					rlPassword.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		});
		rlPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				gaEvent(getGAScreenId(), R.string.ga_ecat_main, R.string.ga_eaction_show_password, null, null);
				// If the password is currently shown (HideReturns), it is masked again; in any
				// other case, including a mask or none, it is revealed.
				edtPassword.setTransformationMethod((edtPassword.getTransformationMethod() instanceof HideReturnsTransformationMethod ) ? 
						PasswordTransformationMethod.getInstance() :
						HideReturnsTransformationMethod.getInstance());
				edtPassword.invalidate();
			}
		});
		swtKeepEmail = (ToggleButton) findViewById(R.id.login_swt_keep_email);
		// setChecked runs before the listener is attached, so loading the saved value here neither
		// writes preferences nor sends an event.
		swtKeepEmail.setChecked(pref.getBoolean("PREF_LOGIN_KEEP_EMAIL", false));
		swtKeepEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				gaEvent(getGAScreenId(), R.string.ga_ecat_main, R.string.ga_eaction_keep_email, getString((isChecked ? R.string.ga_elabel_on : R.string.ga_elabel_off)), null);
				
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("PREF_LOGIN_KEEP_EMAIL", isChecked);
				// Turning keep-email off also blanks the stored email at once; turning it on
				// writes only the flag.
				if ( !isChecked )
					editor.putString("PREF_LOGIN_SCREEN_EMAIL", "");
				// commit writes synchronously on the main thread.
				editor.commit();
			}
		});
		
		swtKeepSession = (ToggleButton) findViewById(R.id.login_swt_keep_session);
		swtKeepSession.setChecked(pref.getBoolean("PREF_LOGIN_KEEP_SESSION", false));
		swtKeepSession.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				gaEvent(getGAScreenId(), R.string.ga_ecat_main, R.string.ga_eaction_keep_session, getString((isChecked ? R.string.ga_elabel_on : R.string.ga_elabel_off)), null);
				
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("PREF_LOGIN_KEEP_SESSION", isChecked);
				editor.commit();
			}
		});
		
		llLogin = (LinearLayout) findViewById(R.id.login_ll_login);
		// The whole llLogin area is a second login trigger, doing the same as the action bar
		// button but logged under a different event category.
		llLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gaEvent(getGAScreenId(), R.string.ga_ecat_main, R.string.ga_eaction_submit_login, null, null);
				login();
			}
		});
		
		txtForgetPassword = (TextView) findViewById(R.id.login_txt_forget_password);
		txtForgetPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gaEvent(getGAScreenId(), R.string.ga_ecat_main, R.string.ga_eaction_goto_forget_password, null, null);
				startActivity(new Intent(LoginActivity.this, ForgetPasswordActivity.class));
			}
		});
		
		txtRegistration = (TextView) findViewById(R.id.login_txt_registration);
		txtRegistration.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gaEvent(getGAScreenId(), R.string.ga_ecat_main, R.string.ga_eaction_goto_register, null, null);
				startActivity(new Intent(LoginActivity.this, RegistrationActivity.class));
			}
		});
		
		txtTNC = (TextView) findViewById(R.id.login_txt_tnc);
		txtTNC.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gaEvent(getGAScreenId(), R.string.ga_ecat_main, R.string.ga_eaction_goto_login_tnc, null, null);
				
				// These no-cache headers, the LOAD_NO_CACHE setting in initTnc and the time-based
				// URL together keep the terms page from being served from cache.
				Map<String, String> extraHeaders = new HashMap<String, String>(2);
				extraHeaders.put("Pragma", "no-cache");
				extraHeaders.put("Cache-Control", "no-cache");
				
				webCWVValid = true;
				// Blanks the previous page before the new load, with clearView below API 18 and
				// about:blank from API 18 on.
				if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 )
				{
					webCWV.clearView();
				}
				else
				{
					webCWV.loadUrl("about:blank");
				}
				webCWV.loadUrl(RequestUtil.getUrlWithUnixTime(getString(Constants.API_TNC_LOGIN)), extraHeaders);
				// Shows the overlay, then rebuilds the menu so the close button replaces login.
				rlCWV.setVisibility(View.VISIBLE);
				invalidateOptionsMenu();
				gaScreen(R.string.ga_screen_login_tnc);
			}
		});
		
		rlLoading = findViewById(R.id.loading_rl);
		// initTnc must run here because onCreateOptionsMenu and onBackPressed dereference rlCWV,
		// which is assigned there.
		initTnc();
	}

	@Override
	public void restoreComponentValues(Bundle savedInstanceState) {
		LogUtil.d(TAG, "restoreComponentValues: " + (( savedInstanceState == null ) ? "null" : "okay"));
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// With no saved state the values come from preferences; otherwise they come from the
		// bundle. Restoring toggles from the bundle fires their listeners whenever a value differs
		// from the current one, which writes that value to preferences and sends an event.
		if ( savedInstanceState == null )
		{
			if ( preferences.getBoolean("PREF_LOGIN_KEEP_EMAIL", false) )
				edtEmail.setText(preferences.getString("PREF_LOGIN_SCREEN_EMAIL", ""));
			swtKeepEmail.setChecked(preferences.getBoolean("PREF_LOGIN_KEEP_EMAIL", false));
			swtKeepSession.setChecked(preferences.getBoolean("PREF_LOGIN_KEEP_SESSION", false));
		}
		else
		{
			edtEmail.setText(savedInstanceState.getString(STATE_KEYS[0]));
			edtPassword.setText(savedInstanceState.getString(STATE_KEYS[1]));
			edtPassword.setInputType(savedInstanceState.getInt(STATE_KEYS[2]));
			swtKeepEmail.setChecked(savedInstanceState.getBoolean(STATE_KEYS[3]));
			swtKeepSession.setChecked(savedInstanceState.getBoolean(STATE_KEYS[4]));
		}
		
		// The intent extras are checked on every restore, including after recreation, so the toast
		// can show again.
		Bundle bundle = getIntent().getExtras();
		if ( bundle != null )
		{
			if ( bundle.containsKey(SESSION_EXPIRED) )
				Toast.makeText(this, R.string.err_session_timeout, Toast.LENGTH_SHORT).show();
			else if ( bundle.containsKey(ACCOUNT_FROZEN) )
				Toast.makeText(this, R.string.api_code_90244, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Login
	 */
	private void login()
	{	
		// validateForm runs both validators every time, so each failed check logs its own event.
		List<String> errMsgs = validateForm();
		if ( errMsgs.size() == 0 )
		{
			FansApplication.hideKeyboard(this);
			
			String email = edtEmail.getText().toString();
			String password = edtPassword.getText().toString();
			
			// Records the hashed password and the toggle states before the request is sent, so
			// they are stored whether or not login succeeds.
			UserUtil.getInstance(getApplicationContext()).updateLoginInfo(email, SecretUtil.getSHA256String(password), swtKeepEmail.isChecked(), swtKeepSession.isChecked());
			// Passes the plain password, because sendLoginRequest hashes it itself.
			sendLoginRequest(email, password);
		}
		else
		{
			FormUtil.errorDialog(this, FormUtil.getErrorMessages(errMsgs), false);
		}
	}

	private boolean validateEmail()
	{
		String email = edtEmail.getText().toString();
		// The required and format checks run separately, so one input can fail both and log two
		// events.
		boolean required = FormUtil.validateRequired(email);
		boolean valid = FormUtil.validateEmail(email);
		boolean complete = required && valid;
		
		if (!required)
		{
			gaEvent(getGAScreenId(), R.string.ga_ecat_validate, R.string.ga_eaction_login_fail, getString(R.string.ga_elabel_email_blank), null);
		}
		if ( !valid )
		{
			gaEvent(getGAScreenId(), R.string.ga_ecat_validate, R.string.ga_eaction_login_fail, getString(R.string.ga_elabel_email_format), null);
		}
		
		return complete;
	}
	
	private boolean validatePasswordRequired()
	{
		String password = edtPassword.getText().toString();
		boolean valid = FormUtil.validateRequired(password);
		
		if( !valid )
		{
			gaEvent(getGAScreenId(), R.string.ga_ecat_validate, R.string.ga_eaction_login_fail, getString(R.string.ga_elabel_password_blank), null);
		}
		
		return valid;
	}

	private boolean validatePasswordFormat()
	{
		String password = edtPassword.getText().toString();
		return FormUtil.validatePassword(password);
	}
	
	private List<String> validateForm()
	{
		List<String> errMsgs = new ArrayList<String>();
		boolean email = validateEmail();
		boolean password = validatePasswordRequired();
		// A field's background switches to the invalid drawable when its check fails and back to
		// normal when it passes.
		edtEmail.setBackgroundResource(email ? R.drawable.bg_login_edt:R.drawable.bg_login_edt_invalid);
		edtPassword.setBackgroundResource(password ? R.drawable.bg_login_edt:R.drawable.bg_login_edt_invalid);
		
		if ( !email )
			errMsgs.add(getString(FormUtil.validateRequired(edtEmail.getText().toString()) ? R.string.err_email_format : R.string.err_email_blank));
		if ( !password )
			errMsgs.add(getString(R.string.err_password_blank));
		return errMsgs;
	}
	
	private void initTnc()
	{
		rlCWV = findViewById(R.id.rl_cwv);
		pgbCWV = (ProgressBar) findViewById(R.id.cwv_pgb);
		webCWV = (WebView) findViewById(R.id.cwv_web);
		webCWV.getSettings().setJavaScriptEnabled(true);
		webCWV.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webCWV.setWebViewClient(new WebViewClient() {
		   @Override
		   public boolean shouldOverrideUrlLoading(WebView web, String url) {
		   	return url.toLowerCase().startsWith("pageloaded://");
		   }
		   @Override
		   public void onPageStarted(WebView view, String url, Bitmap favicon) {
		   	// The progress bar is shown at each page start and hidden when that page finishes.
		   	pgbCWV.setVisibility(View.VISIBLE);
		   }
		   @Override
		   public void onPageFinished(WebView view, String url) {
		   	pgbCWV.setVisibility(View.GONE);
		   }
		   @Override
		   public void onReceivedError(WebView view, int errorCode,
	         String description, String failingUrl) {
	         webCWVValid = false;
	         super.onReceivedError(view, errorCode, description, failingUrl);
	      }
		});
	}
	
	/**
	 * Send login request
	 * 
	 * @param email - Email
	 * @param password - Password
	 */
	public void sendLoginRequest(final String email, final String password)
	{
		ApiHelper api = new ApiHelper(this);
		// The password is sent as its SHA-256 string; the loading view is shown only after this
		// call returns.
		api.login(email, SecretUtil.getSHA256String(password), true, false, "", new Response.Listener<LoginResponse>() {
			@Override
			public void onResponse(LoginResponse response) {
				// Both callbacks hide the loading view and rebuild the menu before handling the
				// outcome.
				rlLoading.setVisibility(View.GONE);
				invalidateOptionsMenu();

				ErrorUtil errorUtil = ErrorUtil.getInstance(getApplicationContext());
				// Resolves the error in steps. A null response gives ERROR_DEFAULT; otherwise the
				// result code is mapped under "MemberLogin2". If that gives no error and data
				// exists, the data's response code is mapped; if there is no data, ERROR_DEFAULT
				// is used. A null error at the end means success.
				ErrorUtil.ApiError error = ( response == null ) ?
						ErrorUtil.ERROR_DEFAULT : errorUtil.getApiError("MemberLogin2", response.getResult());
				if ( error == null && response.getData() != null )
					error = errorUtil.getApiError("MemberLogin2", response.getData().getResponseCode());
				else if ( error == null )
					error = ErrorUtil.ERROR_DEFAULT;
				
				// Besides a null error, the api_code_90241 and api_code_90242 string ids are also
				// handled as a signed-in result.
				if ( error == null || R.string.api_code_90241 == error.getStringId() || R.string.api_code_90242 == error.getStringId() )
				{
					// Stores the session details: parsed country code, phone, access token, member
					// token, member id, card number and both verification flags.
					UserUtil.getInstance(getApplicationContext()).updateLoginInfo(email, 
							FormUtil.parseCountryCode(response.getData().getCountryCode()), 
							response.getData().getPhone(), 
							response.getAccessToken(), 
							response.getData().getMemberToken(), 
							response.getData().getMemberId(), 
							response.getData().getCardNumber(), 
							response.getData().isEmailVerified(), 
							response.getData().isSmsVerified());
					
					// Checks in order: an unverified email goes to email confirmation, then an
					// unverified phone goes to SMS confirmation. Only a fully verified member
					// moves on to the card fetch, and this screen stays open in every case.
					if ( !response.getData().isEmailVerified() )
					{
						Intent i = new Intent(LoginActivity.this, ConfirmEmailActivity.class);
						startActivity(i);
					}
					else if ( !response.getData().isSmsVerified() )
					{
						Intent i = new Intent(LoginActivity.this, ConfirmSmsActivity.class);
						startActivity(i);
					}
					else
					{
						gaEvent(getGAScreenId(), R.string.ga_ecat_server, R.string.ga_eaction_login_ok, null, null);
						sendMemberCardRequest(response.getData().getMemberId(), 
								response.getData().getCardNumber(), response.getAccessToken());
					}
				}
				else if ( R.string.api_code_90243 == error.getStringId() )
				{
					// For api_code_90243 the dialog's confirm button opens password recovery with
					// the typed email passed under the "EMAIL" extra.
					gaEvent(getGAScreenId(), R.string.ga_ecat_server, R.string.ga_eaction_login_fail, getString(R.string.ga_elabel_login_90243), null);
					
					FormUtil.simpleDialog(LoginActivity.this, getString(R.string.common_err_title), String.format(getString(error.getStringId()), error.getErrorCode()), 
							R.string.common_confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
							Intent i = new Intent(LoginActivity.this, ForgetPasswordActivity.class);
							i.putExtra("EMAIL", edtEmail.getText().toString());
							startActivity(i);
						}
					});
				}
				else
				{
					// The string resource is formatted with the error code as its argument; the
					// events below are sent only for three specific string ids.
					FormUtil.errorDialog(LoginActivity.this, String.format(getString(error.getStringId()), error.getErrorCode()), false);
					if ( error.getStringId() == R.string.api_code_90194 )
						gaEvent(getGAScreenId(), R.string.ga_ecat_server, R.string.ga_eaction_login_fail, getString(R.string.ga_elabel_login_90194), null);
					else if ( error.getStringId() == R.string.api_code_90196 )
						gaEvent(getGAScreenId(), R.string.ga_ecat_server, R.string.ga_eaction_login_fail, getString(R.string.ga_elabel_login_90196), null);
					else if ( error.getStringId() == R.string.api_code_90244 )
						gaEvent(getGAScreenId(), R.string.ga_ecat_server, R.string.ga_eaction_login_fail, getString(R.string.ga_elabel_login_90244), null);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError vex) {
				rlLoading.setVisibility(View.GONE);
				invalidateOptionsMenu();

				ErrorUtil errorUtil = ErrorUtil.getInstance(getApplicationContext());
				// The network error is looked up by the HTTP status code as a string, or by ""
				// when there is no network response.
				FormUtil.networkDialog(LoginActivity.this, 
						errorUtil.getNetworkError(( vex.networkResponse == null) ? "" : String.valueOf(vex.networkResponse.statusCode)), false);
			}
		});
		
		// Volley posts its callbacks to the main thread, so they run after this line and always
		// hide the view it shows.
		rlLoading.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Send get member card request
	 * 
	 * @param memberId - Member id
	 * @param cardId - Card number
	 * @param accessToken - Access token
	 */
	public void sendMemberCardRequest(int memberId, String cardId, String accessToken)
	{
		// Here the loading view is shown before the request is queued, and unlike login the menu
		// is not rebuilt afterwards.
		rlLoading.setVisibility(View.VISIBLE);
		ApiHelper api = new ApiHelper(this);
		api.getMemberCard(memberId, cardId, accessToken, new Response.Listener<MemberCardResponse>() {
			@Override
			public void onResponse(MemberCardResponse response) {
				rlLoading.setVisibility(View.GONE);

				UserUtil userUtil = UserUtil.getInstance(getApplicationContext());
				ErrorUtil errorUtil = ErrorUtil.getInstance(getApplicationContext());
				// Uses the same error resolution as login, under the "GetMemberCard" key.
				ErrorUtil.ApiError error = ( response == null ) ?
						ErrorUtil.ERROR_DEFAULT : errorUtil.getApiError("GetMemberCard", response.getResult());
				if ( error == null && response.getData() != null )
					error = errorUtil.getApiError("GetMemberCard", response.getData().getResponseCode());
				else if ( error == null )
					error = ErrorUtil.ERROR_DEFAULT;
				
				// Only on success are the card details stored, RESULT_OK set and the screen
				// closed, which returns to whichever activity started it.
				if ( error == null )
				{
					MemberCardResponse.MemberCardResponseData.MemberCard card = response.getData().getMemberCard();
					userUtil.updateCardInfo(
							response.getData().getCardNumber(), 
							card.getMemberName(), 
							card.getQrCode(), 
							card.getPoints(), 
							card.getAmount(),
							card.getPointExpiryDate(), 
							card.getAmountExpiryDate(),
							card.getUpdateDate(), 
							card.isAllowOfflineQrCode()
						);
					setResult(RESULT_OK);
					finish();
				}
				else
				{
					// A card error leaves the user signed in on this screen and shows only the
					// dialog.
					FormUtil.errorDialog(LoginActivity.this, String.format(getString(error.getStringId()), error.getErrorCode()), false);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError vex) {
				rlLoading.setVisibility(View.GONE);
				
				ErrorUtil errorUtil = ErrorUtil.getInstance(getApplicationContext());
				FormUtil.networkDialog(LoginActivity.this, 
						errorUtil.getNetworkError(( vex.networkResponse == null) ? "" : String.valueOf(vex.networkResponse.statusCode)), false);
			}
		});
	}
}
