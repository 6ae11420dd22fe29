/*
 * Builds the settings screen that opens FAQ, terms and privacy pages in one shared WebView, shows
 * an about panel, hands the user-guide click to the host activity, stores a push-notification flag
 * in default shared preferences and switches the app language. initComponents binds the views and
 * click handlers and must run before restoreComponentValues, which dereferences the language
 * buttons and the push toggle that initComponents finds. Overlays opened by the buttons are closed
 * one per back press through onBackPressed. A language switch updates the locale and restarts
 * DrawerActivity. For a logged-in member it also fetches the member info and, from that callback,
 * posts it back with the new language flag.
 */
package com.syviria.fans.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.volley.Response;
import com.syviria.fans.Constants;
import com.syviria.fans.FansApplication;
import com.syviria.fans.R;
import com.syviria.fans.activity.DrawerActivity;
import com.syviria.fans.api.ApiHelper;
import com.syviria.fans.api.membership.GetMemberInfoResponse;
import com.syviria.fans.api.membership.SetMemberInfoResponse;
import com.syviria.fans.interfacz.BackPressable;
import com.syviria.fans.interfacz.RequestStateListener;
import com.syviria.fans.util.ErrorUtil;
import com.syviria.fans.util.FormUtil;
import com.syviria.fans.util.LocaleUtil;
import com.syviria.fans.util.LogUtil;
import com.syviria.fans.util.RequestUtil;
import com.syviria.fans.util.UserUtil;
import com.syviria.fans.view.SegmentedGroup;

import org.joda.time.LocalDateTime;

/**
 * Displays the about and terms and condition page
 */
public class MoreFragment extends ReloadableFragment
        implements BackPressable {
    private static final String TAG = MoreFragment.class.getSimpleName();

    /**
     * Implemented by a host activity that wants the user-guide click; the click is dropped
     * silently if the activity does not implement it.
     */
    public interface MoreFragmentListener {
        public void onMoreTutorialClick();
    }

    private LinearLayout btnFAQ;
    private LinearLayout btnVersion;
    private LinearLayout btnUserGuide;
    private LinearLayout btnTNC;
    private LinearLayout btnPrivacy;

    private RelativeLayout rlAbout;

    private TextView txtVersion;

    /**
     * One WebView serves the FAQ, terms and privacy buttons, and each click replaces its page. Its
     * visibility is what onBackPressed checks first.
     */
    private WebView wvTNC;

    private SegmentedGroup swtLanguage;
    private RadioButton swtLanguageBtn1;
    private RadioButton swtLanguageBtn2;
    /**
     * True when the second language button is selected, which maps to LOCALE_ZH; false for the
     * first button, which maps to LOCALE_EN.
     */
    private boolean swtLanguageIsChecked = false;

    private ToggleButton swtPush;

    @Override
    protected int getGAScreenId() {
        return R.string.ga_screen_more;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtil.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Indicate that this fragment would like to influence the set of actions in the action bar
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.d(TAG, "onCreateView");
        View thisView = inflater.inflate(R.layout.activity_more, null);

        return thisView;
    }

    @Override
    public void saveComponentValues(Bundle savedInstanceState) {
    }

    /**
     * Needs initComponents to have run first, since it uses swtLanguageBtn1, swtLanguageBtn2,
     * swtLanguage and swtPush without null checks.
     */
    @Override
    public void restoreComponentValues(Bundle savedInstanceState) {
        // Reads the current locale rather than the bundle, and any locale other than LOCALE_EN
        // selects the second button. For example, LOCALE_ZH gives btn1 unchecked and btn2 checked.
        swtLanguageIsChecked = LocaleUtil.getCurrentLocale() != LocaleUtil.LOCALE.LOCALE_EN;
        if (swtLanguageIsChecked) {
            swtLanguageBtn1.setChecked(false);
            swtLanguageBtn2.setChecked(true);
        } else {
            swtLanguageBtn1.setChecked(true);
            swtLanguageBtn2.setChecked(false);
        }
        // The buttons are set above before this listener is attached, so restoring the current
        // choice does not itself trigger a locale change and activity restart.
        swtLanguage.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Activity thisActivity = getActivity();
                LocaleUtil localeUtil = LocaleUtil.getInstance(thisActivity);
                // An id matching neither button leaves the flag as it was, so the locale below is
                // rebuilt from the previous choice.
                if (checkedId == swtLanguageBtn2.getId()) {
                    swtLanguageIsChecked = true;
                } else if (checkedId == swtLanguageBtn1.getId()) {
                    swtLanguageIsChecked = false;
                }

                UserUtil userUtil = UserUtil.getInstance(thisActivity);
                // The member call gets isLangEn as the inverse of the flag and is started while
                // the activity is still alive; its callbacks then work from the application
                // context.
                if (userUtil.isLogin()) {
                    sendGetInfoRequest(!swtLanguageIsChecked);
                }
                localeUtil.updateLocale(swtLanguageIsChecked ? LocaleUtil.LOCALE_ZH : LocaleUtil.LOCALE_EN);
                // Pushes the current configuration to the activity, then finishes it and starts
                // DrawerActivity with FLAG_ACTIVITY_REORDER_TO_FRONT, so the drawer is started
                // again after the locale update.
                thisActivity.onConfigurationChanged(getResources().getConfiguration());
                Intent intent = new Intent(thisActivity, DrawerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                thisActivity.finish();
                startActivity(intent);
            }
        });

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A missing preference defaults to true, so the toggle shows checked until the user first
        // changes it.
        swtPush.setChecked(prefs.getBoolean("PREF_PUSH_NOTIFICATION", true));
    }

    @Override
    public void restoreApiData() {
        // Nothing to restore here
    }

    @Override
    public void cancelApi() {
        LogUtil.d(TAG, "cancelApi");
    }

    @Override
    public void initComponents() {
        setTitle(R.string.title_more);

        btnFAQ = (LinearLayout) findViewById(R.id.more_btn_faq);
        btnVersion = (LinearLayout) findViewById(R.id.more_btn_version);
        btnUserGuide = (LinearLayout) findViewById(R.id.more_btn_userguide);
        btnTNC = (LinearLayout) findViewById(R.id.more_btn_tnc);
        btnPrivacy = (LinearLayout) findViewById(R.id.more_btn_privacy);

        rlAbout = (RelativeLayout) findViewById(R.id.about_rl);

        txtVersion = (TextView) findViewById(R.id.about_version);
        // Stays empty if the package lookup throws, and the label's text is then left as it was;
        // otherwise versionName is appended to the label's existing text.
        String version = "";
        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        txtVersion.setText(txtVersion.getText() + version);

        wvTNC = (WebView) findViewById(R.id.more_faq_webview);
        WebSettings webSettings = wvTNC.getSettings();
        // JavaScript is enabled for every page loaded here, that is, the FAQ, terms and privacy
        // URLs.
        webSettings.setJavaScriptEnabled(true);
        wvTNC.setWebViewClient(new WebViewClient() {
            // Page loads report true at start and false at finish to a host activity implementing
            // RequestStateListener. The null check covers callbacks that arrive after the fragment
            // has left its activity.
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Activity thisActivity = getActivity();
                if (thisActivity != null && thisActivity instanceof RequestStateListener) {
                    ((RequestStateListener) thisActivity).onRequestStateChanged(true);
                }
                super.onPageStarted(view, url, favicon);
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Activity thisActivity = getActivity();
                if (thisActivity != null && thisActivity instanceof RequestStateListener) {
                    ((RequestStateListener) thisActivity).onRequestStateChanged(false);
                }
            }
        });

        swtLanguage = (SegmentedGroup) findViewById(R.id.more_swt_language0);
        swtLanguageBtn1 = (RadioButton) findViewById(R.id.more_swt_language1);
        swtLanguageBtn2 = (RadioButton) findViewById(R.id.more_swt_language2);

        swtPush = (ToggleButton) findViewById(R.id.more_swt_push);
        swtPush.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saves swtPush.isChecked(), which equals isChecked here, under the same key that
                // restoreComponentValues reads; commit writes synchronously.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putBoolean("PREF_PUSH_NOTIFICATION", swtPush.isChecked()).commit();
            }
        });

        btnFAQ.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setTitle(R.string.more_faq);
                // The resource URL goes through RequestUtil.getUrlWithUnixTime before loading, and
                // the WebView then stays shown over the list until back is pressed.
                wvTNC.loadUrl(RequestUtil.getUrlWithUnixTime(getString(Constants.API_TNC_FAQ)));
                wvTNC.setVisibility(View.VISIBLE);

                gaScreen(R.string.ga_screen_more_faq);
            }
        });

        btnVersion.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setTitle(R.string.more_version);
                rlAbout.setVisibility(View.VISIBLE);

                gaScreen(R.string.ga_screen_more_version);
            }
        });

        btnUserGuide.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setTitle(R.string.more_userguide);
                Activity thisActivity = getActivity();
                if (thisActivity != null && thisActivity instanceof MoreFragmentListener) {
                    ((MoreFragmentListener) thisActivity).onMoreTutorialClick();
                }

                gaScreen(R.string.ga_screen_more_tutorial);
            }
        });

        btnTNC.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Terms and privacy clear the title instead of setting one; onBackPressed restores
                // title_more.
                setTitle("");
                wvTNC.loadUrl(RequestUtil.getUrlWithUnixTime(getString(Constants.API_TNC_TNC)));
                wvTNC.setVisibility(View.VISIBLE);

                gaScreen(R.string.ga_screen_more_tnc);
            }
        });

        btnPrivacy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setTitle("");
                wvTNC.loadUrl(RequestUtil.getUrlWithUnixTime(getString(Constants.API_TNC_PRIVACY)));
                wvTNC.setVisibility(View.VISIBLE);

                gaScreen(R.string.ga_screen_more_privacy);
            }
        });
    }

    /**
     * Closes at most one overlay per press, the WebView before the about panel. It returns false
     * when neither is visible so the caller handles the back press.
     */
    @Override
    public boolean onBackPressed() {
        boolean consumed = false;
        if (wvTNC.getVisibility() == View.VISIBLE) {
            setTitle(R.string.title_more);
            wvTNC.setVisibility(View.GONE);

            consumed = true;
        } else if (rlAbout.getVisibility() == View.VISIBLE) {
            setTitle(R.string.title_more);
            rlAbout.setVisibility(View.GONE);

            consumed = true;
        }
        return consumed;
    }

    /**
     * Fetches member info with the stored member id and token. Only a response with no error from
     * both the result and the data's response code, and with data present, leads to
     * sendSetInfoRequest. No error listener is passed.
     */
    public void sendGetInfoRequest(final boolean isLangEn) {
        LogUtil.d(TAG, "sendGetInfoRequest");
        UserUtil.LoginInfo loginInfo = UserUtil.getInstance(getActivity()).getLoginInfo();
        int internalMemberId = loginInfo.getMemberId();
        String accessToken = loginInfo.getAccessToken();
        ApiHelper apiHelper = new ApiHelper(getActivity());
        apiHelper.getMemberInfo(internalMemberId, accessToken,
                new Response.Listener<GetMemberInfoResponse>() {
                    @Override
                    public void onResponse(GetMemberInfoResponse response) {
                        // The language switch has finished the activity by now, so the
                        // application gives the error texts.
                        ErrorUtil errorUtil = ErrorUtil.getInstance(FansApplication.getInstance());
                        ErrorUtil.ApiError error = null;
                        // A null response is mapped to ERROR_DEFAULT, which also short-circuits
                        // both checks below before response is dereferenced.
                        if (response == null) {
                            error = ErrorUtil.ERROR_DEFAULT;
                        } else {
                            error = errorUtil.getApiError("GetMemberInfo", response.getResult());
                        }
                        if (error == null && response.getData() != null) {
                            error = errorUtil.getApiError("GetMemberInfo", response.getData().getResponseCode());
                        }

                        if (error == null && response.getData() != null) {
                            GetMemberInfoResponse.MemberCardResponseData.MemberInfo info = response.getData().getMemberInfo();
                            sendSetInfoRequest(info, isLangEn);
                        }
                    }
                }, null);
    }

    /**
     * Account fields come from stored login info and profile fields from the fetched info; it runs
     * on the application, since the language switch has finished the activity by then.
     */
    public void sendSetInfoRequest(GetMemberInfoResponse.MemberCardResponseData.MemberInfo info, final boolean isLangEn) {
        // With no application instance, nothing is sent.
        Context context = FansApplication.getInstance();
        if (context != null) {
            UserUtil userUtil = UserUtil.getInstance(context);
            UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
            int internalMemberId = loginInfo.getMemberId();
            String cardId = loginInfo.getCardId();
            String accessToken = loginInfo.getAccessToken();
            String registeredEmail = loginInfo.getEmail();
            String countryCode = loginInfo.getCountryCode();
            String mobileNo = loginInfo.getPhone();

            String name = info.getName();
            String sex = info.getSex();
            String occupation = info.getOccupation();
            String areaCode = info.getArea();
            String district = info.getDistrict();
            LocalDateTime dateTime = info.getDob();
            boolean smsPromotion = info.isPromotionSms();
            boolean emailPromotion = info.isPromotionEmail();
            boolean phonePromotion = info.isPromotionPhone();
            // allowPromotion is true only when all three channels are on. For example, SMS and
            // email on with phone off gives false.
            boolean allowPromotion = smsPromotion && emailPromotion && phonePromotion;

            ApiHelper apiHelper = new ApiHelper(context);
            apiHelper.setMemberInfo(internalMemberId, cardId, accessToken,
                    registeredEmail, registeredEmail, FormUtil.getCountryCode(countryCode), mobileNo,
                    dateTime, name, isLangEn, sex, occupation, areaCode, district,
                    allowPromotion, smsPromotion, emailPromotion, phonePromotion,
                    new Response.Listener<SetMemberInfoResponse>() {

                        @Override
                        public void onResponse(SetMemberInfoResponse response) {
                        }
                    }, null);
        }
    }
}
