/*
 * Runs a member sign-up form that collects email, country code and phone, password, name, birth
 * date, sex, language and three promotion toggles. It checks them on the device and then shows a
 * terms page in a WebView before posting the registration. Picker dialogs store the chosen index
 * in fields such as selectedCountryCode and selectedYear, and validation and the request read
 * those indices rather than the field text. The next button runs validateForm and, on success,
 * opens the terms overlay; its agree button stores login info and calls sendRegistrationRequest,
 * which either opens ConfirmEmailActivity or marks fields. Overlay visibility decides which menu
 * onCreateOptionsMenu builds, so each visibility change is followed by invalidateOptionsMenu, and
 * saved state is restored only after initComponents has built the pickers and arrays.
 */
package com.syviria.fans.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.fans.Constants;
import com.syviria.fans.FansApplication;
import com.syviria.fans.R;
import com.syviria.fans.api.membership.RegistrationRequest;
import com.syviria.fans.api.membership.RegistrationResponse;
import com.syviria.fans.util.ErrorUtil;
import com.syviria.fans.util.FormUtil;
import com.syviria.fans.util.LocaleUtil;
import com.syviria.fans.util.LogUtil;
import com.syviria.fans.util.RequestUtil;
import com.syviria.fans.util.SecretUtil;
import com.syviria.fans.util.UserUtil;
import com.syviria.fans.view.SegmentedGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Registration screen whose form fields, picker indices and validity flags are instance state
 * shared by the listeners, the validators and the save and restore hooks.
 */
public class RegistrationActivity extends ReloadableActivity {

	private static final String TAG = RegistrationActivity.class.getSimpleName();

	private EditText edtEmail, edtPhone, edtPassword, edtName, edtYear, edtMonth, edtDay, edtSex;
	private ToggleButton swtSms, swtEmail, swtPhone;
	private SegmentedGroup swtLanguage;
	private RadioButton swtLanguageBtn1, swtLanguageBtn2;
	/**
	 * Only selectedSex starts at NOT_SELECTED (-1). The year, month and day indices start at 0,
	 * which is the unspecified entry of their arrays, and the country index 0 is the first entry
	 * of Constants.COUNTRY_CODES.
	 */
	private int selectedCountryCode, selectedYear, selectedMonth, selectedDay, selectedSex = -1;
	/**
	 * Validity flags for the date fields start true, so a restore that finds no saved value keeps
	 * the normal background.
	 */
	private boolean validYear = true, validMonth = true, validDay = true;
	private Button btnNext, abtnClose, btnTncAgree, btnTncCancel;
	private TextView txtCountryCode, txtPICS;
	private AlertDialog dlgCountryCode, dlgYear, dlgMonth, dlgDay, dlgSex;
	private NumberPicker npkCountryCode, npkYear, npkMonth, npkDay, npkSex;
	/**
	 * Set only when validateDob parses a date, and read by sendRegistrationRequest, so it holds
	 * the date from the last successful validation.
	 */
	private LocalDateTime dob;
	/**
	 * True when the second language button is checked. It drives the locale switch and selects
	 * "zh_BigCN" instead of "us" as the language sent with the registration.
	 */
	private boolean swtLanguageIsChecked = false;
	/**
	 * Overlays for the terms page, the password toggle, the loading cover and the page opened from
	 * txtPICS; their visibility selects the menu.
	 */
	private View rlTnc, rlPassword, rlLoading, rlCWV;
	private ProgressBar pgbTnc, pgbCWV;
	private WebView webTnc, webCWV;

	/**
	 * Flags mirroring the invalid background of each field, so the markings survive
	 * saveComponentValues and restoreComponentValues.
	 */
	private boolean invalidEmail = false, invalidPhone = false,
			invalidPassword = false, invalidName = false,
			invalidSex = false;

	private static final String STATE_KEY_EMAIL = "STATE_KEY_EMAIL";
	private static final String STATE_KEY_COUNTRY_CODE = "STATE_KEY_COUNTRY_CODE";
	private static final String STATE_KEY_PHONE = "STATE_KEY_PHONE";
	private static final String STATE_KEY_PASSWORD = "STATE_KEY_PASSWORD";
	private static final String STATE_KEY_PASSWORD_VISIBLE = "STATE_KEY_PASSWORD_VISIBLE";
	private static final String STATE_KEY_NAME = "STATE_KEY_NAME";
	private static final String STATE_KEY_YEAR = "STATE_KEY_YEAR";
	private static final String STATE_KEY_MONTH = "STATE_KEY_MONTH";
	private static final String STATE_KEY_DAY = "STATE_KEY_DAY";
	private static final String STATE_KEY_SEX = "STATE_KEY_SEX";
	private static final String STATE_KEY_LANGUAGE = "STATE_KEY_LANGUAGE";
	private static final String STATE_KEY_PROMOTION_SMS = "STATE_KEY_PROMOTION_SMS";
	private static final String STATE_KEY_PROMOTION_PHONE = "STATE_KEY_PROMOTION_PHONE";
	private static final String STATE_KEY_PROMOTION_EMAIL = "STATE_KEY_PROMOTION_EMAIL";
	private static final String STATE_KEY_PROMOTION = "STATE_KEY_PROMOTION";
	private static final String STATE_KEY_INVALID_EMAIL = "STATE_KEY_INVALID_EMAIL";
	private static final String STATE_KEY_INVALID_PHONE = "STATE_KEY_INVALID_PHONE";
	private static final String STATE_KEY_INVALID_PASSWORD = "STATE_KEY_INVALID_PASSWORD";
	private static final String STATE_KEY_INVALID_NAME = "STATE_KEY_INVALID_NAME";
	private static final String STATE_KEY_INVALID_SEX = "STATE_KEY_INVALID_SEX";
	private static final String STATE_KEY_INVALID_MONTH = "STATE_KEY_INVALID_MONTH";
	private static final String STATE_KEY_INVALID_DAY = "STATE_KEY_INVALID_DAY";
	private static final String STATE_KEY_INVALID_YEAR = "STATE_KEY_INVALID_YEAR";
	/**
	 * Sex picker index 0 is treated as blank, and NOT_SELECTED means the picker was never
	 * confirmed. Both show as empty text.
	 */
	private static final int SELECTED_BLANK = 0;
	private static final int NOT_SELECTED = -1;

	/**
	 * Each flag is set true before its WebView loads and cleared by onReceivedError, so
	 * onPageFinished can tell whether the load reported an error.
	 */
	private boolean webValid, webCWVValid;

	/**
	 * Values shown in the sex picker; the chosen index, not the text, is what gets sent.
	 */
	private String[] arrSexValue;

	/**
	 * Picker labels where index 0 is the unspecified label and every other index maps to a number.
	 */
	private String[] arrYear, arrMonth, arrDay;

	/**
	 * Screen id passed to every gaEvent call on this screen.
	 */
	@Override
	protected int getGAScreenId() {
		return R.string.ga_screen_registration;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Builds one of three menus. With no overlay it shows the next button; with only the page
	 * overlay it shows a close button; with the terms overlay it inflates nothing and clears the
	 * title, so only the overlay's own buttons act.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (rlTnc.getVisibility() == View.GONE) {
			if (rlCWV.getVisibility() == View.GONE) {
				setTitle(R.string.title_registration);
				getMenuInflater().inflate(R.menu.next, menu);
				// The action item is a custom view, so clicks are wired on its inner button rather
				// than through onOptionsItemSelected.
				btnNext = (Button) menu.getItem(0).getActionView().findViewById(R.id.actionbar_next);
				btnNext.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						gaEvent(getGAScreenId(), R.string.ga_ecat_nav, R.string.ga_eaction_submit_register, null, null);

						// validateForm runs every check before returning, so all bad fields get
						// their invalid background at once, not just the first one found.
						List<String> errMsgs = validateForm();
						if (errMsgs.size() == 0) {
							gaScreen(R.string.ga_screen_registration_tnc);

							// Hide keyboard
							FansApplication.hideKeyboard(RegistrationActivity.this);

							// Sent with the request so the terms page is fetched fresh each time;
							// LOAD_NO_CACHE is also set on the WebView in initTnc.
							Map<String, String> noCacheHeaders = new HashMap<String, String>(2);
							noCacheHeaders.put("Pragma", "no-cache");
							noCacheHeaders.put("Cache-Control", "no-cache");
							// Reset before loading, so an error from an earlier attempt does not
							// keep the agree button disabled for this one.
							webValid = true;
							// Clear the previously shown page before loading
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
								webTnc.clearView();
							} else {
								webTnc.loadUrl("about:blank");
							}
							// The terms URL goes through RequestUtil.getUrlWithUnixTime together
							// with the no-cache headers.
							webTnc.loadUrl(RequestUtil.getUrlWithUnixTime(getString(Constants.API_TNC_REGISTRATION)),
									noCacheHeaders);
							rlTnc.setVisibility(View.VISIBLE);
							// Rebuilding the menu with rlTnc visible removes the next button while
							// the terms are on screen.
							invalidateOptionsMenu();
						} else {
							// All collected messages are shown together in one dialog.
							FormUtil.errorDialog(RegistrationActivity.this, FormUtil.getErrorMessages(errMsgs), false);

						}
					}
				});
			} else if (rlCWV.getVisibility() == View.VISIBLE) {
				// The page opened from txtPICS is on screen, so the menu offers only a close
				// button and no title.
				setTitle("");
				getMenuInflater().inflate(R.menu.close, menu);
		    	MenuItem menuItem = menu.getItem(0);
				abtnClose = (Button) menuItem
						.getActionView().findViewById(R.id.actionbar_close);
				
				abtnClose.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Hiding the overlay and rebuilding the menu brings back the title and the
						// next button.
						rlCWV.setVisibility(View.GONE);
						invalidateOptionsMenu();
					}
				});
				
			}
		} else {
			// The terms overlay is open: no items are inflated, which hides the next button.
			setTitle("");
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back first closes the txtPICS page overlay. Otherwise, including when the terms overlay
		// is open, it falls through to the default behaviour.
		if (rlCWV.getVisibility() == View.VISIBLE) {
			rlCWV.setVisibility(View.GONE);
			invalidateOptionsMenu();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Finds the views and wires their listeners, then builds the date, sex and terms parts. The
	 * pickers and arrays built here must exist before restoreComponentValues indexes into them.
	 */
	@Override
	public void initComponents() {
		getActionBar().setDisplayShowHomeEnabled(false);
		setTitle(R.string.title_registration);

		setContentView(R.layout.activity_registration);

		// email
		edtEmail = (EditText) findViewById(R.id.registration_edt_email);

		// Dialog country code
		selectedCountryCode = 0;
		// The country picker spans indices 0 to length - 1 of COUNTRY_CODES, and the same index
		// also selects the entry in PHONE_LENGTH.
		final int maxValue = Constants.COUNTRY_CODES.length - 1;
		View npkView = getLayoutInflater().inflate(R.layout.dialog_country_code, null);
		npkCountryCode = (NumberPicker) npkView.findViewById(R.id.country_code_npk);
		// Wrapping is off, so scrolling stops at the first and last entries.
		npkCountryCode.setWrapSelectorWheel(false);
		npkCountryCode.setMinValue(0);
		npkCountryCode.setMaxValue(maxValue);
		npkCountryCode.setDisplayedValues(Constants.COUNTRY_CODES);
		// Keeps the picker's inner text field from taking focus, so the keyboard does not open and
		// values cannot be typed.
		npkCountryCode.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		dlgCountryCode = new AlertDialog.Builder(this).setTitle(R.string.registration_district_select)
				.setView(npkView).setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Confirm stores the index, shows the code and swaps the phone length
						// limit. The phone text is cleared because a number typed for the old code
						// may not fit the new limit.
						selectedCountryCode = npkCountryCode.getValue();
						txtCountryCode.setText(Constants.COUNTRY_CODES[selectedCountryCode]);
						// reset, max length
						edtPhone.setFilters(new InputFilter[] {new InputFilter.LengthFilter(Constants.PHONE_LENGTH[selectedCountryCode])});
						edtPhone.setText("");
					}
				}).create();
		txtCountryCode = (TextView) findViewById(R.id.registration_txt_country_code);
		txtCountryCode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The picker is set to the stored index each time, so turning the wheel and then
				// dismissing leaves no trace on the next opening.
				npkCountryCode.setValue(selectedCountryCode);
				dlgCountryCode.show();
			}
		});

		// phone
		edtPhone = (EditText) findViewById(R.id.registration_edt_phone);

		// password
		edtPassword = (EditText) findViewById(R.id.registration_edt_password);

		// name
		edtName = (EditText) findViewById(R.id.registration_edt_name);

		// language
		swtLanguage = (SegmentedGroup) findViewById(R.id.registration_swt_language0);
		swtLanguageBtn1 = (RadioButton) findViewById(R.id.registration_swt_language1);
		swtLanguageBtn2 = (RadioButton) findViewById(R.id.registration_swt_language2);
		swtLanguage.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				// The language listener also fires when restoreComponentValues checks a button
				// from code.
				LocaleUtil localeUtil = LocaleUtil.getInstance(getApplicationContext());

				if (checkedId == swtLanguageBtn2.getId()) {
					// To LOCALE_ZH
					swtLanguageIsChecked = true;
				} else if (checkedId == swtLanguageBtn1.getId()) {
					// To LOCALE_EN
					swtLanguageIsChecked = false;
				}

				// A switch is needed only when the current locale is EN and the second button is
				// chosen, or when it is TC and the first is chosen. Any other combination,
				// including a locale that is neither, leaves things as they are, so checking the
				// button that matches the locale does not loop.
				boolean diffLocale = (LocaleUtil.getCurrentLocale() == LocaleUtil.LOCALE.LOCALE_EN && swtLanguageIsChecked)
						|| (LocaleUtil.getCurrentLocale() == LocaleUtil.LOCALE.LOCALE_TC && !swtLanguageIsChecked);

				if (diffLocale) {
					// Applies the new locale, refreshes the configuration, resets the main screen
					// and recreates this activity. Recreation goes through saveComponentValues, so
					// the typed values are kept.
					localeUtil.updateLocale(swtLanguageIsChecked ? LocaleUtil.LOCALE_ZH : LocaleUtil.LOCALE_EN);
					onConfigurationChanged(getResources().getConfiguration());
					FansApplication.getInstance().resetMainAC();
					recreate();
				}
			}
		});

		// sms/email/phone
		swtSms = (ToggleButton) findViewById(R.id.registration_swt_sms);
		swtEmail = (ToggleButton) findViewById(R.id.registration_swt_email);
		swtPhone = (ToggleButton) findViewById(R.id.registration_swt_phone);

		// year
		edtYear = (EditText) findViewById(R.id.registration_edt_year);
		edtMonth = (EditText) findViewById(R.id.registration_edt_month);
		edtDay = (EditText) findViewById(R.id.registration_edt_day);

		edtYear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no year chosen, the wheel opens at index arrYear.length - 50. Since the
				// last index (length - 1) is the current year, that index is the year 49 years
				// before the current one.
				npkYear.setValue(selectedYear == 0 ? arrYear.length - 50 : selectedYear);
				dlgYear.show();
			}
		});
		edtMonth.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Index 0 is the unspecified entry, which is also the starting value.
				npkMonth.setValue(selectedMonth);
				dlgMonth.show();
			}
		});
		edtDay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Like the month, the day wheel opens at the stored index, 0 meaning unspecified.
				npkDay.setValue(selectedDay);
				dlgDay.show();
			}
		});

		// sex
		edtSex = (EditText) findViewById(R.id.registration_edt_sex);
		edtSex.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// NOT_SELECTED (-1) is below the picker's minimum of 0, so it is mapped to the
				// blank index before being set.
				npkSex.setValue(selectedSex == NOT_SELECTED ? SELECTED_BLANK : selectedSex);
				dlgSex.show();
			}
		});

		// Password show/hide
		rlPassword = findViewById(R.id.registration_rl_password);
		rlPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switches between the masked and plain views of the password by checking which
				// transformation is active.
				edtPassword.setTransformationMethod(edtPassword.getTransformationMethod() instanceof HideReturnsTransformationMethod ? PasswordTransformationMethod
						.getInstance() : HideReturnsTransformationMethod.getInstance());
				edtPassword.invalidate();
			}
		});
		ViewTreeObserver observer = rlPassword.getViewTreeObserver();
		observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// Size the toggle once; the listener is removed since onPreDraw fires several times.
				int h = txtCountryCode.getMeasuredHeight();
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(h, h);
				param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				rlPassword.setLayoutParams(param);
				rlPassword.getViewTreeObserver().removeOnPreDrawListener(this);
				return true;
			}
		});

		swtSms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			}
		});
		swtEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			}
		});
		swtPhone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			}
		});

		// PICS
		txtPICS = (TextView) findViewById(R.id.registration_txt_pics);
		txtPICS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logged before the page loads, then the screen view is logged after the overlay
				// opens.
				gaEvent(getGAScreenId(), R.string.ga_ecat_main, R.string.ga_eaction_goto_pic, null, null);

				Map<String, String> noCacheHeaders = new HashMap<String, String>(2);
				noCacheHeaders.put("Pragma", "no-cache");
				noCacheHeaders.put("Cache-Control", "no-cache");

				// Reset before loading so an error from an earlier load is forgotten, mirroring
				// webValid for the terms page.
				webCWVValid = true;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
					webCWV.clearView();
				} else {
					webCWV.loadUrl("about:blank");
				}
				// Unlike the terms URL, this URL is loaded as is, with only the no-cache headers
				// added.
				webCWV.loadUrl(getString(Constants.API_PICS_REGISTRATION), noCacheHeaders);

				// The overlay must be visible before invalidateOptionsMenu, because
				// onCreateOptionsMenu reads its visibility to choose the close menu.
				rlCWV.setVisibility(View.VISIBLE);
				invalidateOptionsMenu();

				gaScreen(R.string.ga_screen_registration_pic);
			}
		});

		rlLoading = findViewById(R.id.loading_rl);

		// The date and sex pickers are built here, so the year, month and day listeners above can
		// use them when clicked.
		initDatePickers();

		initSexPicker();

		// tnc
		initTnc();
	}

	/**
	 * Writes the field texts and the picker indices (not the shown text) to outState, so
	 * restoreComponentValues can rebuild the labels from the arrays.
	 */
	@Override
	public void saveComponentValues(Bundle outState) {

		LogUtil.d(TAG, "saveComponentValues: " + (outState == null ? "null" : "okay"));
		outState.putString(STATE_KEY_EMAIL, edtEmail.getText().toString());

		outState.putInt(STATE_KEY_COUNTRY_CODE, selectedCountryCode);
		outState.putString(STATE_KEY_PHONE, edtPhone.getText().toString());
		outState.putString(STATE_KEY_PASSWORD, edtPassword.getText().toString());
		outState.putInt(STATE_KEY_PASSWORD_VISIBLE, edtPassword.getInputType());
		outState.putString(STATE_KEY_NAME, edtName.getText().toString());

		outState.putInt(STATE_KEY_YEAR, selectedYear);
		outState.putInt(STATE_KEY_MONTH, selectedMonth);
		outState.putInt(STATE_KEY_DAY, selectedDay);
		outState.putInt(STATE_KEY_SEX, selectedSex);

		outState.putBoolean(STATE_KEY_LANGUAGE, swtLanguageIsChecked);

		outState.putBoolean(STATE_KEY_PROMOTION_SMS, swtSms.isChecked());
		outState.putBoolean(STATE_KEY_PROMOTION_EMAIL, swtEmail.isChecked());
		outState.putBoolean(STATE_KEY_PROMOTION_PHONE, swtPhone.isChecked());
		outState.putBoolean(STATE_KEY_INVALID_EMAIL, invalidEmail);
		outState.putBoolean(STATE_KEY_INVALID_PHONE, invalidPhone);
		outState.putBoolean(STATE_KEY_INVALID_PASSWORD, invalidPassword);
		outState.putBoolean(STATE_KEY_INVALID_NAME, invalidName);
		outState.putBoolean(STATE_KEY_INVALID_SEX, invalidSex);
		// These three keys hold the valid flags for year, month and day, and
		// restoreComponentValues reads them back as valid flags, so true means valid here.
		outState.putBoolean(STATE_KEY_INVALID_YEAR, validYear);
		outState.putBoolean(STATE_KEY_INVALID_MONTH, validMonth);
		outState.putBoolean(STATE_KEY_INVALID_DAY, validDay);
	}

	/**
	 * With saved state, fields, indices, toggles and invalid backgrounds are all rebuilt. Without
	 * it, only the country default and the language buttons are set from the current locale.
	 */
	@Override
	public void restoreComponentValues(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			edtEmail.setText(savedInstanceState.getString(STATE_KEY_EMAIL));
			selectedCountryCode = savedInstanceState.getInt(STATE_KEY_COUNTRY_CODE);
			// The saved index selects both the shown code and the phone length limit, just as the
			// country dialog's confirm does.
			txtCountryCode.setText(Constants.COUNTRY_CODES[selectedCountryCode]);
			// The filter is set before the text, so the restored number is held to the same length
			// limit.
			edtPhone.setFilters(new InputFilter[] {new InputFilter.LengthFilter(Constants.PHONE_LENGTH[selectedCountryCode])});
			edtPhone.setText(savedInstanceState.getString(STATE_KEY_PHONE));
			edtPassword.setText(savedInstanceState.getString(STATE_KEY_PASSWORD));
			edtPassword.setInputType(savedInstanceState.getInt(STATE_KEY_PASSWORD_VISIBLE));

			edtName.setText(savedInstanceState.getString(STATE_KEY_NAME));

			selectedYear = savedInstanceState.getInt(STATE_KEY_YEAR);
			// Index 0 shows as empty text, not as the unspecified label; the same holds for month
			// and day.
			edtYear.setText(selectedYear == 0 ? "" : arrYear[selectedYear]);
			selectedMonth = savedInstanceState.getInt(STATE_KEY_MONTH);
			edtMonth.setText(selectedMonth == 0 ? "" : arrMonth[selectedMonth]);
			selectedDay = savedInstanceState.getInt(STATE_KEY_DAY);
			edtDay.setText(selectedDay == 0 ? "" : arrDay[selectedDay]);
			selectedSex = savedInstanceState.getInt(STATE_KEY_SEX);
			// Both NOT_SELECTED and SELECTED_BLANK show as empty text; any other index reads the
			// picker's shown values.
			edtSex.setText(selectedSex == NOT_SELECTED ? "" : selectedSex == SELECTED_BLANK ? "" : npkSex.getDisplayedValues()[selectedSex]);

			swtLanguageIsChecked = savedInstanceState.getBoolean(STATE_KEY_LANGUAGE);
			// Checking the buttons fires the language listener, which only recreates when the
			// choice differs from the current locale.
			if (swtLanguageIsChecked) {
				swtLanguageBtn1.setChecked(false);
				swtLanguageBtn2.setChecked(true);
			} else {
				swtLanguageBtn1.setChecked(true);
				swtLanguageBtn2.setChecked(false);
			}

			swtSms.setChecked(savedInstanceState.getBoolean(STATE_KEY_PROMOTION_SMS));
			swtEmail.setChecked(savedInstanceState.getBoolean(STATE_KEY_PROMOTION_EMAIL));
			swtPhone.setChecked(savedInstanceState.getBoolean(STATE_KEY_PROMOTION_PHONE));

			// restore invalid
			invalidEmail = savedInstanceState.getBoolean(STATE_KEY_INVALID_EMAIL);
			invalidPhone = savedInstanceState.getBoolean(STATE_KEY_INVALID_PHONE);
			invalidPassword = savedInstanceState.getBoolean(STATE_KEY_INVALID_PASSWORD);
			invalidName = savedInstanceState.getBoolean(STATE_KEY_INVALID_NAME);
			invalidSex = savedInstanceState.getBoolean(STATE_KEY_INVALID_SEX);
			edtEmail.setBackgroundResource(invalidEmail ? R.drawable.bg_registration_edt_invalid
					: R.drawable.bg_registration_edt);
			edtPhone.setBackgroundResource(invalidPhone ? R.drawable.bg_registration_edt_invalid
					: R.drawable.bg_registration_edt);
			edtPassword.setBackgroundResource(invalidPassword ? R.drawable.bg_registration_edt_invalid
					: R.drawable.bg_registration_edt);
			edtName.setBackgroundResource(invalidName ? R.drawable.bg_registration_edt_invalid
					: R.drawable.bg_registration_edt);
			// The current value is the default, so a missing key leaves the flag true and the
			// background normal.
			validYear = savedInstanceState.getBoolean(STATE_KEY_INVALID_YEAR, validYear);
			edtYear.setBackgroundResource(validYear ? R.drawable.bg_registration_edt
					: R.drawable.bg_registration_edt_invalid);
			validMonth = savedInstanceState.getBoolean(STATE_KEY_INVALID_MONTH, validMonth);
			edtMonth.setBackgroundResource(validMonth ? R.drawable.bg_registration_edt
					: R.drawable.bg_registration_edt_invalid);
			validDay = savedInstanceState.getBoolean(STATE_KEY_INVALID_DAY, validDay);
			edtDay.setBackgroundResource(validDay ? R.drawable.bg_registration_edt
					: R.drawable.bg_registration_edt_invalid);
		} else {
			selectedCountryCode = 0;
			txtCountryCode.setText(String.valueOf(Constants.COUNTRY_CODES[selectedCountryCode]));
			edtPhone.setFilters(new InputFilter[] {new InputFilter.LengthFilter(Constants.PHONE_LENGTH[selectedCountryCode])});
			// Apply setting
			swtLanguageIsChecked = (LocaleUtil.getCurrentLocale() != LocaleUtil.LOCALE.LOCALE_EN);
			if (swtLanguageIsChecked) {
				swtLanguageBtn1.setChecked(false);
				swtLanguageBtn2.setChecked(true);
			} else {
				swtLanguageBtn1.setChecked(true);
				swtLanguageBtn2.setChecked(false);
			}
		}
	}

	private void initDatePickers() {
		// Entry 0 is the unspecified label. Each index i ≥ 1 holds the year API_YEAR_START + i -
		// 1, rising to the current year at the last index.
		final int currentYear = LocalDateTime.now().getYear();
		List<String> years = new ArrayList<String>();
		years.add(getString(R.string.common_unspecified));
		for (int i = Constants.API_YEAR_START; i <= currentYear; i++)
			years.add(String.valueOf(i));
		arrYear = years.toArray(new String[years.size()]);

		View npkView = getLayoutInflater().inflate(R.layout.dialog_number, null);
		npkYear = (NumberPicker) npkView.findViewById(R.id.npk);
		npkYear.setWrapSelectorWheel(false);
		npkYear.setMinValue(0);
		npkYear.setMaxValue(arrYear.length - 1);
		npkYear.setDisplayedValues(arrYear);
		npkYear.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		// Only a confirm button is added, so leaving the dialog any other way keeps the previous
		// selection.
		dlgYear = new AlertDialog.Builder(this).setTitle(R.string.registration_year).setView(npkView)
				.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						selectedYear = npkYear.getValue();
						edtYear.setText(selectedYear == 0 ? "" : arrYear[selectedYear]);
					}
				}).create();

		// Thirteen entries, so each index 1 to 12 equals its month number.
		arrMonth = new String[13];
		arrMonth[0] = getString(R.string.common_unspecified);
		for (int i = 1; i < arrMonth.length; i++) {
			arrMonth[i] = String.valueOf(i);
		}
		npkView = getLayoutInflater().inflate(R.layout.dialog_number, null);
		npkMonth = (NumberPicker) npkView.findViewById(R.id.npk);
		npkMonth.setWrapSelectorWheel(false);
		npkMonth.setMinValue(0);
		npkMonth.setMaxValue(arrMonth.length - 1);
		npkMonth.setDisplayedValues(arrMonth);
		npkMonth.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		dlgMonth = new AlertDialog.Builder(this).setTitle(R.string.registration_month).setView(npkView)
				.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						selectedMonth = npkMonth.getValue();
						edtMonth.setText(selectedMonth == 0 ? "" : arrMonth[selectedMonth]);
					}
				}).create();

		// Thirty-two entries, so each index 1 to 31 equals its day. A day too large for the month,
		// such as 31 with month 4, is only caught by validateDob.
		arrDay = new String[32];
		arrDay[0] = getString(R.string.common_unspecified);
		for (int i = 1; i < arrDay.length; i++) {
			arrDay[i] = String.valueOf(i);
		}
		npkView = getLayoutInflater().inflate(R.layout.dialog_number, null);
		npkDay = (NumberPicker) npkView.findViewById(R.id.npk);
		npkDay.setWrapSelectorWheel(false);
		npkDay.setMinValue(0);
		npkDay.setMaxValue(arrDay.length - 1);
		npkDay.setDisplayedValues(arrDay);
		npkDay.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		dlgDay = new AlertDialog.Builder(this).setTitle(R.string.registration_day).setView(npkView)
				.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						selectedDay = npkDay.getValue();
						edtDay.setText(selectedDay == 0 ? "" : arrDay[selectedDay]);
					}
				}).create();
	}

	/**
	 * Builds the sex picker from the api_sex_value string array. Its index becomes selectedSex,
	 * which is sent as a number string.
	 */
	private void initSexPicker() {
		View npView = LayoutInflater.from(this).inflate(R.layout.dialog_occupation,
				null);
		npkSex = (NumberPicker) npView
				.findViewById(R.id.occupation_npk);
		arrSexValue = getResources().getStringArray(R.array.api_sex_value);
		npkSex.setWrapSelectorWheel(false);
		npkSex.setMinValue(0);
		npkSex.setMaxValue(arrSexValue.length - 1);
		npkSex.setDisplayedValues(arrSexValue);
		npkSex.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.profile_sex);
		builder.setView(npView);
		builder.setPositiveButton(R.string.common_confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Applies the wheel's current index. The cancel button below leaves
						// selectedSex untouched.
						setSex(npkSex.getValue());
					}
				});
		builder.setNegativeButton(R.string.common_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Nothing to do.
					}
				});
		dlgSex = builder.create();
	}
	
	/**
	 * Stores the index and shows its label; NOT_SELECTED and SELECTED_BLANK both show as empty
	 * text.
	 */
	private void setSex(int sex) {
		selectedSex = sex;
		edtSex.setText(selectedSex == NOT_SELECTED ? "" : selectedSex == SELECTED_BLANK ? ""
				: npkSex.getDisplayedValues()[selectedSex]);
	}

	/**
	 * Sets up both WebView overlays and the terms buttons. The agree button is enabled only after
	 * a terms load that reported no error.
	 */
	private void initTnc() {
		rlTnc = findViewById(R.id.tnc_rl);
		pgbTnc = (ProgressBar) findViewById(R.id.tnc_pgb);
		webTnc = (WebView) findViewById(R.id.tnc_web);

		// JavaScript must be on for the page to call the interface added below.
		webTnc.getSettings().setJavaScriptEnabled(true);

		// The page can call FansApp.showAgreeButton(). Such calls arrive on a background thread,
		// so any view work must be posted to the UI thread, as done here through btnTncAgree.post.
		webTnc.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void showAgreeButton() {
				btnTncAgree.post(new Runnable() {
					@Override
					public void run() {
					}
				});
			}
		}, "FansApp");

		webTnc.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webTnc.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView web, String url) {
				return url.toLowerCase().startsWith("pageloaded://");
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Each load starts with the spinner shown and the agree button disabled and
				// greyed.
				pgbTnc.setVisibility(View.VISIBLE);
				btnTncAgree.setEnabled(false);
				btnTncAgree.setBackgroundResource(R.drawable.bg_dropdown_disable);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				pgbTnc.setVisibility(View.GONE);
				// onPageFinished also runs after a failed load, so webValid decides whether the
				// agree button is enabled.
				if (webValid) {
					btnTncAgree.setVisibility(View.INVISIBLE);
					btnTncAgree.setEnabled(true);
					btnTncAgree.setBackgroundResource(R.drawable.bg_shadow_orange);
					btnTncAgree.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Cleared here so the onPageFinished that follows leaves the agree button
				// disabled.
				webValid = false;
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
		btnTncAgree = (Button) findViewById(R.id.tnc_btn_agree);
		btnTncAgree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The enabled check restricts registration to a terms page that loaded without
				// error.
				if (btnTncAgree.isEnabled()) {
					gaEvent(getGAScreenId(), R.string.ga_ecat_main, R.string.ga_eaction_register_tnc_ok, null, null);

					// Saves email, a SHA-256 hash of the password, the shown country code and the
					// phone before the request. On success only the email is written again.
					UserUtil userUtil = UserUtil.getInstance(RegistrationActivity.this);
					userUtil.updateLoginInfo(edtEmail.getText().toString(),
							SecretUtil.getSHA256String(edtPassword.getText().toString()),
							txtCountryCode.getText().toString(),
							edtPhone.getText().toString());

					sendRegistrationRequest();
				}
			}
		});
		btnTncCancel = (Button) findViewById(R.id.tnc_btn_cancel);
		btnTncCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gaEvent(getGAScreenId(), R.string.ga_ecat_main, R.string.ga_eaction_register_tnc_cancel, null, null);
				// Hides the terms and rebuilds the menu so the next button returns; the form
				// values are kept.
				rlTnc.setVisibility(View.GONE);
				invalidateOptionsMenu();
			}
		});

		// CWV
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
				pgbCWV.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				pgbCWV.setVisibility(View.GONE);
				if (webCWVValid) {
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				webCWVValid = false;
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
	}

	/**
	 * Checks only that an email was entered and logs a failure event if not. The field background
	 * is set by validateForm.
	 */
	private boolean validateEmailRequired() {
		String innerEmail = edtEmail.getText().toString();
		boolean emailRequired = FormUtil.validateRequired(innerEmail);
		if (!emailRequired) {
			gaEvent(getGAScreenId(), R.string.ga_ecat_validate, R.string.ga_eaction_register_fail,
					getString(R.string.ga_elabel_email_blank), null);
		}
		
		return emailRequired;
	}

	/**
	 * Format check on the same text. It runs even when the field is empty, and validateForm
	 * decides which message to show.
	 */
	private boolean validateEmailFormat() {
		String innerEmail = edtEmail.getText().toString();
		boolean emailValid = FormUtil.validateEmail(innerEmail);
		if (!emailValid) {
			gaEvent(getGAScreenId(), R.string.ga_ecat_validate, R.string.ga_eaction_register_fail,
					getString(R.string.ga_elabel_email_format), null);
		}
		
		return emailValid;
	}

	/**
	 * The shown code must be present and pass FormUtil.validateCountryCode. Neither failure logs
	 * an event or changes a background.
	 */
	private boolean validateCountryCode() {
		String countryCode = txtCountryCode.getText().toString();
		boolean countryCodeRequired = FormUtil.validateRequired(countryCode);
		boolean countryCodeValid = FormUtil.validateCountryCode(countryCode, true);
		return countryCodeRequired && countryCodeValid;
	}

	/**
	 * Sets its own background and invalidPhone. A blank entry logs the blank label, and only a
	 * filled but badly formed entry logs the format label.
	 */
	private boolean validatePhone() {
		String phone = edtPhone.getText().toString();
		boolean phoneRequired = FormUtil.validateRequired(phone);
		boolean phoneValid = FormUtil.validatePhone(phone);
		
		boolean valid = phoneRequired && phoneValid;
		invalidPhone = !valid;
		edtPhone.setBackgroundResource(valid ? R.drawable.bg_registration_edt
				: R.drawable.bg_registration_edt_invalid);

		if (!phoneRequired) {
			gaEvent(getGAScreenId(), R.string.ga_ecat_validate, R.string.ga_eaction_register_fail,
					getString(R.string.ga_elabel_phone_blank), null);
		} else if (!phoneValid) {
			gaEvent(getGAScreenId(), R.string.ga_ecat_validate, R.string.ga_eaction_register_fail,
					getString(R.string.ga_elabel_phone_format), null);
		}
		
		return valid;
	}

	/**
	 * Presence check only, with no background change; validateForm combines it with the format
	 * check.
	 */
	private boolean validatePasswordRequired() {
		String innerPassword = edtPassword.getText().toString();
		boolean passwordRequired = FormUtil.validateRequired(innerPassword);
		if (!passwordRequired) {
			gaEvent(getGAScreenId(), R.string.ga_ecat_validate, R.string.ga_eaction_register_fail,
					getString(R.string.ga_elabel_password_blank), null);
		}
		
		return passwordRequired;
	}

	/**
	 * Format check run alongside the presence check; the failure event uses the format label.
	 */
	private boolean validatePasswordFormat() {
		String innerPassword = edtPassword.getText().toString();
		boolean passwordValid = FormUtil.validatePassword(innerPassword);
		if (!passwordValid) {
			gaEvent(getGAScreenId(), R.string.ga_ecat_validate, R.string.ga_eaction_register_fail,
					getString(R.string.ga_elabel_password_format), null);
		}
		
		return passwordValid;
	}

	/**
	 * A name is only required to be present; it also sets invalidName and the background.
	 */
	private boolean validateName() {
		String name = edtName.getText().toString();
		boolean nameRequired = FormUtil.validateRequired(name);
		boolean valid = nameRequired;
		invalidName = !valid;

		edtName.setBackgroundResource(valid ? R.drawable.bg_registration_edt
				: R.drawable.bg_registration_edt_invalid);

		if (!nameRequired) { 
			gaEvent(getGAScreenId(), R.string.ga_ecat_validate, R.string.ga_eaction_register_fail,
					getString(R.string.ga_elabel_name_blank), null);
		}
		
		return valid;
	}

	/**
	 * Returns 0 for valid, 1 for an impossible month/day combination (in the chosen year) and 2
	 * when month or day is blank. The year may be blank.
	 */
	private int validateDob() {

		// 0 = valid, 1 = invalid, 2 = blank
		int valid = 0;

		// Logs the raw picker indices, not the year or date values.
		LogUtil.d(TAG, "dob: " + selectedYear + "-" + selectedMonth + "-" + selectedDay);
		// Only month and day are needed. A blank year is sent as the fixed year 1904.
		if (selectedMonth != 0 && selectedDay != 0) {
			try {

				// The chosen year, or the fixed leap year 1904 when none is chosen, so that 29
				// February parses
				int year = selectedYear == 0 ? Constants.API_YEAR_UNSPECIFIED : Integer.parseInt(arrYear[selectedYear]);
				int month = Integer.parseInt(arrMonth[selectedMonth]);
				int day = Integer.parseInt(arrDay[selectedDay]);
				// For example, month index 2 with day index 30 gives the text year-2-30. Parsing
				// fails and the result becomes 1; with day 29 and a blank year, the leap
				// placeholder year lets it parse.
				String strDate = String.format("%d-%d-%d", year, month, day);
				// This is the value later sent by sendRegistrationRequest.
				dob = DateTimeFormat.forPattern("yyyy-M-d").parseLocalDateTime(strDate);
			} catch (Exception e) {
				// Any parse failure, including an impossible day for that month, counts as
				// invalid, and dob keeps its earlier value.
				valid = 1;
			}
		} else {
			valid = 2;
		}

		// Month and day share one result, so both are marked together. The year field's background
		// and validYear are not changed here.
		edtMonth.setBackgroundResource(valid == 0 ? R.drawable.bg_registration_edt
				: R.drawable.bg_registration_edt_invalid);
		edtDay.setBackgroundResource(valid == 0 ? R.drawable.bg_registration_edt
				: R.drawable.bg_registration_edt_invalid);
		validMonth = valid == 0;
		validDay = valid == 0;

		return valid;
	}

	/**
	 * Runs every validator first, so each one logs its events and sets its backgrounds, and then
	 * builds the messages in form order: email, phone, password, name, date.
	 */
	private List<String> validateForm() {
		int bgValid = R.drawable.bg_registration_edt;
		int bgInvalid = R.drawable.bg_registration_edt_invalid;
		List<String> errMsgs = new ArrayList<String>();
		
		boolean emailRequired = validateEmailRequired();
		boolean emailFormat = validateEmailFormat();
		
		boolean districtValid = validateCountryCode();
		boolean phoneValid = validatePhone();
		
		boolean passwordRequired = validatePasswordRequired();
		boolean passwordFormat = validatePasswordFormat();

		boolean nameRequired = validateName();

		// validate birthday
		int dobValid = validateDob();
		
		// Only one email message is added, and blank takes priority over format.
		if (!emailRequired) {
			errMsgs.add(getString(R.string.err_email_blank));
		} else if (!emailFormat) {
			errMsgs.add(getString(R.string.err_email_format));
		}
		boolean emailValid = emailRequired && emailFormat;
		edtEmail.setBackgroundResource(emailValid ? bgValid
				: bgInvalid);
		
		
		// A bad country code or phone, whether blank or badly formed, adds the single phone-blank
		// message.
		if (!districtValid || !phoneValid) {
			errMsgs.add(getString(R.string.err_phone_blank));
		}
		
		// Only one password message is added; blank takes priority over format.
		if (!passwordRequired) {
			errMsgs.add(getString(R.string.err_password_blank));
		} else if (!passwordFormat) {
			errMsgs.add(getString(R.string.err_password_format));
		}
		boolean passwordValid = passwordRequired && passwordFormat;
		edtPassword.setBackgroundResource(passwordValid ? bgValid
				: bgInvalid);

		if (!nameRequired) {
			errMsgs.add(getString(R.string.err_name_blank));
		}

		// 1 means an impossible date and 2 means a blank month or day; 0 adds nothing.
		if (dobValid == 1) {
			errMsgs.add(getString(R.string.err_dob_format));
		} else if (dobValid == 2) {
			errMsgs.add(getString(R.string.err_dob_blank));
		}
		
		return errMsgs;
	}

	/**
	 * Posts the form using the dob from the last validateDob and the sex index as a string (-1 if
	 * never chosen). The overall promotion flag is true only when all three toggles are on, and
	 * each toggle is also sent on its own.
	 */
	public void sendRegistrationRequest() {
		HashMap<String, String> params = RegistrationRequest.getParams(edtEmail
				.getText().toString(), FormUtil.getCountryCode(txtCountryCode
				.getText().toString()), edtPhone.getText().toString(), dob,
				String.valueOf(selectedSex), edtPassword.getText().toString(), edtName.getText()
				.toString(), swtLanguageIsChecked ? "zh_BigCN" : "us", swtSms.isChecked()
				&& swtEmail.isChecked() && swtPhone.isChecked(), swtSms.isChecked(), swtEmail.isChecked(),
				swtPhone.isChecked());

		// Both listeners hide the loading cover and rebuild the menu.
		RegistrationRequest request = new RegistrationRequest(getString(Constants.API), params,
				new Response.Listener<RegistrationResponse>() {
					@Override
					public void onResponse(RegistrationResponse response) {
						rlLoading.setVisibility(View.GONE);
						UserUtil userUtil = UserUtil.getInstance(getApplicationContext());
						ErrorUtil errorUtil = ErrorUtil.getInstance(getApplicationContext());
						ErrorUtil.ApiError error = null;
						// A null response maps to the default error, and that non-null error skips
						// the getData check below, so the null response is never read.
						if (response == null) {
							error = ErrorUtil.ERROR_DEFAULT;
						} else {
							// The top-level result is looked up first, and the response code
							// inside the data is checked only when the result gave no error.
							error = errorUtil.getApiError("NewMemberAccount2", response.getResult());
						}
						if (error == null && response.getData() != null) {
							error = errorUtil.getApiError("NewMemberAccount2", response.getData().getResponseCode());
						}

						// Success logs an event, stores the email, opens ConfirmEmailActivity and
						// finishes, so back does not return to this form.
						if (error == null) {
							gaEvent(getGAScreenId(), R.string.ga_ecat_server, R.string.ga_eaction_register_ok, null, null);
							userUtil.updateLoginInfo(edtEmail.getText().toString());
							Intent intent = new Intent(RegistrationActivity.this, ConfirmEmailActivity.class);
							startActivity(intent);
							finish();
						} else {
							// The error's message is formatted with its error code.
							FormUtil.errorDialog(RegistrationActivity.this,
									String.format(getString(error.getStringId()), error.getErrorCode()), false);

							// Two known error ids also log a labelled event and mark a field: the
							// email field for one and the phone field for the other.
							if (R.string.api_code_90225 == error.getStringId()) {
								gaEvent(getGAScreenId(), R.string.ga_ecat_server, R.string.ga_eaction_register_fail,
										getString(R.string.ga_elabel_register_90225), null);
								edtEmail.setBackgroundResource(R.drawable.bg_registration_edt_invalid);
							} else if (R.string.api_code_90315 == error.getStringId()) {
								gaEvent(getGAScreenId(), R.string.ga_ecat_server, R.string.ga_eaction_register_fail,
										getString(R.string.ga_elabel_register_90315), null);
								edtPhone.setBackgroundResource(R.drawable.bg_registration_edt_invalid);
							}
						}
						// rlTnc was hidden when the request was sent, so rebuilding the menu
						// brings the next button back for another try.
						invalidateOptionsMenu();
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError vex) { // Handle error
						ErrorUtil errorUtil = ErrorUtil.getInstance(getApplicationContext());
						FormUtil.networkDialog(RegistrationActivity.this,
								errorUtil.getNetworkError(vex.networkResponse == null ? "" : String
										.valueOf(vex.networkResponse.statusCode)), false);
						invalidateOptionsMenu();
						rlLoading.setVisibility(View.GONE);
					}
				});
		RequestQueue queue = FansApplication.getInstance().getRequestQueue();
		// Any queued request tagged RegistrationRequest.TAG is cancelled first, so repeated agree
		// taps leave one registration in flight.
		queue.cancelAll(RegistrationRequest.TAG);
		queue.add(request);

		// The terms overlay is hidden and the loading cover shown until one of the listeners hides
		// it.
		rlTnc.setVisibility(View.GONE);
		rlLoading.setVisibility(View.VISIBLE);
	}


}
