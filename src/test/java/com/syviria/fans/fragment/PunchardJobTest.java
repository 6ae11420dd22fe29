/*
 * Drives the punch card screen from the Dashboard's prize button against the stub server, after
 * openAsMember has logged the demo member in with 2,280 points. One test reads the card's count,
 * title, date range and image. The other two change the reply of a single call before the click
 * that makes it: either the reply comes back bare and the app shows its error toast with "2002",
 * or the session has expired and the app asks for the login again.
 */
package com.syviria.fans.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.android.volley.toolbox.NetworkImageView;
import com.syviria.fans.AppTest;
import com.syviria.fans.R;
import com.syviria.fans.activity.DrawerActivity;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The punch card, its campaign and the member's stamps. */
public class PunchardJobTest extends JobTestBase {

    @Test
    public void punchCardShowsTheCampaignAndTheMembersStamps() {
        final DrawerActivity activity = openAsMember(DEMO_EMAIL, DEMO_PASSWORD, "2,280");
        activity.findViewById(R.id.dashboard_btn_prize).performClick();
        assertTrue(activity.getActiveFragment() instanceof PunchardFragment);
        final View screen = activity.getActiveFragment().getView();
        // The count comes from a request made after the fragment shows, so the test polls until
        // the text reads 3/5 instead of asserting at once.
        await(() -> "3/5".equals(text(screen, R.id.punchard_txt_current)));   // 3 stamps unused, 1 used
        assertEquals("Coffee Stamp Card", text(screen, R.id.punchard_txt_title));
        // The campaign's dates are relative to today, so the expected strings are computed: the
        // line starts with the date 30 days back and holds the date 60 days ahead, both in
        // LocalDate's yyyy-MM-dd form.
        assertTrue(text(screen, R.id.punchard_txt_date).startsWith(LocalDate.now().minusDays(30).toString()));
        assertTrue(text(screen, R.id.punchard_txt_date).contains(LocalDate.now().plusDays(60).toString()));
        assertTrue(((NetworkImageView) screen.findViewById(R.id.punchard_image)).getImageURL().endsWith("/pics/punchard.png"));
    }

    @Test
    public void stampsWithoutTheirDataBlockShowTheAppsError() {
        final DrawerActivity activity = openAsMember(DEMO_EMAIL, DEMO_PASSWORD, "2,280");
        // Waits for the login's requests to finish first, so the bare reply set next meets the
        // punch card's own call and not one still pending from the Dashboard.
        waitFor(AppTest::noRequestLeft);
        StubServer.answerBare("GetMemberCoupons", "0");
        activity.findViewById(R.id.dashboard_btn_prize).performClick();
        await(() -> activity.getString(R.string.api_code_otherwise, "2002").equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loginAgainWithoutItsDataBlockAsksForTheLogin() {
        DrawerActivity activity = openAsMember(DEMO_EMAIL, DEMO_PASSWORD, "2,280");
        // The expired session and the bare login reply are set before the click, since the click's
        // request is the one that meets them.
        expireSessionAndAnswerLoginBare(activity);
        activity.findViewById(R.id.dashboard_btn_prize).performClick();
        awaitLoginForExpiredSession(activity);
    }
}
