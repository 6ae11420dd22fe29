/*
 * Covers the News list and detail pages for both a guest and a member. openNews waits for three
 * rows. readFirstItem checks the first row is marked new, opens it, checks the title, the
 * two-picture pager and the first picture's width, then goes back until that row is no longer
 * marked new. A guest's read is found in the app's database through DatabaseHelper.isCouponFav
 * with id N001; a member's is sent with NewsReadRequest and leaves that record unset. The last two
 * tests cover a bare promotions answer and a bare answer to the login retried after the session
 * expires.
 */
package com.syviria.fans.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syviria.fans.AppTest;
import com.syviria.fans.R;
import com.syviria.fans.api.NewsReadRequest;
import com.syviria.fans.sqlite.DatabaseHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.StubServer;

public class NewsTest extends ScreenTest {

    /**
     * Set by the polls below and read by shownAsNew, so it always refers to the last list found.
     */
    private ListView list;

    /** Opens News from the drawer and waits for its three items. */
    private void openNews(boolean member) {
        startApp(member);
        activity.onDrawerItemClick(R.string.drawer_news);
        waitForList();
    }

    private void waitForList() {
        waitFor(() -> {
            // Looked up again on each poll, so the checks use the list currently on screen.
            list = (ListView) activity.findViewById(R.id.news_list_lv);
            return list != null && list.getChildCount() == 3;
        });
    }

    private boolean shownAsNew(int row) {
        // Indexes the list's child views, so the row must be on screen; the flag is the row's
        // "new" marker.
        return list.getChildAt(row).findViewById(R.id.news_list_item_new).getVisibility() == View.VISIBLE;
    }

    /** Opens the first item (the newest, with two pictures), checks its detail, goes back to the list. */
    private void readFirstItem(boolean member) {
        assertTrue(shownAsNew(0));
        // Clicks the first row with position 0, as a tap on the newest item would.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("Summer Snack Sale", ((TextView) activity.findViewById(R.id.news_detail_title)).getText().toString());
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.news_detail_instruction_pager);
        assertEquals(2, pager.getAdapter().getCount());
        // the first picture comes from the server (the stand-in's pictures are 160 pixels wide);
        // ImageLoader hands pictures over 100 ms late, so the clock is moved on
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return pager.getChildCount() > 0 && ((ImageView) pager.getChildAt(0)).getDrawable() != null;
        });
        assertEquals(160, ((ImageView) pager.getChildAt(0)).getDrawable().getIntrinsicWidth());
        // Only a member's read is reported to the server; its answer must arrive before the screen
        // is left.
        if (member) waitForAnswer(NewsReadRequest.TAG);
        activity.onBackPressed();
        // the list is loaded again, with the item now read
        waitFor(() -> {
            list = (ListView) activity.findViewById(R.id.news_list_lv);
            return list != null && list.getChildCount() == 3 && !shownAsNew(0);
        });
    }

    @Test
    public void guestReadsNewsAndTheAppRemembersItInItsDatabase() {
        openNews(false);
        // For a guest, every item starts out marked new.
        assertTrue(shownAsNew(1) && shownAsNew(2));
        readFirstItem(false);
        DatabaseHelper db = new DatabaseHelper(activity);
        // After a guest reads N001, isCouponFav reports it as set.
        assertTrue(db.isCouponFav("N001"));
        db.close();
    }

    @Test
    public void memberReadsNewsAndTheServerRemembersIt() {
        openNews(true);
        // For a member, the server already counts the third item as read.
        assertFalse(shownAsNew(2));
        readFirstItem(true);
        DatabaseHelper db = new DatabaseHelper(activity);
        // A member's read leaves the local record unset.
        assertFalse(db.isCouponFav("N001"));
        db.close();
    }

    @Test
    public void newsWithoutDataShowsTheGeneralError() {
        openNews(true);
        waitFor(AppTest::noRequestLeft);   // the resume's second load, which a refresh would join
        // The refresh's promotions call will answer code 0 without a data block.
        StubServer.answerBare("GetMemberPromotions", "0");
        activity.findViewById(R.id.news_list_refresh).performClick();
        // The toast shows the general error text with 2002 filled in, the same text getString with
        // arguments gives.
        waitFor(() -> String.format(activity.getString(R.string.api_code_otherwise), "2002").equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void reloginWithoutDataSendsToLogIn() {
        openNews(true);
        // The expiry is set up before the refresh, so the refresh's call is the one that meets it.
        expireSessionAndAnswerLoginBare(activity);
        activity.findViewById(R.id.news_list_refresh).performClick();
        awaitLoginForExpiredSession(activity);
    }
}
