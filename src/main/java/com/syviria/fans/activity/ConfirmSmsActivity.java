/*
 * Runs the SMS verification screen: the user types a code into four one-character boxes,
 * sendVerifyRequest joins and posts it, and sendLoginRequest then re-reads the account's verified
 * flags to pick the next screen. A resend panel lets the user choose a country code and phone
 * number. Resend runs a chain of calls: sendResetPhoneRequest logs in, sendGetInfoRequest fetches
 * the profile, and sendSetInfoRequest stores the number and then resends the SMS, or the email if
 * the number changed. Each callback hides rlLoading and maps response codes through ErrorUtil;
 * code 2088 can trigger sendReloginRequest, which replays the interrupted action. View state goes
 * to a Bundle through STATE_KEYS and DIGIT_ARRAY, and a static per-email map throttles resends.
 */
package com.syviria.fans.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.fans.Constants;
import com.syviria.fans.FansApplication;
import com.syviria.fans.R;
import com.syviria.fans.api.ApiHelper;
import com.syviria.fans.api.membership.GetMemberInfoResponse;
import com.syviria.fans.api.membership.LoginResponse;
import com.syviria.fans.api.membership.ResendEmailResponse;
import com.syviria.fans.api.membership.ResendSmsResponse;
import com.syviria.fans.api.membership.SetMemberInfoResponse;
import com.syviria.fans.api.membership.VerifySmsRequest;
import com.syviria.fans.api.membership.VerifySmsResponse;
import com.syviria.fans.util.ErrorUtil;
import com.syviria.fans.util.FormUtil;
import com.syviria.fans.util.LogUtil;
import com.syviria.fans.util.UserUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.LocalDateTime;

/**
 * restoreComponentValues, which onCreate calls, writes straight into the view fields, so
 * initComponents must already have bound them by the time super.onCreate returns.
 */
public class ConfirmSmsActivity extends ReloadableActivity {

    private static final String TAG = ConfirmSmsActivity.class.getSimpleName();
    /**
     * These keys are used by position: 0 shown country code, 1 shown phone, 2 picker button text,
     * 3 phone edit text, 4 resend panel visible, 5 verified status, 6 invalid phone flag.
     * saveComponentValues and restoreComponentValues both index this array, so reordering it would
     * restore values into the wrong views.
     */
    private static final String[] STATE_KEYS = {
        "COUNTRY_CODE", "PHONE",
        "RESEND_COUNTRY_CODE", "RESEND_PHONE",
        "RESEND_SHOWN", "SMS_STATUS", "INVALID_PHONE"
    };
    /**
     * These codes are passed to sendReloginRequest, whose switch uses them after a successful
     * re-login to replay the request that hit session expiry.
     */
    private static final int
        ACTION_VERIFY_SMS = 0,
        ACTION_RESET_PHONE = 1,
        ACTION_RESEND_EMAIL = 2,
        ACTION_RESEND_SMS = 3;
    /**
     * The array under this key leaves index 0 blank and keeps the digits at indexes 1 to 4, so an
     * array of length 3 fills only the first two boxes and clears the other two.
     */
    public static final String DIGIT_ARRAY = "DIGIT_ARRAY";
    /**
     * The map is static, so the throttle outlives recreation of this activity but not the process.
     * It maps an email to the earliest moment another resend is allowed.
     */
    private static HashMap<String, LocalDateTime> resendWindow = new HashMap<String, LocalDateTime>();

    private TextView txtCountryCode, txtPhone, txtStatus;
    private TextView btnCountryCode;
    private EditText edtDigit1, edtDigit2, edtDigit3, edtDigit4;
    private Button btnConfirm, btnResend;
    private View rlLoading;
    /**
     * Mirrors the last result of validateForm, so a saved state can bring back the red phone
     * background.
     */
    private boolean invalidPhone = false;
    /**
     * Becomes true once any verify response or network error arrives; from then on onResume
     * re-runs the login check instead of taking the invoke-message path.
     */
    private boolean initDigits = false;

    private View btnRefresh;
    private ViewGroup layDigits;
    private ViewGroup layResend;
    private View btnNoReply;

    /**
     * Index into both Constants.COUNTRY_CODES and Constants.PHONE_LENGTH; 0 is the fallback when
     * the button text matches no code.
     */
    private int selectedCountryCode;

    private EditText edtPhone;
    private NumberPicker npkCountryCode;
    private AlertDialog npkDialog;

    @Override
	protected int getGAScreenId() {
		return R.string.ga_screen_confirm_sms;
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The launching intent's extras go through the same restore path as a saved state, so
		// digits passed in by intent prefill the four boxes.
		if (getIntent().getExtras() != null) {
			LogUtil.d(TAG,"getIntent() != null");
			restoreComponentValues(getIntent().getExtras());
		}
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void saveComponentValues(Bundle outState) {
    	LogUtil.d(TAG,"saveComponentValues: " + ((outState == null)?"null":"okay"));
		// The leading empty string keeps the digits at indexes 1 to 4, matching how
		// restoreComponentValues reads values[1] to values[4].
		String[] values = { "",
	    		edtDigit1.getText().toString(), edtDigit2.getText().toString(),
	    		edtDigit3.getText().toString(), edtDigit4.getText().toString() };
		outState.putStringArray(DIGIT_ARRAY, values);
        outState.putString(STATE_KEYS[0], txtCountryCode.getText().toString());
        outState.putString(STATE_KEYS[1], txtPhone.getText().toString());
        outState.putString(STATE_KEYS[2], btnCountryCode.getText().toString());
        outState.putString(STATE_KEYS[3], edtPhone.getText().toString());
        outState.putBoolean(STATE_KEYS[4], layResend.getVisibility() == View.VISIBLE);
        // The status is stored as a boolean by comparing the shown text with the "yes" string, so
        // any other text, including an unset status, is saved as false.
        outState.putBoolean(STATE_KEYS[5], getString(R.string.confirm_status_yes).equals(txtStatus.getText().toString())?Boolean.TRUE:Boolean.FALSE);
		outState.putBoolean(STATE_KEYS[6], invalidPhone);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.next, menu);
        // btnConfirm is the custom action view of the first menu item, so it exists only after the
        // options menu has been inflated.
        btnConfirm = (Button)menu.getItem(0).getActionView().findViewById(R.id.actionbar_next);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
				gaEvent(getGAScreenId(), R.string.ga_ecat_main,
	        			R.string.ga_eaction_submit_sms,
	        			getString(R.string.ga_elabel_sms_manual), null);
                // Hides the keyboard and submits the four digits for verification.
                submitDigits();
            }
        });
        return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The switch has only a default branch, so every menu item goes to the superclass handler.
		switch(item.getItemId()){
			default:
				return super.onOptionsItemSelected(item);
		}
	}

    @Override
	public void onStart() {
		super.onStart();
	}

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(this);
		String accessToken = sharedPref.getString("PREF_LOGIN_ACCESS_TOKEN", "");
		LogUtil.e(TAG, "onResume: " + initDigits + " validate: " + FormUtil.validateRequired(accessToken));
		// Three routes: after a verify attempt, log in again to refresh the status; when the
		// stored access token passes validateRequired, show any pending invoke message and log in
		// once it is confirmed; otherwise hand off to DrawerActivity and close this screen.
		if (initDigits) {
			sendLoginRequest();
		} else if (FormUtil.validateRequired(accessToken)) {
			Bundle extras = getIntent().getExtras();
			if (extras != null && extras.containsKey("EXTRA_INVOKE")) {
				final String invokeMsg = extras.getString("EXTRA_INVOKE");
				// The extra is removed before the dialog opens, so it shows only once and later
				// resumes skip this branch. With no EXTRA_INVOKE present, this branch sends
				// nothing.
				getIntent().removeExtra("EXTRA_INVOKE");
				FormUtil.simpleDialog(this, null, invokeMsg, R.string.common_confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						sendLoginRequest();
					}
				});
			}
		} else {
    		Intent i = new Intent(this, DrawerActivity.class);
    		// REORDER_TO_FRONT brings an existing DrawerActivity to the front instead of stacking
    		// a new one, and the invoke message travels with it.
    		i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    		Bundle extras = getIntent().getExtras();
			if (extras != null && extras.containsKey("EXTRA_INVOKE")) {
				final String invokeMsg = extras.getString("EXTRA_INVOKE");
				extras.remove("EXTRA_INVOKE");
				i.putExtra("EXTRA_INVOKE", invokeMsg);
			}
			startActivity(i);
    		finish();
    	}
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void initComponents() {
    	getActionBar().setDisplayShowHomeEnabled(false);
    	setTitle(R.string.title_confirm_sms);
    	setContentView(R.layout.activity_confirm_sms);
    	txtCountryCode = (TextView)findViewById(R.id.confirm_sms_txt_country_code);
    	txtPhone = (TextView)findViewById(R.id.confirm_sms_txt_phone);
    	txtStatus = (TextView)findViewById(R.id.confirm_sms_txt_status);
    	btnRefresh = findViewById(R.id.confirm_sms_img_refresh);
    	btnRefresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	sendLoginRequest();
            }
        });
		layDigits = (ViewGroup)findViewById(R.id.confiorm_sms_digits);
    	edtDigit1 = (EditText)findViewById(R.id.confirm_sms_digit1);
    	// Each non-empty digit box passes focus to the next one (1 to 2, 2 to 3, 3 to 4). Because
    	// setText also fires these watchers, restoring all four digits leaves focus on the fourth
    	// box.
    	edtDigit1.addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					edtDigit2.requestFocus();
				}
			}
		});
    	edtDigit2 = (EditText)findViewById(R.id.confirm_sms_digit2);
    	edtDigit2.addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
                    edtDigit3.requestFocus();
				}

			}
		});
    	edtDigit3 = (EditText)findViewById(R.id.confirm_sms_digit3);
    	edtDigit3.addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					edtDigit4.requestFocus();
				}
			}
		});
    	edtDigit4 = (EditText)findViewById(R.id.confirm_sms_digit4);
    	edtDigit4.addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
				}
			}
		});

    	// Runs once before the first draw. It reads the measured height of box 1 and gives all
    	// four boxes that size in both directions, so a measured 120 px makes each box 120 by 120.
    	// The listener then removes itself so the layout params are not reset on every frame.
    	ViewTreeObserver vtoDigit = edtDigit1.getViewTreeObserver();
        vtoDigit.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                int height = edtDigit1.getMeasuredHeight();
                edtDigit1.setLayoutParams(new LinearLayout.LayoutParams(height, height));
                edtDigit2.setLayoutParams(new LinearLayout.LayoutParams(height, height));
                edtDigit3.setLayoutParams(new LinearLayout.LayoutParams(height, height));
                edtDigit4.setLayoutParams(new LinearLayout.LayoutParams(height, height));

                edtDigit1.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });

    	layResend = (ViewGroup)findViewById(R.id.confirm_sms_lay_resend);
    	btnNoReply = findViewById(R.id.confirm_sms_btn_noreply);
    	// The No reply button swaps itself for the resend panel. A successful SMS or email resend
    	// and a restored state switch them back.
    	btnNoReply.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	btnNoReply.setVisibility(View.GONE);
            	layResend.setVisibility(View.VISIBLE);
            }
        });
    	selectedCountryCode = 0;

    	// country code picker init
        int maxValue = Constants.COUNTRY_CODES.length - 1;

        View npkView = getLayoutInflater().inflate(R.layout.dialog_country_code, null);
        npkCountryCode = (NumberPicker) npkView.findViewById(R.id.country_code_npk);
        npkCountryCode.setWrapSelectorWheel(false);
        npkCountryCode.setMinValue(0);
        npkCountryCode.setMaxValue(maxValue);

        // Displayed values replace the raw numbers, so each index shows its country code string.
        npkCountryCode.setDisplayedValues(Constants.COUNTRY_CODES);
        // Blocking descendant focus keeps the picker's inner text field from taking keyboard
        // input, so the code can only be chosen by scrolling.
        npkCountryCode.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		npkDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.registration_district_select)
				.setView(npkView)
	            .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int whichButton) {
	                	   // Confirming stores the index, shows the chosen code and caps the phone
	                	   // length at PHONE_LENGTH for that index. The phone is then cleared
	                	   // because a number typed for the previous code may not fit the new
	                	   // limit.
	                	   selectedCountryCode = npkCountryCode.getValue();
	                	   btnCountryCode.setText(Constants.COUNTRY_CODES[selectedCountryCode]);
						   edtPhone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Constants.PHONE_LENGTH[selectedCountryCode])});
	                       // reset edt phone
	                       edtPhone.setText("");
	                   }
	               })
	               .create();
		btnCountryCode = (TextView)findViewById(R.id.confirm_sms_btn_country_code);
		btnCountryCode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	// The picker is set to the current index before it opens, so it starts on the code
            	// the button shows.
            	npkCountryCode.setValue(selectedCountryCode);
            	npkDialog.show();
            }
        });
        edtPhone = (EditText)findViewById(R.id.confirm_sms_edt_phone);
        btnResend = (Button)findViewById(R.id.confirm_sms_btn_resend);
        btnResend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	// RESEND TIME
            	UserUtil userUtil = UserUtil.getInstance(ConfirmSmsActivity.this);
        		UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
        		String email = loginInfo.getEmail();
            	// The throttle is checked per email first, then the phone is validated. Only then
            	// does the chain start: login, then member info, then set info.
            	if (isResendable(email)) {
            		FansApplication.hideKeyboard(ConfirmSmsActivity.this);
                    List<String> errMsgs = validateForm();
                    if (errMsgs.size() == 0) {
                    	sendResetPhoneRequest();
                    } else {
                    	FormUtil.errorDialog(ConfirmSmsActivity.this, FormUtil.getErrorMessages(errMsgs), false);
                    }
            	} else {
            		// RESEND MSG
            		FormUtil.errorDialog(ConfirmSmsActivity.this, getString(R.string.smv_err_resend_timelimit), false);
            	}
            }
        });

    	rlLoading = findViewById(R.id.loading_rl);
    }

    @Override
    public void restoreComponentValues(Bundle savedInstanceState) {
    	UserUtil userUtil = UserUtil.getInstance(this);
    	UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
		String countryCode = loginInfo.getCountryCode();
		String phone = loginInfo.getPhone();
		LogUtil.d(TAG,"restoreComponentValues: " + countryCode + " " + phone);
		if (savedInstanceState != null && savedInstanceState.containsKey(DIGIT_ARRAY)){
			String[] values = savedInstanceState.getStringArray(DIGIT_ARRAY);
			LogUtil.d(TAG, String.format("array length: %d", values.length));
			if (values != null && !savedInstanceState.containsKey(STATE_KEYS[0])) {
				// Reaching here with the SMS receiver's digit array (not a saved state, which also
				// holds the country code) is logged as an automatic SMS submission, as opposed to the
				// manual one from the action bar button.
				gaEvent(getGAScreenId(), R.string.ga_ecat_main,
			        	R.string.ga_eaction_submit_sms,
			        	getString(R.string.ga_elabel_sms_auto), null);
			}
			// The length checks let a shorter array fill only the boxes it has and clear the rest.
			edtDigit1.setText(values.length>1?values[1]:"");
			edtDigit2.setText(values.length>2?values[2]:"");
			edtDigit3.setText(values.length>3?values[3]:"");
			edtDigit4.setText(values.length>4?values[4]:"");
			txtCountryCode.setText(savedInstanceState.containsKey(STATE_KEYS[0])?
					savedInstanceState.getString(STATE_KEYS[0]):countryCode);
			if (savedInstanceState.containsKey(STATE_KEYS[1])) {
				txtPhone.setText(savedInstanceState.getString(STATE_KEYS[1]));
			} else {
				txtPhone.setText(phone);
			}
			// The picker button gets its own saved text under STATE_KEYS[2], so a code picked in the
			// resend panel and its length filter survive recreation.
			restoreBtnCountryCode(savedInstanceState.containsKey(STATE_KEYS[2])?
					savedInstanceState.getString(STATE_KEYS[2]):countryCode);
			if (savedInstanceState.containsKey(STATE_KEYS[3])) {
				edtPhone.setText(savedInstanceState.getString(STATE_KEYS[3]));
			} else {
				edtPhone.setText(phone);
			}
			if (savedInstanceState.containsKey(STATE_KEYS[4]) &&
					savedInstanceState.getBoolean(STATE_KEYS[4])) {
				btnNoReply.setVisibility(View.GONE);
            	layResend.setVisibility(View.VISIBLE);
			}
			// getBoolean returns false for a missing key, so an intent that carries only digits
			// shows the red "no" status.
			boolean verified = savedInstanceState.getBoolean(STATE_KEYS[5]);
			txtStatus.setText(verified?R.string.confirm_status_yes:R.string.confirm_status_no);
			txtStatus.setTextColor(getResources().getColor(verified?R.color.color_green:R.color.color_red));
            // A missing invalid flag likewise reads as false and gives the normal background.
            edtPhone.setBackgroundResource(savedInstanceState.getBoolean(STATE_KEYS[6])?R.drawable.bg_login_edt_invalid:R.drawable.bg_login_edt);
		} else {
			txtCountryCode.setText(countryCode);
			txtPhone.setText(phone);
			restoreBtnCountryCode(countryCode);
			edtPhone.setText(phone);
		}
    }

	/**
	 * Sets the button text, then searches linearly for a matching code. If the text equals
	 * COUNTRY_CODES[2], index 2 is chosen and the length filter takes PHONE_LENGTH[2]. Text that
	 * matches nothing keeps the button text but uses index 0 and its length.
	 */
	private void restoreBtnCountryCode(String countryCode) {
		btnCountryCode.setText(countryCode);
		selectedCountryCode = 0;
		for (int i = 0; i < Constants.COUNTRY_CODES.length; i++) {
			if (Constants.COUNTRY_CODES[i].equals(countryCode)) {
				selectedCountryCode = i;
				break;
			}
		}
		edtPhone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Constants.PHONE_LENGTH[selectedCountryCode])});
	}

    private void submitDigits() {
    	FansApplication.hideKeyboard(ConfirmSmsActivity.this);
    	sendVerifyRequest();
    }

    /**
     * Returns true when the email has no record, or when now is strictly after the stored time. A
     * 30000 ms window set at t gives false at t+20 s and true at t+31 s.
     */
    private boolean isResendable(String email) {
    	boolean after;
        if(resendWindow.containsKey(email)) {
        	LocalDateTime nextAllowed = resendWindow.get(email);
        	after = LocalDateTime.now().isAfter(nextAllowed);
        } else {
        	after = true;
        }
        return after;
    }

    /**
     * Called only after a successful SMS or email resend. It stores the email read from
     * PREF_LOGIN_EMAIL, while isResendable looks up loginInfo.getEmail(), so the two must give the
     * same string for the throttle to apply.
     */
    private void setResendWindow(String email) {
    	resendWindow.put(email, LocalDateTime.now().plusMillis(
    			Constants.API_RESEND_WINDOW_MS));
    }

    /**
     * A phone is accepted only when it passes both the required check and the format check.
     */
    private boolean validatePhone() {
        String phone = edtPhone.getText().toString();
        boolean phoneRequired = FormUtil.validateRequired(phone);
        boolean phoneValid = FormUtil.validatePhone(phone);
        return phoneRequired && phoneValid;
    }

    /**
     * Besides returning the messages, this paints the phone background and updates invalidPhone.
     * The list is empty when the phone is valid.
     */
    private List<String> validateForm() {
        List<String> errMsgs = new ArrayList<String>();
        boolean phoneValid = validatePhone();
        edtPhone.setBackgroundResource(phoneValid?R.drawable.bg_login_edt:R.drawable.bg_login_edt_invalid);
        invalidPhone = !phoneValid;
        if (!phoneValid) {
            errMsgs.add(getString(R.string.err_phone_blank));
        }
        return errMsgs;
    }

    /**
     * Logs in again with the stored email, password and token. On success it saves the refreshed
     * login data and replays the action code. rlLoading is shown after the call is queued; Volley
     * delivers callbacks later on the main thread, so the spinner is visible before any callback
     * hides it.
     */
    public void sendReloginRequest(final int action) {
		UserUtil userUtil = UserUtil.getInstance(this);
		UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
		final String email = loginInfo.getEmail();
		String password = loginInfo.getPassword();
		String accessToken = loginInfo.getAccessToken();
		ApiHelper apiHelper = new ApiHelper(this);
		apiHelper.login(email, password, true, true, accessToken, new Response.Listener<LoginResponse>() {
            @Override
            public void onResponse(LoginResponse response) {
    			rlLoading.setVisibility(View.GONE);
            	UserUtil userUtil = UserUtil.getInstance(getApplicationContext());
        		ErrorUtil errorUtil = ErrorUtil.getInstance(getApplicationContext());
        		ErrorUtil.ApiError error = null;
        		// unsuccessful
        		if (response == null) {
        			error = ErrorUtil.ERROR_DEFAULT;
        		} else {
        			error = errorUtil.getApiError("MemberLogin2", response.getResult());
        		}
        		// Errors are checked in two steps: the top-level result first, then the response
        		// code inside the data. A response with a clean result but no data becomes
        		// ERROR_DEFAULT.
        		if (error == null && response.getData() != null) {
        			error = errorUtil.getApiError("MemberLogin2", response.getData().getResponseCode());
        		} else if (error == null) {
        			error = ErrorUtil.ERROR_DEFAULT;
        		}
        		// The error strings api_code_90241 and api_code_90242 are accepted like no error,
        		// so the flow goes on to the success branch.
        		if (error == null || R.string.api_code_90241 == error.getStringId() || R.string.api_code_90242 == error.getStringId()	) {
        			// successful
        			String countryCode = FormUtil.parseCountryCode(response.getData().getCountryCode());
            		String phone = response.getData().getPhone();
            		userUtil.updateLoginInfo(email, countryCode, phone,
            				response.getAccessToken(), response.getData().getMemberToken(),
            				response.getData().getMemberId(), response.getData().getCardNumber(), response.getData().isEmailVerified(), response.getData().isSmsVerified());
            		txtCountryCode.setText(countryCode);
                	txtPhone.setText(phone);
        			// next step
        			switch(action) {
        			case ACTION_VERIFY_SMS:
        				sendVerifyRequest();
        				break;
        			case ACTION_RESET_PHONE:
        				sendResetPhoneRequest();
        				break;
        			case ACTION_RESEND_EMAIL:
        				resendEmailRequest();
        				break;
        			case ACTION_RESEND_SMS:
        				resendSmsRequest();
        				break;
        			}
        		} else {
	        		// error: clear session and log in again
	        		userUtil.clear();
	        		// Any other login error clears the stored session and opens LoginActivity
	        		// flagged SESSION_EXPIRED; this activity is not finished.
	        		startActivity(new Intent(ConfirmSmsActivity.this, LoginActivity.class).putExtra("SESSION_EXPIRED", true));
        		}
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError vex) {
            	// Unhandled error
        		ErrorUtil errorUtil = ErrorUtil.getInstance(getApplicationContext());
        		// The HTTP status code is passed as a string, or as an empty string when there is
        		// no network response at all.
        		FormUtil.networkDialog(ConfirmSmsActivity.this, errorUtil.getNetworkError(vex.networkResponse == null? "": String.valueOf(vex.networkResponse.statusCode)), false);
                rlLoading.setVisibility(View.GONE);
            }
        });
        rlLoading.setVisibility(View.VISIBLE);
    }

    /**
     * Joins the four boxes in order, so "1", "2", "", "4" become "124"; the length is not checked
     * here. memberId falls back to 0 when the preference is missing.
     */
    public void sendVerifyRequest() {
    	rlLoading.setVisibility(View.VISIBLE);
    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	int memberId = sharedPref.getInt("PREF_LOGIN_MEMBER_ID", 0);
    	String verifyStr = String.format("%s%s%s%s", edtDigit1.getText().toString(), edtDigit2.getText().toString(),
    			edtDigit3.getText().toString(), edtDigit4.getText().toString());
    	HashMap<String, String> params = VerifySmsRequest.getParams(memberId, verifyStr);
    	VerifySmsRequest request = new VerifySmsRequest(getString(Constants.API), params,
				new Response.Listener<VerifySmsResponse>() {
					@Override
					public void onResponse(VerifySmsResponse response) {
						rlLoading.setVisibility(View.GONE);
						UserUtil userUtil = UserUtil.getInstance(getApplicationContext());
						ErrorUtil errorUtil = ErrorUtil
								.getInstance(getApplicationContext());
						ErrorUtil.ApiError error = null;
						// unsuccessful
						if (response == null) {
							error = ErrorUtil.ERROR_DEFAULT;
						} else {
							error = errorUtil.getApiError("VerifyMemberAccount",
									response.getResult());
						}
						if (error == null && response.getData() != null) {
							error = errorUtil.getApiError("VerifyMemberAccount",
									response.getData().getResponseCode());
						}
						// On success the account is re-read through sendLoginRequest, which
						// decides where to go based on the verified flags.
						if (error == null) {
							// successful
							sendLoginRequest();
						} else if ("2088".equals(error.getErrorCode())) {
							// session expired
	            			if (userUtil.getLoginInfo().isKeepSession()) {
	            				sendReloginRequest(ACTION_VERIFY_SMS);
	            			} else {
	            				userUtil.clear();
	            				startActivityForResult(new Intent(ConfirmSmsActivity.this, LoginActivity.class)
	            						.putExtra("SESSION_EXPIRED", true), Constants.ACT_REQ_RELOGIN);
	            			}
						} else if ("90244".equals(error.getErrorCode())){
                            // acc frozen
                            userUtil.clear();
                            startActivityForResult(new Intent(ConfirmSmsActivity.this, LoginActivity.class)
                                    .putExtra("ACCOUNT_FROZEN", true), Constants.ACT_REQ_RELOGIN);
						} else {
							FormUtil.errorDialog(ConfirmSmsActivity.this, String.format(
									getString(error.getStringId()),
									error.getErrorCode()), false);
						}
						// Set on every response path, including errors, so the next onResume
						// refreshes the status through sendLoginRequest.
						initDigits = true;
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError vex) {
						rlLoading.setVisibility(View.GONE);
						// Unhandled error
						ErrorUtil errorUtil = ErrorUtil
								.getInstance(getApplicationContext());
						FormUtil.networkDialog(ConfirmSmsActivity.this, errorUtil
								.getNetworkError(vex.networkResponse == null ? ""
										: String
												.valueOf(vex.networkResponse.statusCode)),
								false);
						initDigits = true;
					}
				});
    	RequestQueue queue = FansApplication.getInstance().getRequestQueue();
        // Any queued request tagged VerifySmsRequest.TAG is cancelled first, so repeated taps
        // leave only the latest verify pending.
        queue.cancelAll(VerifySmsRequest.TAG);
        queue.add(request);
    }
    
	/**
	 * First step of the phone-change chain: a login refreshes the token and member id before the
	 * member info is fetched. Unlike the resend methods, code 2088 here goes straight to the login
	 * screen without trying a re-login.
	 */
	public void sendResetPhoneRequest() {
		UserUtil userUtil = UserUtil.getInstance(this);
		UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
		final String email = loginInfo.getEmail();
		String password = loginInfo.getPassword();
		String accessToken = loginInfo.getAccessToken();
		ApiHelper apiHelper = new ApiHelper(this);
		apiHelper.login(email, password, true, true, accessToken, new Response.Listener<LoginResponse>() {
            @Override
            public void onResponse(LoginResponse response) {
    			rlLoading.setVisibility(View.GONE);
            	UserUtil userUtil = UserUtil.getInstance(getApplicationContext());
        		ErrorUtil errorUtil = ErrorUtil.getInstance(getApplicationContext());
        		ErrorUtil.ApiError error = null;
        		// unsuccessful
        		if (response == null) {
        			error = ErrorUtil.ERROR_DEFAULT;
        		} else {
        			error = errorUtil.getApiError("MemberLogin2", response.getResult());
        		}
        		if (error == null && response.getData() != null) {
        			error = errorUtil.getApiError("MemberLogin2", response.getData().getResponseCode());
        		} else if (error == null) {
        			error = ErrorUtil.ERROR_DEFAULT;
        		}
        		if (error == null || R.string.api_code_90241 == error.getStringId() || R.string.api_code_90242 == error.getStringId()	) {
        			// successful
        			String countryCode = FormUtil.parseCountryCode(response.getData().getCountryCode());
            		String phone = response.getData().getPhone();
            		userUtil.updateLoginInfo(email, countryCode, phone, response.getAccessToken(),
            				response.getData().getMemberToken(), response.getData().getMemberId(),
            				response.getData().getCardNumber(), response.getData().isEmailVerified(), response.getData().isSmsVerified());
            		txtCountryCode.setText(countryCode);
                	txtPhone.setText(phone);
        			// next step
                	sendGetInfoRequest(response.getData().getMemberId(), response.getAccessToken());
        		} else if ("2088".equals(error.getErrorCode())) {
                    // session expired
                    userUtil.clear();
                    startActivity(new Intent(ConfirmSmsActivity.this, LoginActivity.class)
                            .putExtra("SESSION_EXPIRED", true));
                } else if ("90244".equals(error.getErrorCode())){
                    // acc frozen
                    userUtil.clear();
                    startActivity(new Intent(ConfirmSmsActivity.this, LoginActivity.class)
                            .putExtra("ACCOUNT_FROZEN", true));
                } else {
	        		FormUtil.errorDialog(ConfirmSmsActivity.this, String.format(
							getString(error.getStringId()),
							error.getErrorCode()), false);
        		}
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError vex) {
            	// Unhandled error
                rlLoading.setVisibility(View.GONE);
        		ErrorUtil errorUtil = ErrorUtil.getInstance(getApplicationContext());
        		FormUtil.networkDialog(ConfirmSmsActivity.this, errorUtil.getNetworkError(vex.networkResponse == null? "": String.valueOf(vex.networkResponse.statusCode)), false);
            }
        });
        rlLoading.setVisibility(View.VISIBLE);
	}

    /**
     * Fetches the full profile so that sendSetInfoRequest can send back every existing field
     * unchanged, replacing only the country code and phone taken from the resend panel.
     */
    public void sendGetInfoRequest(final int memberId, final String accessToken) {
		LogUtil.d(TAG,String.format("sendGetInfoRequest: %d", memberId));
		ApiHelper apiHelper = new ApiHelper(this);
		apiHelper.getMemberInfo(memberId, accessToken, new Response.Listener<GetMemberInfoResponse>() {
            @Override
            public void onResponse(GetMemberInfoResponse response) {
            	rlLoading.setVisibility(View.GONE);
            	UserUtil userUtil = UserUtil.getInstance(getApplicationContext());
        		ErrorUtil errorUtil = ErrorUtil.getInstance(getApplicationContext());
        		ErrorUtil.ApiError error = null;
        		// unsuccessful
        		if (response == null) {
        			error = ErrorUtil.ERROR_DEFAULT;
        		} else {
        			error = errorUtil.getApiError("GetMemberInfo", response.getResult());
        		}
        		if (error == null && response.getData() != null) {
        			error = errorUtil.getApiError("GetMemberInfo", response.getData().getResponseCode());
        		} else if (error == null) {
        			error = ErrorUtil.ERROR_DEFAULT;
        		}
        		if (error == null) {
        			// successful
        			if (response.getData().getMemberInfo() != null) {
			        	// These locals hide the memberId and accessToken parameters, so the
			        	// set-info call uses the values just saved to the stored login info.
			        	UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
						String email = loginInfo.getEmail();
						String cardId = loginInfo.getCardId();
						int memberId = loginInfo.getMemberId();
						String accessToken = loginInfo.getAccessToken();
						String newCountryCode = btnCountryCode.getText().toString();
		            	String newPhone = edtPhone.getText().toString();
		            	GetMemberInfoResponse.MemberCardResponseData.MemberInfo info = response.getData().getMemberInfo();
						// The email is passed as both registerEmail and email.
						// FormUtil.getCountryCode turns the button text into the integer the API
						// takes.
						sendSetInfoRequest(memberId, cardId, accessToken,
								email, email,
								FormUtil.getCountryCode(newCountryCode), newPhone,
								info.getDob(), info.getName(), info.getSex(),
								info.getOccupation(), info.getArea(), info.getDistrict(),
								info.isPromotion(),
								info.isPromotionSms(), info.isPromotionEmail(), info.isPromotionPhone());
		        	} else {
		        		// A response with no error but no member info still shows the default
		        		// error dialog.
		        		FormUtil.errorDialog(ConfirmSmsActivity.this, String.format(
        					getString(ErrorUtil.ERROR_DEFAULT.getStringId()),
        					ErrorUtil.ERROR_DEFAULT.getErrorCode()), false);
		        	}
        		} else {
					FormUtil.errorDialog(ConfirmSmsActivity.this, String.format(
							getString(error.getStringId()),
							error.getErrorCode()), false);
        		}
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError vex) {
            	// Unhandled error
            	rlLoading.setVisibility(View.GONE);
        		ErrorUtil errorUtil = ErrorUtil.getInstance(getApplicationContext());
        		FormUtil.networkDialog(ConfirmSmsActivity.this, errorUtil.getNetworkError(vex.networkResponse == null? "": String.valueOf(vex.networkResponse.statusCode)), false);
            }
        });
        rlLoading.setVisibility(View.VISIBLE);
	}

	/**
	 * Saves the profile with the new number. On success it compares the old stored number with the
	 * panel's values to choose between an SMS resend and an email resend. Error 90315 marks the
	 * phone field invalid and shows its own message.
	 */
	public void sendSetInfoRequest(int memberId, String cardId, String accessToken,
			String registerEmail, String email,
			int countryCode, String phone,
			LocalDateTime dob, String name, String sex,
			String occupation, String area, String district,
			boolean promotion,
			boolean promoteSms, boolean promoteEmail, boolean promotePhone) {
		ApiHelper apiHelper = new ApiHelper(this);
		apiHelper.setMemberInfo(memberId, cardId, accessToken,
				registerEmail, email,
				countryCode, phone, dob, name, sex, occupation, area, district, promotion,
				promoteSms, promoteEmail, promotePhone, new Response.Listener<SetMemberInfoResponse>() {
            @Override
            public void onResponse(SetMemberInfoResponse response) {
            	rlLoading.setVisibility(View.GONE);
            	UserUtil userUtil = UserUtil.getInstance(getApplicationContext());
        		ErrorUtil errorUtil = ErrorUtil.getInstance(getApplicationContext());
        		ErrorUtil.ApiError error = null;
        		// unsuccessful
        		if (response == null) {
        			error = ErrorUtil.ERROR_DEFAULT;
        		} else {
        			error = errorUtil.getApiError("SetMemberInfo", response.getResult());
        		}
        		if (error == null && response.getData() != null) {
        			error = errorUtil.getApiError("SetMemberInfo", response.getData().getResponseCode());
        		}
        		// successful: resend sms for the same phone, or email after a phone change
        		if (error == null) {
					// The old country code and phone must be read before updateLoginInfo
					// overwrites them below; otherwise the comparison would always match and the
					// email branch could never run.
					UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
					String countryCode = loginInfo.getCountryCode();
					String phone = loginInfo.getPhone();
					String newCountryCode = btnCountryCode.getText().toString();
					String newPhone = edtPhone.getText().toString();
					txtCountryCode.setText(newCountryCode);
					txtPhone.setText(newPhone);
					userUtil.updateLoginInfo(newCountryCode, newPhone);
					// A change in either the country code or the phone counts as a new number.
					// That logs the change and resends the email; an unchanged number gets an SMS
					// resend instead.
					if (!FormUtil.validateMatch(countryCode, newCountryCode) || 
		            		!FormUtil.validateMatch(phone, newPhone)) {
						// changed to another phone number, update info
						gaEvent(getGAScreenId(),
								R.string.ga_ecat_main,
								R.string.ga_eaction_change_sms,
								null, null);
						gaEvent(getGAScreenId(),
								R.string.ga_ecat_server,
								R.string.ga_eaction_change_phone_ok,
								null, null);
						userUtil.updateLoginInfo(newCountryCode, newPhone);
						resendEmailRequest();
		            } else {
		            	// Resend SMS
		            	gaEvent(getGAScreenId(),
								R.string.ga_ecat_main,
								R.string.ga_eaction_resend_sms,
								null, null);
		            	resendSmsRequest();
		            }
        		} else if (R.string.api_code_90315 == error.getStringId()) {
					gaEvent(getGAScreenId(),
							R.string.ga_ecat_server,
							R.string.ga_eaction_change_phone_fail,
							getString(R.string.ga_elabel_register_90315),
							null);
                    edtPhone.setBackgroundResource(R.drawable.bg_login_edt_invalid);
                    FormUtil.errorDialog(ConfirmSmsActivity.this, String.format(
                            getString(R.string.cpi_api_code_90315),
                            error.getErrorCode()), false);
                } else {
					FormUtil.errorDialog(ConfirmSmsActivity.this, String.format(
							getString(error.getStringId()),
							error.getErrorCode()), false);
        		}
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError vex) {
            	// Unhandled error
            	rlLoading.setVisibility(View.GONE);
        		ErrorUtil errorUtil = ErrorUtil.getInstance(getApplicationContext());
        		FormUtil.networkDialog(ConfirmSmsActivity.this, errorUtil.getNetworkError(vex.networkResponse == null? "": String.valueOf(vex.networkResponse.statusCode)), false);
            }
        });
        rlLoading.setVisibility(View.VISIBLE);
	}

    /**
     * On success this starts the resend throttle, brings back the No reply button and moves to
     * ConfirmEmailActivity, finishing this screen.
     */
    public void resendEmailRequest() {
		ApiHelper apiHelper = new ApiHelper(this);
		apiHelper.resendEmail(new Response.Listener<ResendEmailResponse>() {
			@Override
			public void onResponse(ResendEmailResponse response) {
				rlLoading.setVisibility(View.GONE);
		    	UserUtil userUtil = UserUtil.getInstance(getApplicationContext());
				ErrorUtil errorUtil = ErrorUtil.getInstance(getApplicationContext());
				ErrorUtil.ApiError error = null;
				// unsuccessful
				if (response == null) {
					error = ErrorUtil.ERROR_DEFAULT;
				} else {
					error = errorUtil.getApiError("GenVerifyMessageStr", response.getResult());
				}
				if (error == null && response.getData() != null) {
					error = errorUtil.getApiError("GenVerifyMessageStr", 
							response.getData().getResponseCode());
				}
				// successful
				if (error == null) {
					// RESEND TIME
					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					// The throttle key comes from the PREF_LOGIN_EMAIL preference rather than from
					// UserUtil.
					String email = sharedPref.getString("PREF_LOGIN_EMAIL", "");
		        	setResendWindow(email);
		        	btnNoReply.setVisibility(View.VISIBLE);
        			layResend.setVisibility(View.GONE);
					// goto confirm email page
					Intent i = new Intent(ConfirmSmsActivity.this, ConfirmEmailActivity.class);
		            startActivity(i);
		            finish();
				} else if ("2088".equals(error.getErrorCode())) {
					// session expired
					if (userUtil.getLoginInfo().isKeepSession()) {
        				sendReloginRequest(ACTION_RESEND_EMAIL);
        			} else {
        				userUtil.clear();
        				startActivity(new Intent(ConfirmSmsActivity.this, LoginActivity.class).putExtra("SESSION_EXPIRED", true));
        			}
				} else if ("90244".equals(error.getErrorCode())){
                    // acc frozen
                    userUtil.clear();
                    startActivity(new Intent(ConfirmSmsActivity.this, LoginActivity.class)
                            .putExtra("ACCOUNT_FROZEN", true));
                } else {
					FormUtil.errorDialog(ConfirmSmsActivity.this, String.format(
							getString(error.getStringId()),
							error.getErrorCode()), false);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError vex) {
				// Unhandled error
				ErrorUtil errorUtil = ErrorUtil.getInstance(getApplicationContext());
				FormUtil.networkDialog(ConfirmSmsActivity.this, 
						errorUtil.getNetworkError(vex.networkResponse == null ? "" : String.valueOf(vex.networkResponse.statusCode)), false);
				rlLoading.setVisibility(View.GONE);
			}
		});
        rlLoading.setVisibility(View.VISIBLE);
	}

    /**
     * On success this starts the throttle, collapses the resend panel and shows a confirmation
     * dialog, staying on this screen.
     */
    public void resendSmsRequest() {
		ApiHelper apiHelper = new ApiHelper(this);
		apiHelper.resendSms(new Response.Listener<ResendSmsResponse>() {
			@Override
			public void onResponse(ResendSmsResponse response) {
				rlLoading.setVisibility(View.GONE);
		    	UserUtil userUtil = UserUtil.getInstance(getApplicationContext());
				ErrorUtil errorUtil = ErrorUtil.getInstance(getApplicationContext());
				ErrorUtil.ApiError error = null;
				// unsuccessful
				if (response == null) {
					error = ErrorUtil.ERROR_DEFAULT;
				} else {
					error = errorUtil.getApiError("VerifyMemberMobile", response.getResult());
				}
				if (error == null && response.getData() != null) {
					error = errorUtil.getApiError("VerifyMemberMobile", response.getData().getResponseCode());
				}
				// successful
				if (error == null) {
					// RESEND TIME
					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					String email = sharedPref.getString("PREF_LOGIN_EMAIL", "");
		        	setResendWindow(email);
		        	btnNoReply.setVisibility(View.VISIBLE);
        			layResend.setVisibility(View.GONE);
					// RESEND MSG
					FormUtil.simpleDialog(ConfirmSmsActivity.this, null,
							getString(R.string.smv_api_code_0), R.string.common_confirm, null);
				} else if ("2088".equals(error.getErrorCode())) {
					// session expired
					if (userUtil.getLoginInfo().isKeepSession()) {
        				sendReloginRequest(ACTION_RESEND_SMS);
        			} else {
        				userUtil.clear();
        				startActivity(new Intent(ConfirmSmsActivity.this, LoginActivity.class).putExtra("SESSION_EXPIRED", true));
        			}
				} else if ("90244".equals(error.getErrorCode())){
                    // acc frozen
                    userUtil.clear();
                    startActivity(new Intent(ConfirmSmsActivity.this, LoginActivity.class)
                            .putExtra("ACCOUNT_FROZEN", true));
                } else {
					FormUtil.errorDialog(ConfirmSmsActivity.this, String.format(
							getString(error.getStringId()),
							error.getErrorCode()), false);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError vex) {
				// Unhandled error
				ErrorUtil errorUtil = ErrorUtil.getInstance(getApplicationContext());
				FormUtil.networkDialog(ConfirmSmsActivity.this, 
						errorUtil.getNetworkError(vex.networkResponse == null ? "" : String.valueOf(vex.networkResponse.statusCode)), false);
				rlLoading.setVisibility(View.GONE);
			}
		});
        rlLoading.setVisibility(View.VISIBLE);
	}

    /**
     * Unlike the other request methods, this one shows the spinner before the call. It has no
     * session-expiry branch, so code 2088 falls through to the generic error dialog.
     */
    public void sendLoginRequest() {
    	rlLoading.setVisibility(View.VISIBLE);
		UserUtil userUtil = UserUtil.getInstance(this);
		UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
		final String email = loginInfo.getEmail();
		String password = loginInfo.getPassword();
		String accessToken = loginInfo.getAccessToken();
		ApiHelper apiHelper = new ApiHelper(this);
		apiHelper.login(email, password, true, false, accessToken, new Response.Listener<LoginResponse>() {
            @Override
            public void onResponse(LoginResponse response) {
    			rlLoading.setVisibility(View.GONE);
            	UserUtil userUtil = UserUtil.getInstance(getApplicationContext());
        		ErrorUtil errorUtil = ErrorUtil.getInstance(getApplicationContext());
        		ErrorUtil.ApiError error = null;
        		// unsuccessful
        		if (response == null) {
        			error = ErrorUtil.ERROR_DEFAULT;
        		} else {
        			error = errorUtil.getApiError("MemberLogin2", response.getResult());
        		}
        		if (error == null && response.getData() != null) {
        			error = errorUtil.getApiError("MemberLogin2", response.getData().getResponseCode());
        		} else if (error == null) {
        			error = ErrorUtil.ERROR_DEFAULT;
        		}
        		// Success routes on the two flags: an unverified email goes to
        		// ConfirmEmailActivity, an unverified SMS shows the red "no", and when both are
        		// verified the screen goes to login confirmation.
        		if (error == null || R.string.api_code_90241 == error.getStringId() || R.string.api_code_90242 == error.getStringId()	) {
        			// successful
        			String countryCode = FormUtil.parseCountryCode(response.getData().getCountryCode());
            		String phone = response.getData().getPhone();
            		userUtil.updateLoginInfo(email, countryCode, phone, response.getAccessToken(),
            				response.getData().getMemberToken(), response.getData().getMemberId(),
            				response.getData().getCardNumber(), response.getData().isEmailVerified(), response.getData().isSmsVerified());
            		txtCountryCode.setText(countryCode);
                	txtPhone.setText(phone);
                	// The picker, length filter and phone edit text are reset to the server's
                	// values, so any unsaved edits in the resend panel are lost on each refresh.
                	restoreBtnCountryCode(countryCode);
                	edtPhone.setText(phone);
        			if (!response.getData().isEmailVerified()) {
        				// email not verified
                		Intent i = new Intent(ConfirmSmsActivity.this, ConfirmEmailActivity.class);
    		            startActivity(i);
    		            finish();
        			} else if (!response.getData().isSmsVerified()) {
        				// sms not verified. No action
        				txtStatus.setText(R.string.confirm_status_no);
                    	txtStatus.setTextColor(getResources().getColor(R.color.color_red));
        			} else {
        				// all verified. goto confirm login
        				txtStatus.setText(R.string.confirm_status_yes);
                    	txtStatus.setTextColor(getResources().getColor(R.color.color_green));
                    	layResend.setVisibility(View.GONE);
    	          		Intent i = new Intent(ConfirmSmsActivity.this, ConfirmLoginActivity.class);
    	          		// CLEAR_TOP removes any activities above an existing ConfirmLoginActivity
    	          		// instance, and finish() takes this screen off the stack.
    	          		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	          		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	          		startActivity(i);
    	          		finish();	
        			}
        		} else if ("90244".equals(error.getErrorCode())){
                    // acc frozen
                    userUtil.clear();
                    startActivity(new Intent(ConfirmSmsActivity.this, LoginActivity.class)
                            .putExtra("ACCOUNT_FROZEN", true));
                } else {
					FormUtil.errorDialog(ConfirmSmsActivity.this, String.format(
							getString(error.getStringId()),
							error.getErrorCode()), false);
        		}
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError vex) {
            	// Unhandled error
                rlLoading.setVisibility(View.GONE);
        		ErrorUtil errorUtil = ErrorUtil.getInstance(getApplicationContext());
        		FormUtil.networkDialog(ConfirmSmsActivity.this, errorUtil.getNetworkError(vex.networkResponse == null? "": String.valueOf(vex.networkResponse.statusCode)), false);
            }
        });
	}
}
