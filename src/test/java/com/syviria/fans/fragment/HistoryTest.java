/*
 * Checks the point and wallet history screens reached from the drawer: the totals, the expiry
 * buckets, the movement rows and the refresh buttons, using data served by StubServer. Loads
 * finish asynchronously, so each check waits on the visible text first. A refresh is expected to
 * show movements made outside the screen. The later tests make chosen calls answer code 0 without
 * a data block. They check that a missing block either leaves the figures as they were or raises
 * the app's general error naming code 2002, and that a bare answer to the login retried after the
 * session expires sends the user to log in.
 */
package com.syviria.fans.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.syviria.fans.AppTest;
import com.syviria.fans.R;
import com.syviria.fans.api.ApiHelper;
import com.syviria.fans.api.CardHistoryRequest;
import com.syviria.fans.api.MemberCardRequest;
import com.syviria.fans.api.RedeemRequest;
import com.syviria.fans.util.UserUtil;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.StubServer;

public class HistoryTest extends ScreenTest {

    /**
     * Casts and reads the view with this id in the current activity; a missing view fails with
     * NullPointerException, and a non-TextView fails with ClassCastException.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Builds the date relative to today in the yyyy-MM-dd form the screens show, so the expiry
     * assertions hold on whatever day the test runs.
     */
    private static String inDays(int days) {
        return LocalDate.now().plusDays(days).toString("yyyy-MM-dd");
    }

    @Test
    public void pointHistoryShowsMovementsAndExpiryBucketsAndRefreshes() {
        startApp(true);
        activity.onDrawerItemClick(R.string.drawer_point);
        // Waits for both the record count and the first bucket, because the movement list and the
        // buckets come from separate replies, as the bare-reply test below shows.
        waitFor(() -> text(R.id.point_history_txt_record).equals("6 record(s)") && text(R.id.point_history_txt_point1).length() > 0);
        assertEquals("2,280", text(R.id.point_history_txt_points));
        // The two buckets add up to the total above: 450 + 1,830 = 2,280, with the 45-day bucket
        // listed before the 410-day one.
        assertEquals("450", text(R.id.point_history_txt_point1));
        assertEquals("Expires " + inDays(45), text(R.id.point_history_txt_expiry1));
        assertEquals("1,830", text(R.id.point_history_txt_point2));
        assertEquals("Expires " + inDays(410), text(R.id.point_history_txt_expiry2));
        List<String> rows = visibleTexts(activity.findViewById(R.id.point_history_lv));
        assertEquals("+150", rows.get(2));
        assertEquals("-300", rows.get(5));

        // 300 points spent elsewhere; a refresh lists the new movement (the buckets' reply is
        // cached by the app for 3 minutes, so they stay as they were)
        UserUtil.LoginInfo login = UserUtil.getInstance(activity).getLoginInfo();
        // Spends points through ApiHelper directly, bypassing the screen, so the list only learns
        // of the movement on refresh.
        new ApiHelper(activity).redeemCoupon(login.getMemberId(), login.getCardId(), login.getAccessToken(), "101", "2", null, null);
        // Waits for the redeem's answer so the server has recorded the movement before the refresh
        // asks for it.
        waitForAnswer(RedeemRequest.TAG);
        activity.findViewById(R.id.point_history_img_refresh).performClick();
        waitFor(() -> text(R.id.point_history_txt_record).equals("7 record(s)"));
        // The newest movement comes first, so the -300 now sits where the +150 was.
        assertEquals("-300", visibleTexts(activity.findViewById(R.id.point_history_lv)).get(2));
    }

    @Test
    public void walletHistoryShowsMovementsAndRefreshes() {
        startApp(true);
        activity.onDrawerItemClick(R.string.drawer_wallet);
        waitFor(() -> text(R.id.wallet_history_txt_record).equals("4 record(s)"));
        assertEquals("$156.50", text(R.id.wallet_history_txt_points));
        assertEquals("Expiry date: " + inDays(365), text(R.id.wallet_history_txt_expiry));
        List<String> rows = visibleTexts(activity.findViewById(R.id.wallet_history_lv));
        assertEquals("+$200.00", rows.get(2));
        assertEquals("-$45.50", rows.get(5));

        // Forgets the answers already seen, so the two waits below can only be met by this
        // refresh's replies.
        finished.clear();
        activity.findViewById(R.id.wallet_history_img_refresh).performClick();
        // The wallet refresh asks for both the movement list and the member card; both must have
        // answered before the timestamp is read.
        waitForAnswer(CardHistoryRequest.TAG_WALLET);
        waitForAnswer(MemberCardRequest.TAG);
        // startsWith, because a time follows the date in this text.
        assertTrue(text(R.id.wallet_history_txt_refresh).startsWith("Last updated: " + LocalDate.now().toString("yyyy-MM-dd")));
        assertEquals("4 record(s)", text(R.id.wallet_history_txt_record));
    }

    @Test
    public void repliesWithoutTheirDataBlockShowTheAppsErrorOrLeaveTheFigures() {
        startApp(true);
        // Lets the startup calls finish first, so the bare answers set below are met by the
        // history screens' calls.
        waitFor(AppTest::noRequestLeft);
        // The app reports code 2002 for these replies even though the server answered 0.
        final String error = activity.getString(R.string.api_code_otherwise, "2002");
        StubServer.answerBare("GetMemberCardPointDetail", "0");
        StubServer.answerBare("GetMemberCard", "0");
        activity.onDrawerItemClick(R.string.drawer_point);
        waitFor(() -> text(R.id.point_history_txt_record).equals("6 record(s)") && noRequestLeft());
        assertEquals("", text(R.id.point_history_txt_point1));   // the buckets are left empty
        activity.onDrawerItemClick(R.string.drawer_wallet);
        waitFor(() -> text(R.id.wallet_history_txt_record).equals("4 record(s)") && noRequestLeft());
        assertEquals("$156.50", text(R.id.wallet_history_txt_points));   // the card as it was

        // Only the movement list is now bare, so the wallet refresh fails and raises the error
        // toast.
        StubServer.answerBare("GetMemberCardMovementList", "0");
        activity.findViewById(R.id.wallet_history_img_refresh).performClick();
        waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        // Clears the toast, so the next wait can only be met by a new one.
        ShadowToast.reset();
        // The point screen's load also asks for the movement list and meets the same bare answer.
        activity.onDrawerItemClick(R.string.drawer_point);
        waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loginAgainWithoutItsDataBlockAsksForTheLogin() {
        startApp(true);
        // The expiry is set before the screen opens, so the screen's first call meets it.
        expireSessionAndAnswerLoginBare(activity);
        activity.onDrawerItemClick(R.string.drawer_point);
        awaitLoginForExpiredSession(activity);
        // Clears the server's state, so the wallet run starts from a fresh login like the point
        // run.
        StubServer.reset();
        startApp(true);
        expireSessionAndAnswerLoginBare(activity);
        activity.onDrawerItemClick(R.string.drawer_wallet);
        awaitLoginForExpiredSession(activity);
    }
}
