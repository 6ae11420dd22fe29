/*
 * Lets the user ask for a password reset for an email address. The email is validated on focus
 * loss and on submit, marking the field red and collecting messages. A valid form is sent as a
 * ForgetPasswordRequest on the shared Volley queue, which shows a success panel or a code-specific
 * error dialog. The email can be prefilled from the EMAIL extra on first start. After recreation,
 * the text, the invalidEmail flag and the success panel's visibility come back from the saved
 * bundle.
 */
package com.syviria.fans.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.fans.Constants;
import com.syviria.fans.FansApplication;
import com.syviria.fans.R;
import com.syviria.fans.api.membership.ForgetPasswordRequest;
import com.syviria.fans.api.membership.ForgetPasswordResponse;
import com.syviria.fans.util.ErrorUtil;
import com.syviria.fans.util.FormUtil;
import com.syviria.fans.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ForgetPasswordActivity extends ReloadableActivity {
    /**
     * Key used both for the intent extra that prefills the email and for the saved email text.
     */
    public static final String EMAIL = "EMAIL";

    private static final String TAG = ForgetPasswordActivity.class.getSimpleName();
    /**
     * Bundle keys looked up by position, so saveComponentValues and restoreComponentValues must
     * use the same index for each value.
     */
    private static final String[] STATE_KEYS = new String[] {
        EMAIL,
        "VALID_EMAIL",
        "INVALID_EMAIL",
        "SUCCESS_VISIBLE"
    };

    /**
     * UI Views
     */
    private View rlLoading;
    private EditText edtEmail;
    /**
     * Success panel made visible after a good reply; its close button finishes the screen.
     */
    private View llSuccess;
    private Button abtnSubmit;
    private Button btnSubmit;
    private Button btnSuccess;

    /**
     *  Flag
     */
    private boolean invalidEmail = false;

    @Override
    protected int getGAScreenId() {
        return R.string.ga_screen_forget_password;
    }

    @Override
    public void saveComponentValues(Bundle args) {
        LogUtil.d(TAG, "saveComponentValues: " + (args == null ? "null" : "okay") );
        // Saves the raw field text, the last validation result and whether the success panel is
        // showing.
        args.putString(STATE_KEYS[0], edtEmail.getText().toString());
        args.putBoolean(STATE_KEYS[2], invalidEmail);
        args.putBoolean(STATE_KEYS[3], llSuccess.getVisibility() == View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        LogUtil.d(TAG, "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.submit, menu);
        MenuItem mi = menu.getItem(0);
        abtnSubmit = (Button) mi.getActionView().findViewById(R.id.actionbar_submit);
        abtnSubmit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // An empty message list means the email passed, so the keyboard is hidden and the
                // request is sent; otherwise every message is combined into one dialog.
                List<String> errMsgs = validateForm();
                if (errMsgs.size() == 0) {
                    FansApplication.hideKeyboard(ForgetPasswordActivity.this);
                    sendForgetPasswordRequest();
                } else {
                    FormUtil.errorDialog(ForgetPasswordActivity.this, FormUtil.getErrorMessages(errMsgs), false);
                }
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void initComponents() {
        getActionBar().setDisplayShowHomeEnabled(false);
        setContentView(R.layout.activity_forget_password);
        setTitle(R.string.title_forget_password);
        // initialize/get components
        edtEmail = (EditText) findViewById(R.id.forget_password_edt_email);
        // Validating when the field loses focus marks the border red as soon as the user leaves
        // it; the returned messages are ignored here and shown only on submit.
        edtEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    validateForm();
                }
            }
        });
        // Hides the soft keyboard if some view already holds focus at this point.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        llSuccess = findViewById(R.id.forget_password_ll_success);
        btnSuccess = (Button) findViewById(R.id.forget_password_btn_success);
        btnSuccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rlLoading = findViewById(R.id.loading_rl);
    }

    @Override
    public void restoreComponentValues(Bundle args) {
        // A null bundle means a fresh start, so the email comes from the launching intent instead.
        if (args != null) {
            // restore states
            edtEmail.setText( args.getString(STATE_KEYS[0]) );
            // The flag and the red invalid background are restored from the saved flag without
            // checking the email again.
            invalidEmail = args.getBoolean(STATE_KEYS[2]);
            edtEmail.setBackgroundResource( invalidEmail ? R.drawable.bg_registration_edt_invalid : R.drawable.bg_registration_edt );
            llSuccess.setVisibility( (args.getBoolean(STATE_KEYS[3]) ? View.VISIBLE : View.GONE) );
        } else {
            // extra
            if (getIntent().getExtras() != null) {
                edtEmail.setText( getIntent().getExtras().getString(EMAIL) );
            }
        }
    }

    private boolean validateEmail() {
        String email = edtEmail.getText().toString();
        // The && stops after the required check, so blank input never reaches the format check.
        return FormUtil.validateRequired(email) && FormUtil.validateEmail(email);
    }

    private List<String> validateForm() {
        List<String> errMsgs = new ArrayList<String>();

        boolean validEmail = validateEmail();
        invalidEmail = !validEmail;
        edtEmail.setBackgroundResource(validEmail ? R.drawable.bg_registration_edt : R.drawable.bg_registration_edt_invalid);
        // Picks the message from the required check. For example, empty text gives
        // err_email_blank, and "abc" passes required but fails format, giving err_email_format.
        if (!validEmail) errMsgs.add(getString(FormUtil.validateRequired(edtEmail.getText().toString()) ? R.string.err_email_format : R.string.err_email_blank));
        return errMsgs;
    }

    public void sendForgetPasswordRequest() {
        String email = edtEmail.getText().toString();
        // The email is sent exactly as typed, with no trimming.
        HashMap<String, String> params = ForgetPasswordRequest.getParams(email);

        ForgetPasswordRequest strReq = new ForgetPasswordRequest(
            getString(Constants.API),
            params,
            new Response.Listener<ForgetPasswordResponse>() {
                @Override
                public void onResponse(ForgetPasswordResponse response) {
                    rlLoading.setVisibility(View.GONE);
                    ErrorUtil errorUtil = ErrorUtil.getInstance(getApplicationContext());
                    ErrorUtil.ApiError error = null;

                    // check the error from the result code
                    if (response == null) {
                        error = ErrorUtil.ERROR_DEFAULT;
                    } else {
                        error = errorUtil.getApiError("ForgetMemberPassword", response.getResult());
                    }
                    // There is no fallback when data is missing, so a good result code without a
                    // data block is treated as success here.
                    if (error == null && response.getData() != null) {
                        // this means it is a successful call, but there is some business logic inside the data\responseCode
                        error = errorUtil.getApiError("ForgetMemberPassword", response.getData().getResponseCode());
                    }

                    if (error == null) {
                        // ok
                        gaEvent(getGAScreenId(), R.string.ga_ecat_server, R.string.ga_eaction_forget_password_ok, null, null);
                        llSuccess.setVisibility(View.VISIBLE);
                    } else {
                        // error
                        gaEvent(getGAScreenId(), R.string.ga_ecat_server, R.string.ga_eaction_forget_password_fail, error.getErrorCode(), null);
                        // Codes 90194 and 90244 get this screen's own fpw_ messages; every other
                        // code uses the error's general string, with the code formatted in.
                        if (R.string.api_code_90194 == error.getStringId()) {
                            FormUtil.errorDialog(ForgetPasswordActivity.this, String.format(
                                getString(R.string.fpw_api_code_90194), error.getErrorCode() ), false);
                        } else if (R.string.api_code_90244 == error.getStringId()) {
                            FormUtil.errorDialog(ForgetPasswordActivity.this, String.format(
                                getString(R.string.fpw_api_code_90244), error.getErrorCode() ), false);
                        } else {
                            FormUtil.errorDialog(ForgetPasswordActivity.this, String.format(
                                getString(error.getStringId()), error.getErrorCode() ), false);
                        }
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError vex) {
                    ErrorUtil errorUtil = ErrorUtil.getInstance(getApplicationContext());
                    FormUtil.networkDialog(
                        ForgetPasswordActivity.this,
                        errorUtil.getNetworkError(vex.networkResponse == null ? "" : String.valueOf(vex.networkResponse.statusCode)),
                        false
                    );
                    rlLoading.setVisibility(View.GONE);
                }
            }
        );

        RequestQueue queue = FansApplication.getInstance().getRequestQueue();
        // Volley drops any earlier request queued under this tag before the new one is added, so
        // only the latest reset reply is delivered.
        queue.cancelAll(ForgetPasswordRequest.TAG);
        queue.add(strReq);

        rlLoading.setVisibility(View.VISIBLE);
    }
}
