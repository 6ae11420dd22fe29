/*
 * Shows the stored email, country code and phone from UserUtil's login info, with two toggles
 * whose states are written to the default SharedPreferences. Either login control (the row in the
 * layout or the action-bar button) sets webValid, loads the terms page into a WebView overlay and
 * shows it. The WebViewClient turns the agree button on only when that load finishes while
 * webValid is still true. Agreeing saves the toggle states and calls sendLoginRequest with the
 * stored credentials and access token. The response then routes to email confirmation, SMS
 * confirmation, the drawer, a forced relogin or an error dialog. onStop cancels pending login
 * requests, and restoreComponentValues relies on the views that initComponents looks up.
 */
package com.syviria.fans.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.fans.Constants;
import com.syviria.fans.FansApplication;
import com.syviria.fans.R;
import com.syviria.fans.api.ApiHelper;
import com.syviria.fans.api.membership.LoginRequest;
import com.syviria.fans.api.membership.LoginResponse;
import com.syviria.fans.util.ErrorUtil;
import com.syviria.fans.util.FormUtil;
import com.syviria.fans.util.LogUtil;
import com.syviria.fans.util.RequestUtil;
import com.syviria.fans.util.UserUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * For verifying the accessToken or getting a new one, and then proceed to Drawer page.
 */
public class ConfirmLoginActivity extends ReloadableActivity {
    private static final String TAG = ConfirmLoginActivity.class.getSimpleName();

    /**
     * UI Views
     */
    private View rlLoading;
    /**
     * Terms overlay holding the WebView, its progress bar and the agree and cancel buttons. A
     * login control shows it; cancel or sendLoginRequest hides it.
     */
    private View rlTnc;
    private ProgressBar pgbTnc;
    private WebView webTnc;
    private Button btnTncAgree;
    private Button btnTncCancel;
    private View btnLogin;
    private Button abtnLogin;
    private TextView txtEmail;
    private TextView txtCountryCode;
    private TextView txtPhone;
    private ToggleButton swtKeepEmail;
    private ToggleButton swtKeepSession;

    /**
     *  Flag
     */
    private boolean webValid;


    @Override
    protected int getGAScreenId() {
        return R.string.ga_screen_confirm_login;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FansApplication.getOverflowMenu(this);
    }

    @Override
    public void saveComponentValues(Bundle args) {
        // Nothing is stored here, because restoreComponentValues reloads every value from UserUtil
        // rather than from the bundle.
        LogUtil.d(TAG, "saveComponentValues: " + (args == null ? "null" : "okay") );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        LogUtil.d(TAG, "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.login, menu);
        // Assumes the first item of the login menu has an action view containing the
        // actionbar_login button; a different menu layout would make the cast or the lookup fail.
        MenuItem mi = menu.getItem(0);
        abtnLogin = (Button) mi.getActionView().findViewById(R.id.actionbar_login);
        abtnLogin.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The no-cache headers, together with LOAD_NO_CACHE set in initTnc, keep a stale
                // copy of the terms from being shown and agreed to.
                Map<String, String> headers = new HashMap<String, String>(2);
                headers.put("Pragma", "no-cache");
                headers.put("Cache-Control", "no-cache");
                // Set before loading so that onPageFinished enables the agree button, unless
                // onReceivedError clears the flag during this load.
                webValid = true;
                webTnc.loadUrl(RequestUtil.getUrlWithUnixTime(getString(Constants.API_TNC_LOGIN)), headers);
                // The overlay appears at once; the progress bar shown by onPageStarted covers the
                // time until the page finishes.
                rlTnc.setVisibility(View.VISIBLE);
            }
        });
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        RequestQueue queue = FansApplication.getInstance().getRequestQueue();
        // Volley drops the requests queued under this tag and delivers no callbacks for them, so a
        // login reply cannot navigate or show dialogs after the screen stops.
        queue.cancelAll(LoginRequest.TAG);
    }

    @Override
    public void initComponents() {
        getActionBar().setDisplayShowHomeEnabled(false);
        setTitle(R.string.title_confirm_login);
        setContentView(R.layout.activity_confirm_login);
        txtEmail = (TextView) findViewById(R.id.confirm_login_txt_email);
        txtCountryCode = (TextView) findViewById(R.id.confirm_login_txt_country_code);
        txtPhone = (TextView) findViewById(R.id.confirm_login_txt_phone);
        btnLogin = findViewById(R.id.confirm_ll_login);
        // Same steps as the action-bar login button: mark the load valid, fetch the terms without
        // cache and show the overlay.
        btnLogin.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Map<String, String> headers = new HashMap<String, String>(2);
                headers.put("Pragma", "no-cache");
                headers.put("Cache-Control", "no-cache");
                webValid = true;
                webTnc.loadUrl(RequestUtil.getUrlWithUnixTime(getString(Constants.API_TNC_LOGIN)), headers);
                rlTnc.setVisibility(View.VISIBLE);
            }
        });
        swtKeepEmail = (ToggleButton) findViewById(R.id.confirm_login_swt_email);
        swtKeepEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Records the new toggle state as an on or off label before saving it.
                gaEvent(getGAScreenId(), R.string.ga_ecat_main, R.string.ga_eaction_keep_email, isChecked ? getString(R.string.ga_elabel_on) : getString(R.string.ga_elabel_off), null);
                // put the preference
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ConfirmLoginActivity.this);
                // commit writes synchronously, so the choice is on disk before any later login
                // step reads the preferences.
                sp.edit().putBoolean("PREF_LOGIN_KEEP_EMAIL", isChecked).commit();
            }
        });
        swtKeepSession = (ToggleButton) findViewById(R.id.confirm_login_swt_session);
        swtKeepSession.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                gaEvent(getGAScreenId(), R.string.ga_ecat_main, R.string.ga_eaction_keep_session, isChecked ? getString(R.string.ga_elabel_on) : getString(R.string.ga_elabel_off), null);
                // put the preference
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ConfirmLoginActivity.this);
                sp.edit().putBoolean("PREF_LOGIN_KEEP_SESSION", isChecked).commit();
            }
        });
        rlLoading = findViewById(R.id.loading_rl);
        // Called last, so the overlay views and webValid handling are ready before any login
        // control can be tapped.
        initTnc();
    }

    @Override
    public void restoreComponentValues(Bundle args) {
        LogUtil.d(TAG, "restoreComponentValues: " + (args == null ? "null" : "okay") );
        // Reads from UserUtil whether or not args is null, so a recreated screen always shows the
        // currently stored login data.
        UserUtil userUtil = UserUtil.getInstance(this);
        UserUtil.LoginInfo li = userUtil.getLoginInfo();
        String email = li.getEmail();
        String countryCode = li.getCountryCode();
        String phone = li.getPhone();
        txtEmail.setText(email);
        txtCountryCode.setText(countryCode);
        txtPhone.setText(phone);
        // setChecked fires the listeners set in initComponents when the state actually changes,
        // which rewrites the same preference and records an event.
        swtKeepEmail.setChecked(li.isKeepEmail());
        swtKeepSession.setChecked(li.isKeepSession());
    }

    private void initTnc() {
        rlTnc = findViewById(R.id.tnc_rl);
        pgbTnc = (ProgressBar) findViewById(R.id.tnc_pgb);

        webTnc = (WebView) findViewById(R.id.tnc_web);
        // JavaScript must be on for the terms page to reach the object registered below under the
        // name FansApp.
        webTnc.getSettings().setJavaScriptEnabled(true);
        webTnc.addJavascriptInterface(
            new Object() {
                @SuppressWarnings("unused")
                public void showAgreeButton() {
                    btnTncAgree.post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }, "FansApp"
        );
        webTnc.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webTnc.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String strUrl) {
                return strUrl.toLowerCase().startsWith("pageloaded://");
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each new page load greys out and disables the agree button, so the user cannot
                // agree until a load has finished without error.
                pgbTnc.setVisibility(View.VISIBLE);
                btnTncAgree.setEnabled(false);
                btnTncAgree.setBackgroundResource(R.drawable.bg_dropdown_disable);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pgbTnc.setVisibility(View.GONE);
                // An error reported during this load leaves webValid false, and the button then
                // stays disabled even though the page finished.
                if (webValid) {
                    btnTncAgree.setVisibility(View.INVISIBLE);
                    btnTncAgree.setEnabled(true);
                    btnTncAgree.setBackgroundResource(R.drawable.bg_shadow_orange);
                    btnTncAgree.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                // Clearing the flag here matters because onPageFinished still runs for a failed
                // load.
                webValid = false;
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        btnTncAgree = (Button) findViewById(R.id.tnc_btn_agree);
        btnTncAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an enabled button proceeds, which ties agreeing to a terms page that
                // finished loading without error.
                if (btnTncAgree.isEnabled()) {
                    // proceed login using the accessToken
                    UserUtil userUtil = UserUtil.getInstance(ConfirmLoginActivity.this);
                    UserUtil.LoginInfo li = userUtil.getLoginInfo();
                    String email = li.getEmail();
                    String password = li.getPassword();
                    String accessToken = li.getAccessToken();

                    // we have to update the keepEmail and keepSession toggle value first
                    userUtil.updateLoginInfo(email, password, swtKeepEmail.isChecked(), swtKeepSession.isChecked());
                    // send the request to refresh the accessToken
                    sendLoginRequest(email, password, false, accessToken);
                }
            }
        });

        btnTncCancel = (Button) findViewById(R.id.tnc_btn_cancel);
        btnTncCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only hides the overlay; the next tap on a login control reloads the page and
                // resets webValid.
                rlTnc.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Queues the login through ApiHelper, then hides the terms overlay and shows the loading view
     * straight away; the callbacks run later and hide the loading view again. The login flag
     * allows one retry on code 2088 when the keep-session setting is stored, and that retry passes
     * false, so there is at most one extra request.
     */
    public void sendLoginRequest(final String email, final String password, final boolean login, final String oldAccessToken) {
        (new ApiHelper(this)).login(email, password, true, login, oldAccessToken,
                new Response.Listener<LoginResponse>() {
                    @Override
                    public void onResponse(LoginResponse response) {
                        UserUtil userUtil = UserUtil.getInstance(getApplicationContext());
                        ErrorUtil errorUtil = ErrorUtil.getInstance(getApplicationContext());
                        ErrorUtil.ApiError error = null;

                        // check the error from the result code
                        if (response == null) {
                            error = ErrorUtil.ERROR_DEFAULT;
                        } else {
                            // A null ApiError means the result code is not an error for the
                            // MemberLogin2 API; anything else carries a string resource id and an
                            // error code.
                            error = errorUtil.getApiError("MemberLogin2", response.getResult());
                        }
                        // Two levels are checked. For example, a good result with a data block is
                        // judged again by the data's response code, while a good result without
                        // data becomes ERROR_DEFAULT.
                        if (error == null && response.getData() != null) {
                            // this means it is a successful call, but there is some business logic inside the data\responseCode
                            error = errorUtil.getApiError("MemberLogin2", response.getData().getResponseCode());
                        } else if (error == null) {
                            // a good result code without its data block is the general error
                            error = ErrorUtil.ERROR_DEFAULT;
                        }

                        if (error == null) {
                            // no error, update the loginInfo
                            userUtil.updateLoginInfo(email, FormUtil.parseCountryCode(response.getData().getCountryCode()), response.getData().getPhone(),
                                    response.getAccessToken(), response.getData().getMemberToken(), response.getData().getMemberId(), response.getData().getCardNumber(),
                                    response.getData().isEmailVerified(), response.getData().isSmsVerified());

                            Intent i = null;
                            // Email verification is checked first, so an account with neither
                            // email nor SMS verified goes to the email screen.
                            if (!response.getData().isEmailVerified()) {
                                // go to confirm email
                                i = new Intent(ConfirmLoginActivity.this, ConfirmEmailActivity.class);
                            } else if (!response.getData().isSmsVerified()) {
                                // go to confirm sms
                                i = new Intent(ConfirmLoginActivity.this, ConfirmSmsActivity.class);
                            } else {
                                // go to drawer
                                i = new Intent(ConfirmLoginActivity.this, DrawerActivity.class);
                            }
                            // CLEAR_TOP removes any activities above an existing instance of the
                            // target in the task. This activity then finishes, so Back does not
                            // return to it.
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                            ConfirmLoginActivity.this.finish();
                        } else {
                            if ("2088".equals(error.getErrorCode())) {
                                // Retries with the same email, password and old token only when
                                // the stored login info keeps the session and this call allowed a
                                // retry.
                                if (userUtil.getLoginInfo().isKeepSession() && login) {
                                    // relogin
                                    sendLoginRequest(email, password, false, oldAccessToken);
                                } else {
                                    // 2088, session expired, force to login and get the new token
                                    userUtil.clear();
                                    // Starts for a result under ACT_REQ_RELOGIN, with
                                    // SESSION_EXPIRED set, after clear() has wiped the stored
                                    // login.
                                    startActivityForResult(new Intent(ConfirmLoginActivity.this, LoginActivity.class).putExtra("SESSION_EXPIRED", true), Constants.ACT_REQ_RELOGIN);
                                }
                            } else if (R.string.api_code_90241 == error.getStringId()) {
                                // unverified email
                                Intent i = new Intent(ConfirmLoginActivity.this, ConfirmEmailActivity.class);
                                startActivity(i);
                                ConfirmLoginActivity.this.finish();
                            } else if (R.string.api_code_90242 == error.getStringId()) {
                                // unverified sms
                                Intent i = new Intent(ConfirmLoginActivity.this, ConfirmSmsActivity.class);
                                startActivity(i);
                                ConfirmLoginActivity.this.finish();
                            } else if ("90244".equals(error.getErrorCode())) {
                                // frozen account
                                userUtil.clear();
                                // Unlike the other branches, this one does not finish, so this
                                // screen stays under LoginActivity.
                                startActivity(new Intent(ConfirmLoginActivity.this, LoginActivity.class).putExtra("ACCOUNT_FROZEN", true));
                            } else {
                                // The error's message resource is used as a format string with the
                                // error code as its argument.
                                FormUtil.errorDialog(ConfirmLoginActivity.this, String.format(
                                    getString(error.getStringId()), error.getErrorCode() ), false);
                            }
                        }
                        // Runs after every branch, including those that start another screen and
                        // finish this one.
                        rlLoading.setVisibility(View.GONE);
                    }
                }, 
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError vex) {
                        // Volley leaves networkResponse null when no HTTP reply arrived, such as
                        // on a timeout; an empty code is then passed to getNetworkError.
                        rlLoading.setVisibility(View.GONE);
                        ErrorUtil errorUtil = ErrorUtil.getInstance(getApplicationContext());
                        FormUtil.networkDialog(
                            ConfirmLoginActivity.this,
                            errorUtil.getNetworkError(vex.networkResponse == null ? "" : String.valueOf(vex.networkResponse.statusCode)),
                            false
                        );
                    }
                }
        );

        // Runs synchronously right after queueing, before any callback, so the loading view covers
        // the wait.
        rlTnc.setVisibility(View.GONE);
        rlLoading.setVisibility(View.VISIBLE);
    }
}
