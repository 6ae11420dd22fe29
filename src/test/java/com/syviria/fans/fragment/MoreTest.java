/*
 * Exercises the More screen: the push switch, the FAQ, terms and privacy pages, the about panel,
 * the six tutorial pages and the language switch. assertPage is the shared check: it clicks a
 * button, takes the URL the WebView last loaded, checks its prefix, fetches that page to find the
 * expected h1 heading, and checks that the container is visible. The language tests follow the
 * restart intent into a new DrawerActivity and check that strings now resolve in Chinese. One also
 * asks the server for the member's stored language; the other shows the restart still happens
 * after StubServer.reset.
 */
package com.syviria.fans.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ToggleButton;
import android.widget.TextView;

import com.syviria.fans.AppTest;
import com.syviria.fans.Constants;
import com.syviria.fans.R;
import com.syviria.fans.activity.DrawerActivity;
import com.syviria.fans.api.ApiHelper;
import com.syviria.fans.api.membership.GetMemberInfoResponse;
import com.syviria.fans.util.UserUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

public class MoreTest extends AppTest {

    /** Clicks the button, then checks the page the web view loads (from the stand-in server). */
    private static void assertPage(DrawerActivity activity, int button, int webView, int url, String title) throws Exception {
        activity.findViewById(button).performClick();
        WebView web = (WebView) activity.findViewById(webView);
        String loaded = shadowOf(web).getLastLoadedUrl();
        // The loaded URL is the assertion message, so a failure shows what was actually loaded.
        assertTrue(loaded, loaded.startsWith(activity.getString(url)));
        assertTrue(webPage(loaded).contains("<h1>" + title + "</h1>"));
        // Tutorial pages are shown inside the tutorial_rl overlay, so for tutorial_web the
        // overlay's visibility is checked instead of the web view's.
        assertEquals(View.VISIBLE, (webView == R.id.tutorial_web ? activity.findViewById(R.id.tutorial_rl) : web).getVisibility());
    }

    @Test
    public void pushSwitchPagesAboutAndUserGuide() throws Exception {
        DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        activity.onDrawerItemClick(R.string.drawer_more);

        activity.findViewById(R.id.more_swt_push).performClick();
        // getBoolean falls back to true when the key is absent, so this passes only if the tap
        // stored false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("PREF_PUSH_NOTIFICATION", true));

        assertPage(activity, R.id.more_btn_faq, R.id.more_faq_webview, Constants.API_TNC_FAQ, "FAQ");
        // Back returns to the More screen, so the next button can be found by id.
        activity.onBackPressed();
        assertPage(activity, R.id.more_btn_tnc, R.id.more_faq_webview, Constants.API_TNC_TNC, "Terms and Conditions");
        activity.onBackPressed();
        assertPage(activity, R.id.more_btn_privacy, R.id.more_faq_webview, Constants.API_TNC_PRIVACY, "Privacy Policy");
        activity.onBackPressed();
        activity.findViewById(R.id.more_btn_version).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.about_rl).getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.about_version)).getText().toString().endsWith("1.0"));
        activity.onBackPressed();

        activity.findViewById(R.id.more_btn_userguide).performClick();
        // The three arrays run in parallel: entry i pairs a tutorial button with its URL resource
        // and the heading its page must show.
        int[] buttons = {R.id.more_btn_dashboard, R.id.more_btn_coupon_pager, R.id.more_btn_coupon_list,
                R.id.more_btn_coupon_detail, R.id.more_btn_redeem, R.id.more_btn_punchard};
        int[] urls = {R.string.tutorial_dashboard, R.string.tutorial_coupon_pager, R.string.tutorial_coupon_list,
                R.string.tutorial_coupon_detail, R.string.tutorial_redeem, R.string.tutorial_punchard};
        String[] titles = {"Member Card", "Coupon Pager", "My Coupons", "Coupon Details", "Redeem", "Stamp Card"};
        for (int i = 0; i < buttons.length; i++) {
            assertPage(activity, buttons[i], R.id.tutorial_web, urls[i], titles[i]);
            // Closing sets the overlay to GONE, so each pass starts with the overlay shut.
            activity.findViewById(R.id.tutorial_rl_close).performClick();
            assertEquals(View.GONE, activity.findViewById(R.id.tutorial_rl).getVisibility());
        }
        // Waits for any requests still running to end before the test finishes.
        waitFor(AppTest::noRequestLeft);
    }

    @Test
    public void languageSwitchRestartsInChineseAndReachesTheServer() {
        logIn(DEMO_EMAIL, DEMO_PASSWORD);
        ActivityController<DrawerActivity> controller = Robolectric.buildActivity(DrawerActivity.class).setup();
        DrawerActivity activity = controller.get();
        activity.onDrawerItemClick(R.string.drawer_more);

        // The tap finishes the activity and queues the restart intent that is read next.
        activity.findViewById(R.id.more_swt_language2).performClick();
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        controller.pause().stop().destroy();    // the finished activity goes, as on a device
        // The new activity is built from the queued intent, as the system would start it.
        DrawerActivity restarted = Robolectric.buildActivity(DrawerActivity.class, restart).setup().get();
        // The same resource id now gives Chinese text, so the locale change reached the resources.
        assertEquals("更多", restarted.getString(R.string.drawer_more));
        restarted.onDrawerItemClick(R.string.drawer_more);
        ToggleButton push = (ToggleButton) restarted.findViewById(R.id.more_swt_push);
        // The toggle's on and off labels are looked up again and follow the new language as well.
        assertEquals("開啟/關", push.getTextOn() + "/" + push.getTextOff());

        waitFor(AppTest::noRequestLeft);
        // An array cell holds the callback's result, because a lambda can only capture effectively
        // final locals.
        final String[] language = {null};
        UserUtil.LoginInfo login = UserUtil.getInstance(restarted).getLoginInfo();
        new ApiHelper(restarted).getMemberInfo(login.getMemberId(), login.getAccessToken(),
                (GetMemberInfoResponse r) -> language[0] = r.getData().getMemberInfo().getMemberDefLanguage(), null);
        waitFor(() -> language[0] != null);
        // The server holds the language value that the switch sent.
        assertEquals("zh_BigCN", language[0]);
    }

    @Test
    public void languageSwitchWithAnExpiredSessionStillRestarts() {
        logIn(DEMO_EMAIL, DEMO_PASSWORD);
        ActivityController<DrawerActivity> controller = Robolectric.buildActivity(DrawerActivity.class).setup();
        DrawerActivity activity = controller.get();
        activity.onDrawerItemClick(R.string.drawer_more);
        waitFor(AppTest::noRequestLeft);
        StubServer.reset();   // the session has expired, so the member info call answers 2088

        activity.findViewById(R.id.more_swt_language2).performClick();
        Intent restart = shadowOf(activity).getNextStartedActivity();
        controller.pause().stop().destroy();
        // Lets the member info call finish answering before the restarted activity is built.
        waitFor(AppTest::noRequestLeft);
        DrawerActivity restarted = Robolectric.buildActivity(DrawerActivity.class, restart).setup().get();
        // The failed server call does not stop the switch, so the restart still comes up in
        // Chinese.
        assertEquals("更多", restarted.getString(R.string.drawer_more));
    }
}
