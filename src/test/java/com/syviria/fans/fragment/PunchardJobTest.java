package com.syviria.fans.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.android.volley.toolbox.NetworkImageView;
import com.syviria.fans.AppTest;
import com.syviria.fans.R;
import com.syviria.fans.activity.DrawerActivity;
import com.syviria.fans.activity.LoginActivity;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** B11: the punch card, its campaign and the member's stamps. */
public class PunchardJobTest extends JobTestBase {

    @Test
    public void punchCardShowsTheCampaignAndTheMembersStamps() {
        final DrawerActivity activity = openAsMember(DEMO_EMAIL, DEMO_PASSWORD, "2,280");
        activity.findViewById(R.id.dashboard_btn_prize).performClick();
        assertTrue(activity.getActiveFragment() instanceof PunchardFragment);
        final View screen = activity.getActiveFragment().getView();
        await(() -> "3/5".equals(text(screen, R.id.punchard_txt_current)));   // 3 stamps unused, 1 used
        assertEquals("Coffee Stamp Card", text(screen, R.id.punchard_txt_title));
        assertTrue(text(screen, R.id.punchard_txt_date).startsWith(LocalDate.now().minusDays(30).toString()));
        assertTrue(text(screen, R.id.punchard_txt_date).contains(LocalDate.now().plusDays(60).toString()));
        assertTrue(((NetworkImageView) screen.findViewById(R.id.punchard_image)).getImageURL().endsWith("/pics/punchard.png"));
    }

    /** With keep-session on, the session expires and the silent login again comes back without its data block. */
    static void expireSessionAndAnswerLoginBare(Activity activity) {
        waitFor(AppTest::noRequestLeft);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("PREF_LOGIN_KEEP_SESSION", true).commit();
        StubServer.reset();
        StubServer.answerBare("MemberLogin2", "0");
    }

    /** Waits for the login screen that the activity opens for an expired session. */
    static void awaitLoginForExpiredSession(final Activity activity) {
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("SESSION_EXPIRED", false));
    }

    @Test
    public void stampsWithoutTheirDataBlockShowTheAppsError() {
        final DrawerActivity activity = openAsMember(DEMO_EMAIL, DEMO_PASSWORD, "2,280");
        waitFor(AppTest::noRequestLeft);
        StubServer.answerBare("GetMemberCoupons", "0");
        activity.findViewById(R.id.dashboard_btn_prize).performClick();
        await(() -> activity.getString(R.string.api_code_otherwise, "2002").equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loginAgainWithoutItsDataBlockAsksForTheLogin() {
        DrawerActivity activity = openAsMember(DEMO_EMAIL, DEMO_PASSWORD, "2,280");
        expireSessionAndAnswerLoginBare(activity);
        activity.findViewById(R.id.dashboard_btn_prize).performClick();
        awaitLoginForExpiredSession(activity);
    }
}
