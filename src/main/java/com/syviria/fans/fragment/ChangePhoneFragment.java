/*
 * Lets the member change their phone number. The user picks a country code from a number-picker
 * dialog, types the new phone twice, enters the account password and taps the action-bar button. A
 * valid form starts four API calls in a row, each sent from the previous one's success callback:
 * log in again with the stored email and hashed password, fetch the member profile, write the
 * profile back with only country code and phone replaced, then request a verification resend. Each
 * call raises the host's busy state when sent and lowers it in both callbacks. Field text, country
 * index and invalid flags go through a Bundle keyed by STATE_KEYS.
 */
package com.syviria.fans.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.fans.Constants;
import com.syviria.fans.FansApplication;
import com.syviria.fans.R;
import com.syviria.fans.activity.LoginActivity;
import com.syviria.fans.api.ApiHelper;
import com.syviria.fans.api.membership.GetMemberInfoRequest;
import com.syviria.fans.api.membership.GetMemberInfoResponse;
import com.syviria.fans.api.membership.LoginRequest;
import com.syviria.fans.api.membership.LoginResponse;
import com.syviria.fans.api.membership.ResendEmailRequest;
import com.syviria.fans.api.membership.ResendEmailResponse;
import com.syviria.fans.api.membership.SetMemberInfoRequest;
import com.syviria.fans.api.membership.SetMemberInfoResponse;
import com.syviria.fans.interfacz.RequestStateListener;
import com.syviria.fans.util.ErrorUtil;
import com.syviria.fans.util.FormUtil;
import com.syviria.fans.util.LogUtil;
import com.syviria.fans.util.SecretUtil;
import com.syviria.fans.util.UserUtil;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;

/**
 * Fragment that holds the form widgets and the request chain; the index into
 * Constants.COUNTRY_CODES and the field contents are the state shared by the dialog, validation
 * and the later requests.
 */
public class ChangePhoneFragment extends ReloadableFragment {

    /**
     * Host activities implement this to hear that the whole chain has finished; it is called only
     * after the user confirms the final success dialog, and only if the activity is still attached
     * and implements it.
     */
    public static interface ChangePhoneFragmentListener {
        void onChangePhoneSuccess();
    }

    private static final String TAG = ChangePhoneFragment.class.getSimpleName();

    /**
     * Bundle keys, read by position: 0 country index, 1 phone, 2 password, 3 password input type,
     * 5 to 8 phone invalid flag, password invalid flag, confirm phone and confirm invalid flag.
     * Index 4 is never read or written by the save and restore methods.
     */
    private static final String[] STATE_KEYS = new String[] {
        "COUNTRY_CODE", "PHONE", "PASSWORD", "PASSWORD_VISIBLE",
        "VALID_PHONE", "INVALID_PHONE", "INVALID_PASSWORD",
        "CONFIRM_PHONE",
        "INVALID_CONFIRM"
    };

    private Button btnSubmit;

    private NumberPicker npkCountryCode;
    /**
     * Built once in initComponents and reused, so each tap on the country code label shows the
     * same dialog instead of building a new one.
     */
    private AlertDialog npkDialog;

    /**
     * Index into Constants.COUNTRY_CODES and the parallel Constants.PHONE_LENGTH array, so it must
     * stay between 0 and COUNTRY_CODES.length - 1; it changes only when the dialog's confirm
     * button is pressed or a Bundle is restored.
     */
    private int selectedCountryCode;

    private TextView txtCountryCode;

    private EditText edtPhone;

    private EditText edtPassword;

    private TextView txtConfirmCode;

    private EditText edtConfirmPhone;

    /**
     * Square tap target on the right of the password field that switches the password between
     * masked and visible.
     */
    private View rlPassword;

    /**
     * Set by validateForm and saved in the Bundle, so a red field background survives a rotation
     * or reload.
     */
    private boolean invalidPhone = false;
    private boolean invalidPassword = false;
    private boolean invalidConfirm = false;

    @Override
    protected int getGAScreenId() {
        return R.string.ga_screen_change_password;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.activity_change_phone, null);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        LogUtil.d(TAG, "onCreateOptionsMenu");

        // Clearing first removes any items already in the menu, so the first item after inflating
        // is this fragment's update item, which getItem(0) below depends on.
        menu.clear();

        inflater.inflate(R.menu.update, menu);

        // The update item uses a custom action view, so the click is caught on the button inside
        // it rather than through onOptionsItemSelected.
        View actionView = menu.getItem(0).getActionView();

        btnSubmit = (Button) actionView.findViewById(R.id.actionbar_update);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateProfile();
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void restoreApiData() {
    }

    @Override
    public void cancelApi() {
        // All four request types share the application's queue and are cancelled by tag, so
        // whichever step of the chain is in flight is dropped and its callbacks do not run.
        RequestQueue queue = FansApplication.getInstance().getRequestQueue();
        queue.cancelAll(LoginRequest.TAG);
        queue.cancelAll(GetMemberInfoRequest.TAG);
        queue.cancelAll(SetMemberInfoRequest.TAG);
        queue.cancelAll(ResendEmailRequest.TAG);
    }

    @Override
    public void initComponents() {
        setTitle(R.string.title_profile);

        // Starts at the first country; restoreComponentValues later sets it again, from the Bundle
        // or back to 0.
        selectedCountryCode = 0;

        final int maxValue = Constants.COUNTRY_CODES.length - 1;

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View npkView = inflater.inflate(R.layout.dialog_country_code, null);

        npkCountryCode = (NumberPicker) npkView.findViewById(R.id.country_code_npk);
        // Turning wrapping off keeps the wheel from jumping from the last country code back to the
        // first.
        npkCountryCode.setWrapSelectorWheel(false);
        npkCountryCode.setMinValue(0);
        npkCountryCode.setMaxValue(maxValue);
        npkCountryCode.setDisplayedValues(Constants.COUNTRY_CODES);
        // Blocking descendant focus stops the picker's inner text field from taking focus, so the
        // soft keyboard does not open and codes cannot be typed in.
        npkCountryCode.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        npkDialog = new AlertDialog.Builder(getActivity())
        .setTitle(R.string.registration_district_select)
        .setView(npkView)
        .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Example: confirming at picker index 2 shows COUNTRY_CODES[2] on both labels and
                // limits both phone fields to PHONE_LENGTH[2] characters.
                selectedCountryCode = npkCountryCode.getValue();
                String countryCode = Constants.COUNTRY_CODES[selectedCountryCode];
                int phoneLength = Constants.PHONE_LENGTH[selectedCountryCode];

                txtCountryCode.setText(countryCode);
                txtConfirmCode.setText(countryCode);

                edtPhone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(phoneLength)});
                // Both phone fields are cleared because a number typed for the previous country
                // could be longer than the new limit or belong to another format.
                edtPhone.setText("");

                edtConfirmPhone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(phoneLength)});
                edtConfirmPhone.setText("");
            }
        })
        .create();

        txtCountryCode = (TextView) findViewById(R.id.change_phone_txt_country_code);
        txtCountryCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Moving the picker to the stored index first means that closing the dialog
                // without confirming, then opening it again, shows the last confirmed code instead
                // of the wheel's abandoned position.
                npkCountryCode.setValue(selectedCountryCode);
                npkDialog.show();
            }
        });

        edtPhone = (EditText) findViewById(R.id.change_phone_edt_phone);

        edtPassword = (EditText) findViewById(R.id.change_phone_edt_password);

        rlPassword = findViewById(R.id.change_phone_rl_password);
        // The toggle needs the password field's measured height, which is known only after layout,
        // so this listener waits for a layout pass.
        rlPassword.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int length = edtPassword.getMeasuredHeight();
                // Layout passes that report a height of 0 are skipped and the listener stays
                // registered; the first positive height makes the toggle a square of that size and
                // then removes the listener, so the resize happens once.
                if (length > 0) {
                    // New params replace whatever the layout file set, keeping only the
                    // right-parent alignment added on the next line.
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(length, length);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    rlPassword.setLayoutParams(layoutParams);
                    rlPassword.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
        rlPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A visible password (HideReturnsTransformationMethod) becomes masked, and
                // anything else becomes visible, so the first tap's result depends on the
                // transformation set in the layout.
                edtPassword.setTransformationMethod(edtPassword.getTransformationMethod() instanceof HideReturnsTransformationMethod ? PasswordTransformationMethod.getInstance() : HideReturnsTransformationMethod.getInstance());
                edtPassword.invalidate();
            }
        });

        txtConfirmCode = (TextView) findViewById(R.id.change_phone_txt_confirm_code);

        edtConfirmPhone = (EditText) findViewById(R.id.change_phone_edt_confirm_phone);

        // The keyboard is hidden only when some view holds focus, since the window token is taken
        // from the focused view.
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void saveComponentValues(Bundle outState) {
        LogUtil.d(TAG, "saveComponentValues: " + (outState == null ? "null" : "okay"));

        outState.putInt(STATE_KEYS[0], selectedCountryCode);
        outState.putString(STATE_KEYS[1], edtPhone.getText().toString());
        outState.putString(STATE_KEYS[2], edtPassword.getText().toString());
        // The stored value is the field's input type, not a boolean, and restoreComponentValues
        // applies it with setInputType.
        outState.putInt(STATE_KEYS[3], edtPassword.getInputType());

        outState.putBoolean(STATE_KEYS[5], invalidPhone);
        outState.putBoolean(STATE_KEYS[6], invalidPassword);

        outState.putString(STATE_KEYS[7], edtConfirmPhone.getText().toString());
        outState.putBoolean(STATE_KEYS[8], invalidConfirm);
    }

    @Override
    public void restoreComponentValues(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            selectedCountryCode = savedInstanceState.getInt(STATE_KEYS[0]);
            String countryCode = Constants.COUNTRY_CODES[selectedCountryCode];
            int phoneLength = Constants.PHONE_LENGTH[selectedCountryCode];
            txtCountryCode.setText(countryCode);
            txtConfirmCode.setText(countryCode);

            // Length filters are set before the text is restored because TextView applies its
            // filters inside setText, so restored text is cut to the restored country's limit.
            edtPhone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(phoneLength)});

            edtConfirmPhone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(phoneLength)});

            edtPhone.setText(savedInstanceState.getString(STATE_KEYS[1]));
            // Only the background comes back from the saved invalid flag; the invalidPhone,
            // invalidPassword and invalidConfirm fields themselves stay as they are until
            // validateForm runs again.
            edtPhone.setBackgroundResource(savedInstanceState.getBoolean(STATE_KEYS[5]) ? R.drawable.bg_registration_edt_invalid : R.drawable.bg_registration_edt);

            edtPassword.setText(savedInstanceState.getString(STATE_KEYS[2]));
            edtPassword.setBackgroundResource(savedInstanceState.getBoolean(STATE_KEYS[6]) ? R.drawable.bg_registration_edt_invalid : R.drawable.bg_registration_edt);

            // Input type is set after the text so it replaces any change setText might cause; this
            // is separate from the transformation method that the toggle switches.
            edtPassword.setInputType(savedInstanceState.getInt(STATE_KEYS[3]));

            edtConfirmPhone.setText(savedInstanceState.getString(STATE_KEYS[7]));
            edtConfirmPhone.setBackgroundResource(savedInstanceState.getBoolean(STATE_KEYS[8]) ? R.drawable.bg_registration_edt_invalid : R.drawable.bg_registration_edt);
        }
        else {
            // With no saved state the form goes back to the first country and its phone length,
            // and field text is left as the layout set it.
            selectedCountryCode = 0;
            String countryCode = Constants.COUNTRY_CODES[selectedCountryCode];
            int phoneLength = Constants.PHONE_LENGTH[selectedCountryCode];
            txtCountryCode.setText(countryCode);
            txtConfirmCode.setText(countryCode);

            edtPhone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(phoneLength)});
            edtConfirmPhone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(phoneLength)});
        }
    }

    private boolean validateRepeat() {
        // Compares the new phone with the phone stored in the current login info and returns the
        // negation of FormUtil.validateMatch; validateForm treats false as the cpi_phone_repeat
        // error.
        String currentPhone = UserUtil.getInstance(getActivity()).getLoginInfo().getPhone();
        String phone = edtPhone.getText().toString();
        return !FormUtil.validateMatch(currentPhone, phone);
    }

    private boolean validatePhone() {
        // Both checks run on the raw field text and both must pass; the country code is not part
        // of the checked string.
        String phone = edtPhone.getText().toString();
        boolean phoneRequired = FormUtil.validateRequired(phone);
        boolean phoneValid = FormUtil.validatePhone(phone);
        return phoneRequired && phoneValid;
    }

    private boolean validateConfirm() {
        // Same two checks as validatePhone, applied to the confirmation field.
        String phone = edtConfirmPhone.getText().toString();
        boolean phoneRequired = FormUtil.validateRequired(phone);
        boolean phoneValid = FormUtil.validatePhone(phone);
        return phoneRequired && phoneValid;
    }

    private boolean validateDiff() {
        // Compares the two phone fields as typed; a false result gives the csi_err_confirmtel_diff
        // error.
        String phone = edtPhone.getText().toString();
        String confirmPhone = edtConfirmPhone.getText().toString();
        return FormUtil.validateMatch(phone, confirmPhone);
    }

    private boolean validatePasswordRequired() {
        String password = edtPassword.getText().toString();
        return FormUtil.validateRequired(password);
    }

    private boolean validatePasswordFormat() {
        String password = edtPassword.getText().toString();
        return FormUtil.validatePassword(password);
    }

    private List<String> validateForm() {
        // Every check below runs before any message is added, so every field's background and
        // invalid flag are refreshed in one pass even when several fields fail.
        List<String> errMsgs = new ArrayList<String>();

        boolean phoneValid = validatePhone();
        boolean phoneRepeat = validateRepeat();
        boolean confirmValid = validateConfirm();
        boolean phoneDiff = validateDiff();
        boolean passwordRequired = validatePasswordRequired();
        boolean passwordFormat = validatePasswordFormat();

        if (!phoneValid) {
            errMsgs.add(getString(R.string.err_phone_blank));
        }
        if (!phoneRepeat) {
            errMsgs.add(getString(R.string.cpi_phone_repeat));
        }
        // The phone field is red when either its format check or the repeat check fails. Example:
        // a correctly formatted phone for which validateRepeat returns false adds only
        // cpi_phone_repeat, yet still turns the field red.
        edtPhone.setBackgroundResource( phoneValid && phoneRepeat ? R.drawable.bg_registration_edt : R.drawable.bg_registration_edt_invalid);
        invalidPhone = !(phoneValid && phoneRepeat);

        if (!confirmValid) {
            errMsgs.add(getString(R.string.csi_err_confirmtel_blank));
        }
        if (!phoneDiff) {
            errMsgs.add(getString(R.string.csi_err_confirmtel_diff));
        }
        edtConfirmPhone.setBackgroundResource( confirmValid && phoneDiff ? R.drawable.bg_registration_edt : R.drawable.bg_registration_edt_invalid);
        invalidConfirm = !(confirmValid && phoneDiff);

        // A blank password reports only the blank message; the format message is added only for
        // non-blank passwords, but the red background uses both checks.
        if (!passwordRequired) {
            errMsgs.add(getString(R.string.err_password_blank));
        }
        else if (!passwordFormat) {
            errMsgs.add(getString(R.string.err_password_format));
        }
        edtPassword.setBackgroundResource( passwordRequired && passwordFormat ? R.drawable.bg_registration_edt : R.drawable.bg_registration_edt_invalid);
        invalidPassword = !(passwordRequired && passwordFormat);

        // An empty list means the form passed every check.
        return errMsgs;
    }

    private void updateProfile() {
        // Nothing is sent unless every check passes; otherwise all collected messages are shown
        // together in one error dialog.
        List<String> errMsgs = validateForm();
        if (errMsgs.size() == 0) {
            UserUtil userUtil = UserUtil.getInstance(getActivity());
            UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();

            // The email and access token come from stored login info, not from the form, so the
            // user must already be logged in.
            String email = loginInfo.getEmail();
            String password = edtPassword.getText().toString();
            String accessToken = loginInfo.getAccessToken();

            // The password is sent as a SHA-256 string made by SecretUtil, never as the raw text.
            sendResetPhoneRequest(email, SecretUtil.getSHA256String(password), accessToken);
        }
        else {
            FormUtil.errorDialog(getActivity(), FormUtil.getErrorMessages(errMsgs), false);
        }
    }

    /**
     * First step of the chain: a login with the stored email and the hashed password from the form
     * confirms the password and returns current member data and a token for the later steps.
     */
    public void sendResetPhoneRequest(final String email, String password,
            final String accessToken) {
        ApiHelper apiHelper = new ApiHelper(getActivity());
        apiHelper.login(email, password, true, true, accessToken, new Response.Listener<LoginResponse>() {
            @Override
            public void onResponse(LoginResponse response) {
                Activity activity = getActivity();
                // Busy state goes off at the start of each callback, whatever the outcome, to
                // match the true value set after the request was handed off.
                if (activity != null && activity instanceof RequestStateListener) {
                    ((RequestStateListener)activity).onRequestStateChanged(false);
                }

                UserUtil userUtil = UserUtil.getInstance(activity);
                ErrorUtil errorUtil = ErrorUtil.getInstance(activity);

                ErrorUtil.ApiError apiError = null;
                if (response == null) {
                    apiError = ErrorUtil.ERROR_DEFAULT;
                }
                else {
                    apiError = errorUtil.getApiError("MemberLogin2", response.getResult());
                }

                // Runs only when the top-level result code maps to no error. A null response never
                // reaches getData() here, because apiError is already ERROR_DEFAULT by then. A
                // missing data block is taken as the default error.
                if (apiError == null && response.getData() != null) {
                    apiError = errorUtil.getApiError("MemberLogin2", response.getData().getResponseCode());
                }
                else if (apiError == null) {
                    apiError = ErrorUtil.ERROR_DEFAULT;
                }

                if (apiError == null) {
                    // Stored login info is overwritten with the login response, keeping the email
                    // that was sent; the next step reads memberId, cardId and accessToken from
                    // this updated store.
                    userUtil.updateLoginInfo(email,
                            FormUtil.parseCountryCode(response.getData().getCountryCode()),
                            response.getData().getPhone(),
                            response.getAccessToken(),
                            response.getData().getMemberToken(),
                            response.getData().getMemberId(),
                            response.getData().getCardNumber(),
                            response.getData().isEmailVerified(),
                            response.getData().isSmsVerified());

                    // The next step takes the member id and access token directly from this
                    // response.
                    sendGetInfoRequest(response.getData().getMemberId(), response.getAccessToken());
                }
                else {
                    // For these two error codes the stored login is cleared and LoginActivity
                    // opens for a result with a SESSION_EXPIRED or ACCOUNT_FROZEN extra, so the
                    // chain stops there.
                    if ("2088".equals(apiError.getErrorCode())) {
                        userUtil.clear();
                        startActivityForResult(new Intent(getActivity(), LoginActivity.class).putExtra("SESSION_EXPIRED", true), Constants.ACT_REQ_RELOGIN);
                    }
                    else if ("90244".equals(apiError.getErrorCode())) {
                        userUtil.clear();
                        startActivityForResult(new Intent(getActivity(), LoginActivity.class).putExtra("ACCOUNT_FROZEN", true), Constants.ACT_REQ_RELOGIN);
                    }
                    else {
                        // Other errors show the error's string resource formatted with its error
                        // code as the argument.
                        FormUtil.errorDialog(getActivity(), String.format(getString(apiError.getStringId()), apiError.getErrorCode()), false);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError vex) {
                Activity activity = getActivity();
                if (activity != null && activity instanceof RequestStateListener) {
                    ((RequestStateListener)activity).onRequestStateChanged(false);
                }

                ErrorUtil util = ErrorUtil.getInstance(activity);

                // With no HTTP response, such as a timeout or no connection, no status code
                // exists, so an empty code is passed to getNetworkError.
                String responseCode = vex.networkResponse == null ? "" : String.valueOf(vex.networkResponse.statusCode);
                FormUtil.networkDialog(activity, util.getNetworkError(responseCode), false);
            }
        });

        // Busy state is raised only after the request has been handed to ApiHelper.
        Activity activity = getActivity();
        if (activity != null && activity instanceof RequestStateListener) {
            ((RequestStateListener)activity).onRequestStateChanged(true);
        }
    }

    /**
     * Second step: fetches the member's current profile so the update request can send every field
     * back unchanged except the phone.
     */
    public void sendGetInfoRequest(int memberId, String accessToken) {
        ApiHelper apiHelper = new ApiHelper(getActivity());
        apiHelper.getMemberInfo(memberId, accessToken, new Response.Listener<GetMemberInfoResponse>() {
            @Override
            public void onResponse(GetMemberInfoResponse response) {
                Activity activity = getActivity();
                if (activity != null && activity instanceof RequestStateListener) {
                    ((RequestStateListener)activity).onRequestStateChanged(false);
                }

                UserUtil userUtil = UserUtil.getInstance(activity);
                ErrorUtil errorUtil = ErrorUtil.getInstance(activity);

                ErrorUtil.ApiError apiError = null;
                if (response == null) {
                    apiError = ErrorUtil.ERROR_DEFAULT;
                }
                else {
                    apiError = errorUtil.getApiError("GetMemberInfo", response.getResult());
                }

                // Same two-level check as the login step: the top-level result first, then the
                // data block's response code, with a missing data block counted as the default
                // error.
                if (apiError == null && response.getData() != null) {
                    apiError = errorUtil.getApiError("GetMemberInfo", response.getData().getResponseCode());
                }
                else if (apiError == null) {
                    apiError = ErrorUtil.ERROR_DEFAULT;
                }

                if (apiError == null) {
                    // A successful response with no memberInfo stops the chain with the default
                    // error, since the update request needs every profile field.
                    if (response.getData().getMemberInfo() != null) {
                        UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();

                        String email = loginInfo.getEmail();
                        String cardId = loginInfo.getCardId();
                        int memberId = loginInfo.getMemberId();
                        // These values come from login info that the login step has just updated,
                        // not from the getInfo response's parameters.
                        String accessToken = loginInfo.getAccessToken();

                        // The new country code and phone are read from the widgets when this
                        // response arrives, so edits made while the requests are running are what
                        // gets sent.
                        String cc = txtCountryCode.getText().toString();
                        String no = edtPhone.getText().toString();

                        GetMemberInfoResponse.MemberCardResponseData.MemberInfo memberInfo = response.getData().getMemberInfo();

                        // The stored email fills both the registerEmail and email parameters, so
                        // the email is left as it is.
                        sendSetInfoRequest(memberId,
                                cardId,
                                accessToken,
                                email,
                                email,
                                FormUtil.getCountryCode(cc),
                                no,
                                memberInfo.getDob(),
                                memberInfo.getName(),
                                memberInfo.getSex(),
                                memberInfo.getOccupation(),
                                memberInfo.getArea(),
                                memberInfo.getDistrict(),
                                memberInfo.isPromotion(),
                                memberInfo.isPromotionSms(),
                                memberInfo.isPromotionEmail(),
                                memberInfo.isPromotionPhone());
                    }
                    else {
                        FormUtil.errorDialog(getActivity(), String.format(getString(ErrorUtil.ERROR_DEFAULT.getStringId()), ErrorUtil.ERROR_DEFAULT.getErrorCode()), true);
                    }
                }
                else {
                    FormUtil.errorDialog(getActivity(), String.format(getString(apiError.getStringId()), apiError.getErrorCode()), false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError vex) {
                Activity activity = getActivity();
                if (activity != null && activity instanceof RequestStateListener) {
                    ((RequestStateListener)activity).onRequestStateChanged(false);
                }

                ErrorUtil util = ErrorUtil.getInstance(activity);

                String responseCode = vex.networkResponse == null ? "" : String.valueOf(vex.networkResponse.statusCode);
                FormUtil.networkDialog(activity, util.getNetworkError(responseCode), false);
            }
        });

        Activity activity = getActivity();
        if (activity != null && activity instanceof RequestStateListener) {
            ((RequestStateListener)activity).onRequestStateChanged(true);
        }
    }

    /**
     * Third step: writes the full profile back with the new country code and phone and every other
     * field as fetched.
     */
    public void sendSetInfoRequest(int memberId,
            String cardId,
            String accessToken,
            String registerEmail,
            String email,
            int countryCode,
            String phone,
            LocalDateTime dob,
            String name,
            String sex,
            String occupation,
            String area,
            String district,
            boolean promotion,
            boolean promoteSms,
            boolean promoteEmail,
            boolean promotePhone) {
        ApiHelper apiHelper = new ApiHelper(getActivity());
        apiHelper.setMemberInfo(memberId,
                cardId,
                accessToken,
                registerEmail,
                email,
                countryCode,
                phone,
                dob,
                name,
                sex,
                occupation,
                area,
                district,
                promotion,
                promoteSms,
                promoteEmail,
                promotePhone,
                new Response.Listener<SetMemberInfoResponse>() {

                    @Override
                    public void onResponse(SetMemberInfoResponse response) {
                        Activity activity = getActivity();
                        if (activity != null && activity instanceof RequestStateListener) {
                            ((RequestStateListener)activity).onRequestStateChanged(false);
                        }

                        ErrorUtil errorUtil = ErrorUtil.getInstance(activity);

                        ErrorUtil.ApiError apiError = null;
                        if (response == null) {
                            apiError = ErrorUtil.ERROR_DEFAULT;
                        }
                        else {
                            apiError = errorUtil.getApiError("SetMemberInfo", response.getResult());
                        }

                        // Unlike the login and getInfo steps, no else branch sets the default
                        // error here, so a response whose top-level result maps to no error and
                        // whose data block is null follows the success branch.
                        if (apiError == null && response.getData() != null) {
                            apiError = errorUtil.getApiError("SetMemberInfo", response.getData().getResponseCode());
                        }

                        if (apiError == null) {
                            // The new country code label text and phone are stored in default
                            // SharedPreferences, and commit writes them synchronously before the
                            // resend step starts.
                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            SharedPreferences.Editor ed = sp.edit();
                            ed.putString("PREF_LOGIN_COUNTRY_CODE", txtCountryCode.getText().toString());
                            ed.putString("PREF_LOGIN_PHONE", edtPhone.getText().toString());
                            ed.commit();

                            resendEmailRequest();
                        }
                        else if (R.string.api_code_90315 == apiError.getStringId()) {
                            edtPhone.setBackgroundResource(R.drawable.bg_registration_edt_invalid);
                            FormUtil.errorDialog(getActivity(), String.format(getString(R.string.cpi_api_code_90315), apiError.getErrorCode()), false);
                        }
                        else {
                            FormUtil.errorDialog(getActivity(), String.format(getString(apiError.getStringId()), apiError.getErrorCode()), false);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError vex) {
                        Activity activity = getActivity();
                        if (activity != null && activity instanceof RequestStateListener) {
                            ((RequestStateListener)activity).onRequestStateChanged(false);
                        }

                        ErrorUtil util = ErrorUtil.getInstance(activity);

                        String responseCode = vex.networkResponse == null ? "" : String.valueOf(vex.networkResponse.statusCode);
                        FormUtil.networkDialog(activity, util.getNetworkError(responseCode), false);
                    }
                });

        Activity activity = getActivity();
        if (activity != null && activity instanceof RequestStateListener) {
            ((RequestStateListener)activity).onRequestStateChanged(true);
        }
    }

    /**
     * Last step: asks the server to send a verification message again; it takes no arguments and
     * builds no request data in this fragment.
     */
    public void resendEmailRequest() {
        ApiHelper apiHelper = new ApiHelper(getActivity());
        apiHelper.resendEmail(new Response.Listener<ResendEmailResponse>() {

            @Override
            public void onResponse(ResendEmailResponse response) {
                Activity activity = getActivity();
                if (activity != null && activity instanceof RequestStateListener) {
                    ((RequestStateListener)activity).onRequestStateChanged(false);
                }

                ErrorUtil errorUtil = ErrorUtil.getInstance(activity);

                ErrorUtil.ApiError apiError = null;
                if (response == null) {
                    apiError = ErrorUtil.ERROR_DEFAULT;
                }
                else {
                    apiError = errorUtil.getApiError("GenVerifyMessageStr", response.getResult());
                }

                // As in the update step, a null data block after a clean top-level result counts
                // as success.
                if (apiError == null && response.getData() != null) {
                    apiError = errorUtil.getApiError("GenVerifyMessageStr", response.getData().getResponseCode());
                }

                if (apiError == null) {
                    // On success the user sees a confirmation dialog, and the host is told only
                    // when they press its confirm button.
                    FormUtil.simpleDialog(activity, null, getString(R.string.csi_api_code_0), R.string.common_confirm,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The activity is fetched again at click time because the
                                    // fragment may have been detached while the dialog was
                                    // showing.
                                    Activity activity = getActivity();
                                    if (activity != null && activity instanceof ChangePhoneFragmentListener) {
                                        ((ChangePhoneFragmentListener)activity).onChangePhoneSuccess();
                                    }
                                }
                            });
                }
                else {
                    FormUtil.errorDialog(getActivity(), String.format(getString(apiError.getStringId()), apiError.getErrorCode()), false);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError vex) {
                Activity activity = getActivity();
                if (activity != null && activity instanceof RequestStateListener) {
                    ((RequestStateListener)activity).onRequestStateChanged(false);
                }

                ErrorUtil util = ErrorUtil.getInstance(activity);

                // Network failures are handled the same way in all four steps: an HTTP status code
                // if one arrived, mapped through ErrorUtil into a network dialog.
                String responseCode = vex.networkResponse == null ? "" : String.valueOf(vex.networkResponse.statusCode);
                FormUtil.networkDialog(activity, util.getNetworkError(responseCode), false);
            }
        });

        // Raised after the resend request is handed off, lowered in whichever callback runs.
        Activity activity = getActivity();
        if (activity != null && activity instanceof RequestStateListener) {
            ((RequestStateListener)activity).onRequestStateChanged(true);
        }
    }
}
