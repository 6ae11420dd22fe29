/*
 * Shows the signed-in member's profile as read-only summaries and lets the user edit personal
 * details and promotion consent in panels that swap in place. Member info is fetched once per view
 * through the API helper and cached in lastInfo. The restore methods copy that cache into both the
 * summary text views and the edit fields, and the options-menu update button validates the fields
 * and sends them back. A successful save updates the cache and collapses the panels.
 * Session-expiry and account-deactivation responses clear the stored login and open the login
 * screen, and transient view state round-trips through a Bundle.
 */
package com.syviria.fans.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.syviria.fans.Constants;
import com.syviria.fans.FansApplication;
import com.syviria.fans.R;
import com.syviria.fans.activity.LoginActivity;
import com.syviria.fans.api.ApiHelper;
import com.syviria.fans.api.membership.GetMemberInfoRequest;
import com.syviria.fans.api.membership.GetMemberInfoResponse;
import com.syviria.fans.api.membership.LoginRequest;
import com.syviria.fans.api.membership.LoginResponse;
import com.syviria.fans.api.membership.SetMemberInfoRequest;
import com.syviria.fans.api.membership.SetMemberInfoResponse;
import com.syviria.fans.interfacz.RequestStateListener;
import com.syviria.fans.util.ErrorUtil;
import com.syviria.fans.util.FormUtil;
import com.syviria.fans.util.LocaleUtil;
import com.syviria.fans.util.LogUtil;
import com.syviria.fans.util.UserUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Plugs into the ReloadableFragment hooks: initComponents binds views, save/restoreComponentValues
 * move state through a Bundle, restoreApiData loads data and cancelApi drops in-flight requests.
 */
public class ProfileFragment extends ReloadableFragment {

	private static final String TAG = ProfileFragment.class.getSimpleName();

	/**
	 * Navigation callbacks for the host activity; every call site checks instanceof first, so a
	 * host that does not implement this simply ignores the clicks and load errors.
	 */
	public interface ProfileFragmentListener {
		public void onProfileChangeEmailClick();
		public void onProfileChangePhoneClick();
		public void onProfileChangePasswordClick();
		public void onProfileLoadError();
	}

	/**
	 * Index 0 of every picker list is the "unspecified" entry, so a selection index of 0 means
	 * nothing chosen.
	 */
	private static final int NOT_SELECTED = 0;
	/**
	 * SEX_NOT_SELECTED (-1) means no value came from the server or the user, while
	 * SEX_SELECTED_BLANK (0) is the picker's first entry; setSex renders both as an empty edit
	 * field.
	 */
	private static final int SEX_NOT_SELECTED = -1;
	private static final int SEX_SELECTED_BLANK = 0;

	/**
	 * Bundle keys for the edit-field contents, the picker selections, the promotion toggles and
	 * the open/closed state of both panels.
	 */
	private static final String STATE_KEY_EMAIL = "STATE_KEY_EMAIL";
	private static final String STATE_KEY_NAME = "STATE_KEY_NAME";
	private static final String STATE_KEY_PHONE = "STATE_KEY_PHONE";
	private static final String STATE_KEY_YEAR = "STATE_KEY_YEAR";
	private static final String STATE_KEY_YEAR_ENABLED = "STATE_KEY_YEAR_ENABLED";
	private static final String STATE_KEY_MONTH = "STATE_KEY_MONTH";
	private static final String STATE_KEY_MONTH_ENABLED = "STATE_KEY_MONTH_ENABLED";
	private static final String STATE_KEY_DAY = "STATE_KEY_DAY";
	private static final String STATE_KEY_OCCUPATION = "STATE_KEY_OCCUPATION";
	private static final String STATE_KEY_AREA = "STATE_KEY_AREA";
	private static final String STATE_KEY_DISTRICT = "STATE_KEY_DISTRICT";
	private static final String STATE_KEY_SEX = "STATE_KEY_SEX";
	private static final String STATE_KEY_PROMOTION_SMS = "STATE_KEY_PROMOTION_SMS";
	private static final String STATE_KEY_PROMOTION_EMAIL = "STATE_KEY_PROMOTION_EMAIL";
	private static final String STATE_KEY_PROMOTION_PHONE = "STATE_KEY_PROMOTION_PHONE";
	private static final String STATE_KEY_PERSONAL_SHOWN = "STATE_KEY_PERSONAL_SHOWN";
	private static final String STATE_KEY_PROMOTION_SHOWN = "STATE_KEY_PROMOTION_SHOWN";

	/**
	 * Bundle keys for the read-only summary texts, kept separately because they show saved values
	 * rather than values still being edited.
	 */
	private static final String STATE_KEY_DISPLAY_NAME = "STATE_KEY_DISPLAY_NAME";
	private static final String STATE_KEY_DISPLAY_DOB = "STATE_KEY_DISPLAY_DOB";
	private static final String STATE_KEY_DISPLAY_OCCUPATION = "STATE_KEY_DISPLAY_OCCUPATION";
	private static final String STATE_KEY_DISPLAY_ADDRESS = "STATE_KEY_DISPLAY_ADDRESS";
	private static final String STATE_KEY_DISPLAY_SEX = "STATE_KEY_DISPLAY_SEX";

	private TextView txtEmail;
	private View btnEmail;
	private TextView txtPhone;
	private View btnPhone;
	private View btnPassword;

	private ImageView imgPersonal;
	private View txtPersonal;
	private View btnPersonal;
	private View tlPersonal;
	private View llPersonal;

	private EditText edtName;
	private EditText edtYear;
	private EditText edtMonth;
	private EditText edtDay;
	private EditText edtOccupation;
	private EditText edtSex;

	private AlertDialog dlgYear;
	private NumberPicker npkYear;
	private List<String> arrYear;
	/**
	 * The selected* ints hold picker indexes, not calendar values; with the lists built in
	 * initDatePickers, month index 3 is month "3" and year index k is year 1899+k.
	 */
	private int selectedYear;
	private AlertDialog dlgMonth;
	private List<String> arrMonth;
	private NumberPicker npkMonth;
	private int selectedMonth;
	private AlertDialog dlgDay;
	private List<String> arrDay;
	private NumberPicker npkDay;
	private int selectedDay;
	private AlertDialog dlgOccupation;
	private NumberPicker npkOccupation;
	private AlertDialog dlgSex;
	private NumberPicker npkSex;
	/**
	 * The birth date as last loaded or validated; validateDob overwrites it with a date in year
	 * 1904, and sendSetInfoRequest sends it as is.
	 */
	private LocalDateTime dob;

	private AlertDialog dlgAddress;
	private NumberPicker npkArea;
	private String[] arrArea;
	private List<String[]> arrDistricts;
	private NumberPicker npkDistrict;

	private Button btnUpdate;
	/**
	 * Set only after a successful, fully verified member-info load, so restoreApiData skips
	 * refetching; it is cleared whenever the view or configuration is torn down.
	 */
	private boolean initProfile = false;

	private ImageView imgPromotion;
	private View btnPromotion;
	private View tlPromotion;
	private View llPromotion;

	private TextView txtPromotionSms;
	private TextView txtPromotionEmail;
	private TextView txtPromotionPhone;

	private ToggleButton swtSms;
	private ToggleButton swtEmail;
	private ToggleButton swtPhone;
	private TextView txtName, txtDob, txtOccupation, txtSex;

	/**
	 * True while the matching edit panel is open; either one being true makes the update button
	 * visible in onCreateOptionsMenu.
	 */
	private boolean personalShown, promotionShown;

	/**
	 * Server ids in the same order as arrOccupationValue, so one picker index picks both the label
	 * shown and the id sent.
	 */
	private List<String> lstOccupationId;
	private String[] arrOccupationValue;
	private String[] arrSexValue;
	private int selectedOccupation = 0;
	/**
	 * Starts at -1 so that a member with no sex value shows empty text until restoreMemberInfo or
	 * the picker sets it.
	 */
	private int selectedSex = SEX_NOT_SELECTED;
	private int selectedArea = 0;
	private int selectedDistrict = 0;

	private int prevDistrict = 0;

	private List<String> lstAreaId;
	private List<List<String>> lstDistrictIds;

	@Override
	protected int getGAScreenId() {
		return R.string.ga_screen_profile;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Required so onCreateOptionsMenu is called and the update action can be placed in the
		// action bar.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogUtil.d(TAG, "onCreateView");
		// Inflated with a null parent, so layout params on the root of activity_profile are not
		// applied against the container.
		View view = inflater.inflate(R.layout.activity_profile, null);
		return view;
	}

	@Override
	public void onDestroyView() {
		// Forces the next view to fetch member info again, because the cached display state lived
		// in the views being destroyed.
		initProfile = false;
		super.onDestroyView();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Clears items added by the host or other fragments so that the update item is always item
		// 0, which the next lines rely on.
		menu.clear();
		inflater.inflate(R.menu.update, menu);

		// setup profile update button
		btnUpdate = (Button) menu.getItem(0).getActionView().findViewById(R.id.actionbar_update);
		// The action item uses a custom action view, so clicks are caught on its inner button
		// rather than through onOptionsItemSelected.
		btnUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateProfile();
			}
		});
		// Reevaluated on each invalidateOptionsMenu call, which is why every panel toggle and
		// switch change invalidates the menu.
		menu.getItem(0).setVisible(personalShown || promotionShown);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Cleared before the superclass handles the change so a rebuilt view reloads member info
		// instead of showing empty fields.
		initProfile = false;
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void initComponents() {
		setTitle(R.string.title_profile);

		// email
		txtEmail = (TextView) findViewById(R.id.profile_txt_email);
		// Email, phone and password are not edited here; their rows only forward the click to the
		// host activity.
		btnEmail = findViewById(R.id.profile_rl_email);
		btnEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity activity = getActivity();
				if (activity != null
						&& activity instanceof ProfileFragmentListener) {
					((ProfileFragmentListener) activity)
							.onProfileChangeEmailClick();
				}
			}
		});

		// phone
		txtPhone = (TextView) findViewById(R.id.profile_txt_phone);
		btnPhone = findViewById(R.id.profile_rl_phone);
		btnPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity activity = getActivity();
				if (activity != null
						&& activity instanceof ProfileFragmentListener) {
					((ProfileFragmentListener) activity)
							.onProfileChangePhoneClick();
				}
			}
		});

		// password
		btnPassword = findViewById(R.id.profile_rl_password);
		btnPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity activity = getActivity();
				if (activity != null
						&& activity instanceof ProfileFragmentListener) {
					((ProfileFragmentListener) activity)
							.onProfileChangePasswordClick();
				}
			}
		});

		// personal
		imgPersonal = (ImageView) findViewById(R.id.profile_img_personal);
		txtPersonal = findViewById(R.id.profile_txt_personal);
		btnPersonal = findViewById(R.id.profile_btn_personal);
		btnPersonal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag becomes true when the summary table was visible, that is when this
				// click opens the editor; a click while editing closes it and leaves edits unsent.
				personalShown = tlPersonal.getVisibility() == View.VISIBLE;
			    if (personalShown) {
					// Refills the edit fields from the cached member info on every open, so edits
					// abandoned earlier do not reappear.
					restoreMemberInfo();
			    }
				tlPersonal.setVisibility(personalShown ? View.GONE
						: View.VISIBLE);
				llPersonal.setVisibility(personalShown ? View.VISIBLE
						: View.GONE);
				imgPersonal.setImageResource(personalShown ? R.drawable.registerform_cancel
						: R.drawable.profile_edit);
				// Rebuilds the menu so the update button follows the new personalShown value.
				getActivity().invalidateOptionsMenu();
			}
		});
		tlPersonal = findViewById(R.id.profile_tl_personal);
		llPersonal = findViewById(R.id.profile_ll_personal);
		txtName = (TextView) findViewById(R.id.profile_txt_name);
		txtDob = (TextView) findViewById(R.id.profile_txt_dob);
		txtOccupation = (TextView) findViewById(R.id.profile_txt_occupation);
		txtSex = (TextView) findViewById(R.id.profile_txt_sex);

		edtName = (EditText) findViewById(R.id.profile_edt_name);
		edtYear = (EditText) findViewById(R.id.profile_edt_year);
		edtYear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nothing chosen the wheel starts at index size-50, which with index 0
				// unspecified and index 1 year 1900 lands on the year 49 years before the current
				// one.
				npkYear.setValue(selectedYear == NOT_SELECTED ? arrYear.size() - 50 : selectedYear);
				dlgYear.show();
			}
		});

		edtMonth = (EditText) findViewById(R.id.profile_edt_month);
		edtMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the month wheel on the stored index; 0 shows the unspecified entry.
				npkMonth.setValue(selectedMonth);
				dlgMonth.show();
			}
		});

		edtDay = (EditText) findViewById(R.id.profile_edt_day);
		edtDay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				npkDay.setValue(selectedDay);
				dlgDay.show();
			}
		});

		edtOccupation = (EditText) findViewById(R.id.profile_edt_occupation);
		edtOccupation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both branches yield the same index, so the wheel simply opens on the current
				// occupation.
				npkOccupation.setValue(selectedOccupation == 0 ? NOT_SELECTED
						: selectedOccupation);
				dlgOccupation.show();
			}
		});

		edtSex = (EditText) findViewById(R.id.profile_edt_sex);
		edtSex.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Maps -1 to index 0 because -1 is below the picker's minimum value.
				npkSex.setValue(selectedSex == SEX_NOT_SELECTED ? NOT_SELECTED
						: selectedSex);
				dlgSex.show();
			}
		});

		View.OnClickListener addrEditListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				npkArea.setValue(selectedArea == NOT_SELECTED ? NOT_SELECTED
						: selectedArea);
				npkDistrict
						.setValue(selectedDistrict == NOT_SELECTED ? NOT_SELECTED
								: selectedDistrict);
				dlgAddress.show();
			}
		};

		// promotion
		imgPromotion = (ImageView) findViewById(R.id.profile_img_promotion);
		btnPromotion = findViewById(R.id.profile_btn_promotion);
		btnPromotion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same toggle as the personal panel: true means the promotion editor is opening,
				// and the switches are reset from the cache first.
				promotionShown = tlPromotion.getVisibility() == View.VISIBLE;
				if (promotionShown) {
					restorePromotion();
				}

				tlPromotion.setVisibility(promotionShown ? View.GONE
						: View.VISIBLE);
				llPromotion.setVisibility(promotionShown ? View.VISIBLE
						: View.GONE);

				imgPromotion.setImageResource(promotionShown ? R.drawable.registerform_cancel
						: R.drawable.profile_edit);
				getActivity().invalidateOptionsMenu();
			}
		});
		tlPromotion = findViewById(R.id.profile_tl_promotion);
		llPromotion = findViewById(R.id.profile_ll_promotion);

		txtPromotionSms = (TextView) findViewById(R.id.profile_txt_promote_sms);
		txtPromotionEmail = (TextView) findViewById(R.id.profile_txt_promote_email);
		txtPromotionPhone = (TextView) findViewById(R.id.profile_txt_promote_phone);
		swtSms = (ToggleButton) findViewById(R.id.profile_swt_sms);
		swtEmail = (ToggleButton) findViewById(R.id.profile_swt_email);
		swtPhone = (ToggleButton) findViewById(R.id.profile_swt_phone);
		// Each switch change rebuilds the options menu so the update action reflects the current
		// panel state.
		swtSms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				getActivity().invalidateOptionsMenu();
			}
		});
		swtEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				getActivity().invalidateOptionsMenu();
			}
		});
		swtPhone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				getActivity().invalidateOptionsMenu();
			}
		});

		// These build the picker lists and dialogs that restoreMemberInfo, setOccupation and
		// setSex read, so they must run before any of those.
		initDatePickers();
		initOccupationPicker();
		initSexPicker();
	}

	@Override
	public void saveComponentValues(Bundle outState) {
		// Stores field texts rather than picker indexes for name and dates, and indexes for
		// occupation, area, district and sex.
		LogUtil.d(TAG, "saveComponentValues: " + (outState == null  ? "null" : "okay"));

		outState.putString(STATE_KEY_EMAIL, txtEmail.getText().toString());
		outState.putString(STATE_KEY_NAME, edtName.getText().toString());
		outState.putString(STATE_KEY_PHONE, txtPhone.getText().toString());
		outState.putString(STATE_KEY_YEAR, edtYear.getText().toString());
		// The date fields' enabled flags are kept because restoreDatePickerValues disables month
		// and day once a birth date is known.
		outState.putBoolean(STATE_KEY_YEAR_ENABLED, edtYear.isEnabled());
		outState.putString(STATE_KEY_MONTH, edtMonth.getText().toString());
		outState.putString(STATE_KEY_DAY, edtDay.getText().toString());
		outState.putBoolean(STATE_KEY_MONTH_ENABLED, edtMonth.isEnabled());
		// Saved as picker indexes; restoreComponentValues passes occupation and sex back through
		// setOccupation and setSex to rebuild the text.
		outState.putInt(STATE_KEY_OCCUPATION, selectedOccupation);
		outState.putInt(STATE_KEY_AREA, selectedArea);
		outState.putInt(STATE_KEY_DISTRICT, selectedDistrict);
		outState.putInt(STATE_KEY_SEX, selectedSex);
		outState.putBoolean(STATE_KEY_PROMOTION_SMS, swtSms.isChecked());
		outState.putBoolean(STATE_KEY_PROMOTION_EMAIL, swtEmail.isChecked());
		outState.putBoolean(STATE_KEY_PROMOTION_PHONE, swtPhone.isChecked());
		outState.putBoolean(STATE_KEY_PERSONAL_SHOWN, personalShown);
		outState.putBoolean(STATE_KEY_PROMOTION_SHOWN, promotionShown);
		outState.putString(STATE_KEY_DISPLAY_NAME, txtName.getText().toString());
		outState.putString(STATE_KEY_DISPLAY_DOB, txtDob.getText().toString());
		outState.putString(STATE_KEY_DISPLAY_OCCUPATION, txtOccupation.getText().toString());
		outState.putString(STATE_KEY_DISPLAY_SEX, txtSex.getText().toString());

	}

	@Override
	public void restoreComponentValues(Bundle savedInstanceState) {
		LogUtil.d(TAG, "restoreComponentValues: " + (savedInstanceState == null  ? "null" : "okay"));
		if (savedInstanceState != null) {
			txtEmail.setText(savedInstanceState.getString(STATE_KEY_EMAIL));
			edtName.setText(savedInstanceState.getString(STATE_KEY_NAME));
			txtPhone.setText(savedInstanceState.getString(STATE_KEY_PHONE));
			edtYear.setText(savedInstanceState.getString(STATE_KEY_YEAR));
			edtYear.setEnabled(savedInstanceState.getBoolean(STATE_KEY_YEAR_ENABLED));
			edtMonth.setText(savedInstanceState.getString(STATE_KEY_MONTH));
			edtMonth.setEnabled(savedInstanceState.getBoolean(STATE_KEY_MONTH_ENABLED));
			edtDay.setText(savedInstanceState.getString(STATE_KEY_DAY));
			// The day field reuses the month's enabled flag; restoreDatePickerValues always sets
			// both to the same value.
			edtDay.setEnabled(savedInstanceState.getBoolean(STATE_KEY_MONTH_ENABLED));
			// setOccupation also renders the label, which needs npkOccupation, so
			// initOccupationPicker must already have run.
			setOccupation(savedInstanceState.getInt(STATE_KEY_OCCUPATION));
			setSex(savedInstanceState.getInt(STATE_KEY_SEX));
			swtSms.setChecked(savedInstanceState.getBoolean(STATE_KEY_PROMOTION_SMS));
			swtEmail.setChecked(savedInstanceState.getBoolean(STATE_KEY_PROMOTION_EMAIL));
			swtPhone.setChecked(savedInstanceState.getBoolean(STATE_KEY_PROMOTION_PHONE));

			// show / hide personal menu
			personalShown = savedInstanceState.getBoolean(STATE_KEY_PERSONAL_SHOWN);
			// Visibility is derived from the saved flag with the same mapping as the toggle
			// handlers: open editor hides the table and shows the edit layout.
			tlPersonal.setVisibility(personalShown ? View.GONE : View.VISIBLE);
			llPersonal.setVisibility(personalShown ? View.VISIBLE : View.GONE);
			imgPersonal.setImageResource(personalShown ? R.drawable.registerform_cancel : R.drawable.profile_edit);
			// show / hide promotion menu
			promotionShown = savedInstanceState.getBoolean(STATE_KEY_PROMOTION_SHOWN);
			tlPromotion.setVisibility(promotionShown ? View.GONE : View.VISIBLE);
			llPromotion.setVisibility(promotionShown ? View.VISIBLE : View.GONE);
			imgPromotion.setImageResource(promotionShown ? R.drawable.registerform_cancel : R.drawable.profile_edit);

			txtName.setText(savedInstanceState.getString(STATE_KEY_DISPLAY_NAME));
			txtDob.setText(savedInstanceState.getString(STATE_KEY_DISPLAY_DOB));
			txtOccupation.setText(savedInstanceState.getString(STATE_KEY_DISPLAY_OCCUPATION));
			txtSex.setText(savedInstanceState.getString(STATE_KEY_DISPLAY_SEX));

		}

		else {
			// A null bundle resets both panels to closed; the successful-save dialog uses this to
			// finish the reset and hide the update button.
			personalShown = false;
			promotionShown = false;
		}
		// Refreshes the update button to the restored panel flags.
		getActivity().invalidateOptionsMenu();
	}

	private void restoreDateValue() {
		LogUtil.d(TAG, "restoreDateValue:" + (dob == null ? "" : dob.toString("yyyy-MM-dd")));

		// Only month and day are shown because the year stored after editing is the fixed 1904
		// used by validateDob.
		if (dob == null) {
			txtDob.setText("");
		} else {
			txtDob.setText(dob.toString("MM-dd"));
		}

	}

	private void restoreDatePickerValues() {
		LogUtil.d(TAG, "restoreDatePickerValues:" + (dob == null ? "" : dob.toString("yyyy-MM-dd")));
		// Moves dob into the three date fields and their picker indexes; with no dob all three
		// stay empty and editable.
		if (dob == null) {
			selectedYear = NOT_SELECTED;
			edtYear.setText("");
			edtYear.setEnabled(true);

			selectedMonth = NOT_SELECTED;
			edtMonth.setText("");
			edtMonth.setEnabled(true);

			selectedDay = NOT_SELECTED;
			edtDay.setText("");
			edtDay.setEnabled(true);
		} else {
			// The year is cleared and left editable in both branches, even when a birth date
			// exists.
			selectedYear = NOT_SELECTED;
			edtYear.setText("");
			edtYear.setEnabled(true);

			String szMonth = String.valueOf(dob.getMonthOfYear());
			// Looks the month up as text in arrMonth; with index 0 unspecified, month 7 becomes
			// "7" at index 7.
			selectedMonth = arrMonth.indexOf(szMonth);
			edtMonth.setText(szMonth);
			// Month and day are locked once a birth date is known, so a saved date cannot be
			// changed from this screen.
			edtMonth.setEnabled(false);

			String szDay = String.valueOf(dob.getDayOfMonth());
			selectedDay = arrDay.indexOf(szDay);
			edtDay.setText(szDay);
			edtDay.setEnabled(false);
		}

	}

	private void restoreMemberInfo() {
		// Does nothing for the fields until a get-info request has filled lastInfo, but still
		// sends the analytics event below.
		if (lastInfo != null) {
			txtEmail.setText(lastInfo.getEmail());
			String countryCode = lastInfo.getCountryCode();
			String phone = lastInfo.getPhone();
			// Integer.parseInt drops leading zeros, so country code "044" with phone "12345678"
			// shows as "+44 12345678"; a non-numeric code throws NumberFormatException.
			String szPhone = String.format("+%d %s",
					Integer.parseInt(countryCode), phone);
			txtPhone.setText(szPhone);

			edtName.setText(lastInfo.getName());

			dob = lastInfo.getDob();
			restoreDateValue();
			restoreDatePickerValues();

			// Turns the server occupation id into a picker index through the parallel id list; an
			// unknown id shows as unspecified.
			int occupation = lstOccupationId.indexOf(lastInfo.getOccupation());
			if (occupation < 0) {
				// occupation id not found, unspecify occupation
				occupation = 0;
			}
			setOccupation(occupation);

			int sex = SEX_NOT_SELECTED;
			// A sex value that is missing or not an integer leaves -1, which renders as empty; a
			// numeric value is used directly as the picker index.
			try {
				sex = Integer.parseInt(lastInfo.getSex());
			} catch (Exception ex) {
			}
			setSex(sex);

			// for display purpose only
			txtName.setText(lastInfo.getName());
			// Summary texts blank out only the "unspecified" cases; index 0 of the sex list is
			// shown here but blanked in the edit field by setSex.
			txtOccupation.setText(selectedOccupation == 0 ? "" :
					npkOccupation.getDisplayedValues()[selectedOccupation]);
			txtSex.setText(selectedSex == SEX_NOT_SELECTED ? "" :
				npkSex.getDisplayedValues()[selectedSex]);
		}
		// Sent on every restore, so each panel open and each successful load reports the
		// dimensions again.
		gaCustomDimension();
	}

	private void restorePromotion() {
		// Sets the switches and the accept/decline summary texts from the same cached flags so
		// both views agree.
		if (lastInfo != null) {
			swtSms.setChecked(lastInfo.isPromotionSms());
			swtEmail.setChecked(lastInfo.isPromotionEmail());
			swtPhone.setChecked(lastInfo.isPromotionPhone());
			txtPromotionSms.setText(getString(lastInfo.isPromotionSms() ? R.string.common_accept : R.string.common_decline));
			txtPromotionEmail.setText(getString(lastInfo.isPromotionEmail() ? R.string.common_accept : R.string.common_decline));
			txtPromotionPhone.setText(getString(lastInfo.isPromotionPhone() ? R.string.common_accept : R.string.common_decline ));
		}
		gaCustomDimension();
	}

	private void gaCustomDimension() {
		// Reads the stored login preferences for dimensions 6 and 7; a login info object must
		// exist even when lastInfo is still null.
		UserUtil userUtil = UserUtil.getInstance(getActivity());
		UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
		// Age is the birth decade, so 1987 gives "1980"; no dob and the years 1900 and 1904 give
		// an empty string, and 1904 is what validateDob stores.
		String age = dob == null || dob.getYear() == 1900 || dob.getYear() == 1904 ?
				"" : String.valueOf((dob.getYear() / 10) * 10);
		// send custom dimension data
		Tracker tracker = FansApplication.getTracker();
		HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder(
				getString(R.string.ga_ecat_main),
				getString(R.string.ga_eaction_custom_dimension));
		eventBuilder.setCustomDimension(1, Build.VERSION.RELEASE); //ANDROID os version, e.g. 4.3, 4.4, 5.0
		eventBuilder.setCustomDimension(2, LocaleUtil.LOCALE.LOCALE_EN == LocaleUtil.getCurrentLocale() ? "en-us" : "zh-hk"); //language: en-us, zh-hk
		eventBuilder.setCustomDimension(3, lastInfo == null ? "" : lastInfo.getArea());
		eventBuilder.setCustomDimension(4, age);
		eventBuilder.setCustomDimension(5, lastInfo == null ? "" : lastInfo.getDistrict());
		eventBuilder.setCustomDimension(6, String.valueOf(loginInfo.isKeepEmail() ? 1 : 0));
		eventBuilder.setCustomDimension(7, String.valueOf(loginInfo.isKeepSession() ? 1 : 0));
		// Sent through the application-wide tracker as one event carrying all seven custom
		// dimensions.
		tracker.send(eventBuilder.build());
	}

	@Override
	public void restoreApiData() {
		// Fetches only when no verified profile has been loaded for the current view.
		if (!initProfile) {
			sendGetInfoRequest();
		}
	}



	@Override
	public void cancelApi() {
		// cancel all request queues
		RequestQueue rq = FansApplication.getInstance().getRequestQueue();
		// Drops queued or running requests by tag so callbacks do not arrive after the fragment
		// stops; any request of these types sent elsewhere with the same tag is dropped too.
		rq.cancelAll(LoginRequest.TAG);
		rq.cancelAll(SetMemberInfoRequest.TAG);
		rq.cancelAll(GetMemberInfoRequest.TAG);
	}

	private void initDatePickers() {
		Activity activity = getActivity();
		View npView;

		// Index 0 is the unspecified label and index k then holds year 1899+k, up to the current
		// year.
		arrYear = new ArrayList<String>();
		arrYear.add(getString(R.string.common_unspecified));
		int now = LocalDateTime.now().getYear();
		for(int y = 1900; y <= now; y++) {
			arrYear.add(String.valueOf(y));
		}
		npView = LayoutInflater.from(activity).inflate(R.layout.dialog_number, null);
		npkYear = (NumberPicker) npView.findViewById(R.id.npk);
		npkYear.setWrapSelectorWheel(false);
		npkYear.setMinValue(NOT_SELECTED);
		// The wheel range matches the list, so each index the picker returns is a valid arrYear
		// position.
		npkYear.setMaxValue(arrYear.size() - 1);
		npkYear.setDisplayedValues(arrYear.toArray(new String[arrYear.size()]));
		// Blocks focus on the picker's inner text field so values can only be scrolled, not typed.
		npkYear.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		dlgYear = new AlertDialog.Builder(activity)
		.setTitle(R.string.registration_year)
		.setView(npView)
		.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Stores the picker index and writes the year text; choosing index 0 clears the
				// field.
				selectedYear = npkYear.getValue();
				edtYear.setText(selectedYear == NOT_SELECTED ? "" : arrYear.get(selectedYear));
			}
		}).create();

		// create the number array and number picker in month dialog
		arrMonth = new ArrayList<String>();
		// Month list is unspecified followed by "1" to "12", so month index and month number
		// coincide.
		arrMonth.add(getString(R.string.common_unspecified));
		for(int m = 1; m <= 12; m++) {
			arrMonth.add(String.valueOf(m));
		}
		npView = LayoutInflater.from(activity).inflate(R.layout.dialog_number, null);
		npkMonth = (NumberPicker) npView.findViewById(R.id.npk);
		npkMonth.setWrapSelectorWheel(false);
		npkMonth.setMinValue(NOT_SELECTED);
		npkMonth.setMaxValue(arrMonth.size() - 1);
		npkMonth.setDisplayedValues(arrMonth
				.toArray(new String[arrMonth.size()]));
		npkMonth.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		dlgMonth = new AlertDialog.Builder(activity)
		.setTitle(R.string.registration_month)
		.setView(npView)
		.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				selectedMonth = npkMonth.getValue();
				edtMonth.setText(selectedMonth == NOT_SELECTED ? "" : arrMonth.get(selectedMonth));
			}
		}).create();


		// Days run 1 to 31 for every month; impossible dates such as 31 April are caught later by
		// validateDob.
		arrDay = new ArrayList<String>();
		arrDay.add(getString(R.string.common_unspecified));
		for(int d = 1; d <= 31; d++) {
			arrDay.add(String.valueOf(d));
		}
		npView = LayoutInflater.from(activity).inflate(R.layout.dialog_number, null);
		npkDay = (NumberPicker) npView.findViewById(R.id.npk);
		npkDay.setWrapSelectorWheel(false);
		npkDay.setMinValue(NOT_SELECTED);
		npkDay.setMaxValue(arrDay.size() - 1);
		npkDay.setDisplayedValues(arrDay.toArray(new String[arrDay.size()]));
		npkDay.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		dlgDay = new AlertDialog.Builder(activity)
		.setTitle(R.string.registration_day)
		.setView(npView)
		.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				selectedDay = npkDay.getValue();
				edtDay.setText(selectedDay == NOT_SELECTED ? "" : arrDay.get(selectedDay));
			}
		}).create();
	}

	private void initOccupationPicker() {
		View npView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_occupation, null);
		npkOccupation = (NumberPicker) npView.findViewById(R.id.occupation_npk);
		npkOccupation.setWrapSelectorWheel(false);
		// Two parallel resource arrays; their lengths must match or label and id lookups by the
		// same index fall out of step.
		lstOccupationId = Arrays.asList(getResources().getStringArray(
				R.array.api_occupation_id));
		arrOccupationValue = getResources().getStringArray(
				R.array.api_occupation_value);
		npkOccupation.setMinValue(NOT_SELECTED);
		// The wheel spans the value labels, so index 0 is whatever the first resource entry is.
		npkOccupation.setMaxValue(arrOccupationValue.length - 1);
		npkOccupation.setDisplayedValues(arrOccupationValue);
		npkOccupation
		.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.profile_occupation);
		builder.setView(npView);
		builder.setPositiveButton(R.string.common_confirm,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				setOccupation(npkOccupation.getValue());
			}
		});
		// Cancelling leaves the selected occupation unchanged.
		builder.setNegativeButton(R.string.common_cancel,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		dlgOccupation = builder.create();
	}

	private void initSexPicker() {
		View npView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_occupation, null);
		npkSex = (NumberPicker) npView.findViewById(R.id.occupation_npk);
		// Shares the occupation dialog layout, with its picker holding the sex labels instead.
		arrSexValue = getResources().getStringArray(R.array.api_sex_value);
		npkSex.setWrapSelectorWheel(false);
		// Minimum is 0, so the -1 "not selected" state can exist in selectedSex but never on the
		// wheel.
		npkSex.setMinValue(SEX_SELECTED_BLANK);
		npkSex.setMaxValue(arrSexValue.length - 1);
		npkSex.setDisplayedValues(arrSexValue);
		npkSex.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.profile_sex);
		builder.setView(npView);
		builder.setPositiveButton(R.string.common_confirm,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				setSex(npkSex.getValue());
			}
		});
		builder.setNegativeButton(R.string.common_cancel,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		dlgSex = builder.create();
	}

	/**
	 * Stores the index and shows its label, or an empty field for index 0.
	 */
	private void setOccupation(int occupation) {
		selectedOccupation = occupation;
		edtOccupation.setText(selectedOccupation == 0 ? "" : npkOccupation.getDisplayedValues()[selectedOccupation]);
	}

	private void setSex(int sex) {
		selectedSex = sex;
		// Both -1 and 0 render as empty; any other value indexes the displayed labels directly.
		edtSex.setText(selectedSex == SEX_NOT_SELECTED ? "" :
						selectedSex == SEX_SELECTED_BLANK ? "" :
						npkSex.getDisplayedValues()[selectedSex]);
	}

	private void updateProfile() {
		// Validation also marks invalid fields red as a side effect, so the form shows feedback
		// even when it passes.
		List<String> lstErrMsg = validateForm();

		if (lstErrMsg.size() == 0) {
			// validation passed
			personalShown = false;
			getActivity().invalidateOptionsMenu();
			// The hidden-keyboard call runs right after the request is queued, without waiting for
			// the response.
			sendSetInfoRequest();
			// hide keyboard
			FansApplication.hideKeyboard(getActivity());
		} else {
			// validation failed
			FormUtil.errorDialog(getActivity(), FormUtil.getErrorMessages(lstErrMsg), false);
		}
	}

	private boolean validateName() {
		boolean result = false;
		String szName = edtName.getText().toString();
		// The name is the only required text field here; FormUtil decides what counts as filled.
		result = FormUtil.validateRequired(szName);
		return result;
	}

	private int validateDob() {
		// Returns 0 when month and day form a real date, 1 when they do not, and 2 when either is
		// unspecified; the year picker is never read.
		int result = 0;
		LogUtil.d(TAG, "dob: " + selectedYear + "-" + selectedMonth + "-" + selectedDay);
		// Both month and day must be chosen; with either at index 0 the result is 2.
		if (selectedMonth != NOT_SELECTED && selectedDay != NOT_SELECTED) {
			// always a leap year, so that 29 February is accepted
			int year = 1904;
			try {
				int month = Integer.parseInt(arrMonth.get(selectedMonth));
				int day = Integer.parseInt(arrDay.get(selectedDay));
				// Builds text such as "1904-2-29" and parses it; "1904-4-31" throws, giving result
				// 1 and leaving dob unchanged.
				dob = DateTimeFormat.forPattern("yyyy-M-d").parseLocalDateTime(
						String.format("%d-%d-%d", year, month, day));
			} catch (Exception ignore) {
				result = 1;
			}
		} else {
			result = 2;
		}

		// All three date fields share one outcome, so any date problem marks the whole group red.
		edtYear.setBackgroundResource(result == 0 ? R.drawable.bg_registration_edt : R.drawable.bg_registration_edt_invalid);
		edtMonth.setBackgroundResource(result == 0 ? R.drawable.bg_registration_edt : R.drawable.bg_registration_edt_invalid);
		edtDay.setBackgroundResource(result == 0 ? R.drawable.bg_registration_edt : R.drawable.bg_registration_edt_invalid);

		return result;
	}

	private List<String> validateForm() {
		List<String> errMsg = new ArrayList<String>();

		// Both checks run before any message is added, so the name and all date fields are marked
		// together.
		boolean nameValid = validateName();
		int dobValid = validateDob();

		edtName.setBackgroundResource(nameValid ? R.drawable.bg_registration_edt: R.drawable.bg_registration_edt_invalid);

		if (!nameValid) {
			errMsg.add(getString(R.string.err_name_blank));
		}
		// The date error is either a format error or a blank error, never both.
		if (dobValid == 1) {
			errMsg.add(getString(R.string.err_dob_format));
		} else if (dobValid == 2){
			errMsg.add(getString(R.string.err_dob_blank));
		}

		return errMsg;
	}

	private String[] generateDistrictOptions(String[] rawDistrictArr) {
		// Prepends the unspecified label so district index 0 matches the NOT_SELECTED convention;
		// ["A","B"] becomes [unspecified,"A","B"].
		String[] districtArr = new String[rawDistrictArr.length + 1];
		districtArr[0] = getString(R.string.common_unspecified);
		for (int i = 0; i < rawDistrictArr.length; i++) {
			districtArr[i + 1] = rawDistrictArr[i];
		}

		return districtArr;
	}

	//////////////////////////////////////
	//    HTTP RELATED CALLS            //
	//////////////////////////////////////

	/**
	 * Logs in again with the saved credentials, then reloads the member info
	 */
	public void sendReloginRequest() {
		// Reuses the stored email, password and access token; the outcome either refreshes the
		// stored login and refetches member info or ends at the login screen.
		UserUtil userUtil = UserUtil.getInstance(getActivity());
		UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
		final String email = loginInfo.getEmail();
		String password = loginInfo.getPassword();
		String accessToken = loginInfo.getAccessToken();
		// Logs in by email and forces the login.
		boolean isEmail = true;
		boolean forceLogin = true;
		ApiHelper apiHelper = new ApiHelper(getActivity());

		// The helper queues the request; the busy state below is switched on immediately after.
		apiHelper.login(email, password, isEmail, forceLogin,
				accessToken, new Response.Listener<LoginResponse>() {
					@Override
					public void onResponse(LoginResponse response) {
						// Every exit from the callbacks first ends the busy state shown by the
						// host activity.
						Activity activity = getActivity();
						// action after response received
						if (activity != null
								&& activity instanceof RequestStateListener) {
							((RequestStateListener) activity)
							.onRequestStateChanged(false);
						}

						// check response
						UserUtil userUtil = UserUtil.getInstance(activity);
						ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
						ErrorUtil.ApiError error = null;
						final Intent intent = new Intent(getActivity(),
								LoginActivity.class);
						// The result code is checked first and the data's response code second;
						// missing data with a good result still counts as an error.
						if (response == null) {
							error = ErrorUtil.ERROR_DEFAULT;
						} else {
							error = errorUtil.getApiError(
									"MemberLogin2",
									response.getResult());
						}

						// Reached with a null error only when the response is not null, so reading
						// its data here is guarded.
						if (error == null && response.getData() != null) {
							error = errorUtil.getApiError(
									"MemberLogin2", response.getData()
									.getResponseCode());
						} else if (error == null) {
							error = ErrorUtil.ERROR_DEFAULT;
						}

						// handling result from server
						if (error == null) {
							// success
							userUtil.updateLoginInfo(
									email,
									FormUtil
									.parseCountryCode(response.getData()
											.getCountryCode()),
											response.getData().getPhone(),
											response.getAccessToken(),
											response.getData()
											.getMemberToken(), response
											.getData().getMemberId()
											.intValue(), response.getData()
											.getCardNumber(), response
											.getData().isEmailVerified(),
											response.getData().isSmsVerified());
							// The refreshed access token is now stored, so the member-info request
							// reads it from UserUtil.
							sendGetInfoRequest();

						} else {
							// failed
							userUtil.clear();
							// Clears saved credentials and opens the login screen flagged as an
							// expired session.
							intent.putExtra("SESSION_EXPIRED", true);
							startActivityForResult(intent, Constants.ACT_REQ_RELOGIN);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError vex) {
						final Activity activity = getActivity();
						// action after response received
						if (activity != null
								&& activity instanceof RequestStateListener) {
							((RequestStateListener) activity)
							.onRequestStateChanged(false);
						}
						ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
						// Turns the HTTP status, or an empty string when no response arrived, into
						// a network error message.
						String statusCode = vex.networkResponse == null ? ""
								: String.valueOf(vex.networkResponse.statusCode);
						String error = errorUtil
								.getNetworkError(statusCode);
						FormUtil.networkDialog(activity, error, false);
					}
				});

		// prepare ui to wait for send request finished
		Activity activity = getActivity();
		// Shows the busy state for the request just queued; the callbacks switch it off.
		if (activity != null && activity instanceof RequestStateListener) {
			((RequestStateListener) activity).onRequestStateChanged(true);
		}
	}

	/**
	 * Cached member info from the last successful get-info call; package-private, and updated in
	 * place after a successful save.
	 */
	GetMemberInfoResponse.MemberCardResponseData.MemberInfo lastInfo;

	/**
	 * Requires a stored member id and access token, for example those refreshed by
	 * sendReloginRequest.
	 */
	public void sendGetInfoRequest() {
		LogUtil.d(TAG, "sendGetInfoRequest");

		UserUtil userUtil = UserUtil.getInstance(getActivity());
		UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
		int memberId = loginInfo.getMemberId();
		String accessToken = loginInfo.getAccessToken();
		ApiHelper apiHelper = new ApiHelper(getActivity());

		apiHelper.getMemberInfo(memberId, accessToken,
				new Response.Listener<GetMemberInfoResponse>() {
					@Override
					public void onResponse(GetMemberInfoResponse response) {
						Activity activity = getActivity();
						// action after response received
						if (activity != null
								&& activity instanceof RequestStateListener) {
							((RequestStateListener) activity)
							.onRequestStateChanged(false);
						}

						// check response
						UserUtil userUtil = UserUtil.getInstance(activity);
						ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
						ErrorUtil.ApiError error = null;
						final Intent intent = new Intent(getActivity(),
								LoginActivity.class);
						// Same two-stage check as the relogin call: result code, then data
						// response code, with missing data treated as the default error.
						if (response == null) {
							error = ErrorUtil.ERROR_DEFAULT;
						} else {
							error = errorUtil.getApiError(
									"GetMemberInfo",
									response.getResult());
						}

						if (error == null && response.getData() != null) {
							error = errorUtil.getApiError(
									"GetMemberInfo", response
									.getData().getResponseCode());
						} else if (error == null) {
							error = ErrorUtil.ERROR_DEFAULT;
						}

						// handling result from server
						if (error == null) {
							// success
							// update UI with member info
							lastInfo = response.getData().getMemberInfo();
							// A profile is shown only for members verified by both email and SMS;
							// otherwise the user gets an error dialog and the host is told the
							// load failed.
							if (lastInfo != null
									&& lastInfo.isEmailVerified()
									&& lastInfo.isSmsVerified()) {
								// Set before restoring so restoreApiData will not fetch again for
								// this view.
								initProfile = true;
								restoreMemberInfo();
								restorePromotion();
							} else {
							    // The message uses the default error's text and code even though
							    // the request itself succeeded.
							    FormUtil.simpleDialog(
										getActivity(),
										getString(R.string.common_err_title),	// title
										String.format(
												getString(ErrorUtil.ERROR_DEFAULT.getStringId()),
												ErrorUtil.ERROR_DEFAULT.getErrorCode()),	// message,
										R.string.common_confirm,	// textButton
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,	int which) {
											    Activity activity = getActivity();
												if (activity != null
														&& activity instanceof ProfileFragmentListener) {
													((ProfileFragmentListener) activity)
													.onProfileLoadError();
												}
												dialog.dismiss();
											}
										});
							}
						} else {
							// This error code either retries with a fresh login, when the user
							// chose to keep the session, or signs out to the login screen.
							if ("2088".equals(error.getErrorCode())) {
								if (userUtil.getLoginInfo().isKeepSession()) {
									// keep session checked
									sendReloginRequest();
								} else {
									// keep session not checked, force logout
									userUtil.clear();
									intent.putExtra("SESSION_EXPIRED", true);
									startActivityForResult(intent, Constants.ACT_REQ_RELOGIN);
								}

							} else if ("90244".equals(error.getErrorCode())) {
								// 'deactivated' error code
								userUtil.clear();
								// The code's comment calls this code "deactivated"; it clears
								// login data and opens the login screen with the ACCOUNT_FROZEN
								// flag.
								intent.putExtra("ACCOUNT_FROZEN", true);
								startActivityForResult(intent, Constants.ACT_REQ_RELOGIN);
							} else {
								// failed
								FormUtil.simpleDialog(
										getActivity(),
										getString(R.string.common_err_title),	// title
										String.format(
												getString(ErrorUtil.ERROR_DEFAULT.getStringId()),
												ErrorUtil.ERROR_DEFAULT.getErrorCode()),	// message,
										R.string.common_confirm,	// textButton
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,	int which) {
												Activity activity = getActivity();
												if (activity != null
														&& activity instanceof ProfileFragmentListener) {
													((ProfileFragmentListener) activity)
													.onProfileLoadError();
												}
												dialog.dismiss();
											}
										});
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError vex) {
						Activity activity = getActivity();
						// action after response received
						if (activity != null
								&& activity instanceof RequestStateListener) {
							((RequestStateListener) activity)
							.onRequestStateChanged(false);
						}
						// A network failure here gives no dialog; it only reports the load error
						// to the host.
						if (activity != null
								&& activity instanceof ProfileFragmentListener) {
							((ProfileFragmentListener) activity)
							.onProfileLoadError();
						}
					}
				});

		// prepare ui to wait for send request finished
		Activity activity = getActivity();
		// Enables the busy state right after queuing; both callbacks turn it off.
		if (activity != null && activity instanceof RequestStateListener) {
			((RequestStateListener) activity).onRequestStateChanged(true);
		}
	}

	/**
	 * Reads identity and contact data from the stored login and the editable values from the form,
	 * then sends them in one request.
	 */
	public void sendSetInfoRequest() {
		final Activity activity = getActivity();
		UserUtil userUtil = UserUtil.getInstance(activity);

		UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
		int memberId = loginInfo.getMemberId();
		String cardId = loginInfo.getCardId();
		String accessToken = loginInfo.getAccessToken();
		final String email = loginInfo.getEmail();
		String countryCode = loginInfo.getCountryCode();
		String phone = loginInfo.getPhone();
		final String name = edtName.getText().toString();
		// Sex goes out as its picker index in text, or empty when never set; index 0 is sent as
		// "0".
		final String sexSelected = (selectedSex == SEX_NOT_SELECTED ? "" : String.valueOf(selectedSex));
		// Occupation is sent as its server id looked up by the picker index, with index 0 sent as
		// empty.
		final String occupationSelected = (selectedOccupation == 0 ? "" : lstOccupationId.get(selectedOccupation));
		final String areaSelected = (selectedArea == 0 ? "" : lstAreaId.get(selectedArea));
		// District is empty when either the area or the district is unspecified; otherwise it is
		// taken from the area's own id list.
		final String districtSelected = (selectedArea == 0 ? "" : selectedDistrict == 0 ? "" : lstDistrictIds.get(selectedArea).get(selectedDistrict));
		final boolean promoteSms = swtSms.isChecked();
		final boolean promoteEmail = swtEmail.isChecked();
		final boolean promotePhone = swtPhone.isChecked();
		// The combined flag is true only when all three channels are on.
		final boolean promoteAll = promoteSms && promoteEmail && promotePhone;

		ApiHelper apiHelper = new ApiHelper(getActivity());
		// The stored email is passed as both old and new email, so this request never changes the
		// address.
		apiHelper.setMemberInfo(memberId, cardId, accessToken, email, // old email
				email, // new email
				FormUtil.getCountryCode(countryCode),
				phone, dob, name, sexSelected/* sex */, occupationSelected/* occupation */,
				areaSelected/* area */, districtSelected,	promoteAll, promoteSms,
				promoteEmail, promotePhone,	new Response.Listener<SetMemberInfoResponse>() {
					@Override
					public void onResponse(SetMemberInfoResponse response) {
						// action after response complete
						Activity activity = getActivity();

						// check response
						ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
						ErrorUtil.ApiError error = null;
						if (response == null) {
							error = ErrorUtil.ERROR_DEFAULT;
						} else {
							error = errorUtil.getApiError("SetMemberInfo",
									response.getResult());
						}

						// There is no default-error fallback here, so a good result with no data
						// counts as success.
						if (error == null && response.getData() != null) {
							error = errorUtil.getApiError("SetMemberInfo",
									response.getData().getResponseCode());
						}

						// reset values depends on response
						if (error == null) {
							// success
							lastInfo.setName(name);
							// Updates the cached info in place so later panel opens show the saved
							// values without another fetch; area and district in the cache stay as
							// they were.
							lastInfo.setDob(dob);
							lastInfo.setOccupation(occupationSelected);
							lastInfo.setSex(sexSelected);
							lastInfo.setPromotionSms(swtSms.isChecked());
							lastInfo.setPromotionEmail(swtEmail.isChecked());
							lastInfo.setPromotionPhone(swtPhone.isChecked());

							// reset personal info display
							txtName.setText(edtName.getText());
							// Re-renders from dob, which validateDob replaced, so the summary
							// shows the new month and day and the date fields lock.
							restoreDateValue();
							restoreDatePickerValues();
							txtOccupation.setText(edtOccupation.getText());
							// The sex summary here uses the picker label, including index 0, the
							// same as restoreMemberInfo.
							txtSex.setText(selectedSex == SEX_NOT_SELECTED ? "" :
								npkSex.getDisplayedValues()[selectedSex]);

							// reset promotion display
							txtPromotionSms.setText(swtSms.isChecked() ? R.string.common_accept : R.string.common_decline);
							txtPromotionEmail.setText(swtEmail.isChecked() ? R.string.common_accept : R.string.common_decline);
							txtPromotionPhone.setText(swtPhone.isChecked() ? R.string.common_accept : R.string.common_decline);

							// edit button display
							imgPersonal.setImageResource(R.drawable.profile_edit);
							imgPromotion.setImageResource(R.drawable.profile_edit);

							// default visibility state
							tlPersonal.setVisibility(View.VISIBLE);
							// Both panels return to summary mode together, whichever one was being
							// edited.
							llPersonal.setVisibility(View.GONE);
							tlPromotion.setVisibility(View.VISIBLE);
							llPromotion.setVisibility(View.GONE);

							// The success dialog has no title, only the update message.
							FormUtil.simpleDialog(
									activity,
									null,
									getString(R.string.err_profile_update),	// message,
									R.string.common_confirm,							// textButton
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,	int which) {
											dialog.dismiss();
											// Resetting with a null bundle clears both panel flags
											// and refreshes the menu, hiding the update button
											// after the user confirms.
											restoreComponentValues(null);
										}
									});

						} else {
							// failed
							personalShown = true;
							// Marks both panels as open so the update button comes back and the
							// user can retry without reopening a panel.
							promotionShown = true;
							activity.invalidateOptionsMenu();
							FormUtil.errorDialog(
									activity,
									String.format(getString(error.getStringId()),
											error.getErrorCode()), false);
						}
						// The busy state ends after the result has been handled, unlike the
						// network-error path where it ends first.
						if (activity != null
								&& activity instanceof RequestStateListener) {
							((RequestStateListener) activity).onRequestStateChanged(false);
						}
					}
				},
				// error listener
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError vex) {
						final Activity activity = getActivity();
						// action after response complete
						if (activity != null
								&& activity instanceof RequestStateListener) {
							((RequestStateListener) activity).onRequestStateChanged(false);
						}

						// reset personal panel to original
						personalShown = true;
						// Same retry state as a server-side failure, so the update button
						// reappears.
						promotionShown = true;
						activity.invalidateOptionsMenu();

						// handle error
						ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
						// With no network response the status code is empty, and ErrorUtil maps
						// that to a message.
						String statusCode = vex.networkResponse == null ? ""
								: String.valueOf(vex.networkResponse.statusCode);
						String error = errorUtil
								.getNetworkError(statusCode);
						FormUtil.networkDialog(activity, error, false);
					}
				});

		// prepare ui to wait for send request finished
		if (activity != null && activity instanceof RequestStateListener) {
			((RequestStateListener) activity).onRequestStateChanged(true);
		}
	}

}
