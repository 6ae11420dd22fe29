package com.syviria.fans.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syviria.fans.AppTest;
import com.syviria.fans.R;
import com.syviria.fans.api.DeleteInboxRequest;
import com.syviria.fans.api.InboxReadRequest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The inbox: unread badge, reading, deleting, bare replies and an expired session.
 */
public class InboxTest extends ScreenTest {

    private ListView list;

    /** Logs in, waits for the unread badge, then opens the inbox with the action bar's mail icon. */
    private TextView openInbox() {
        startApp(true);
        final View decor = activity.getWindow().getDecorView();
        // isShown also needs every ancestor to be visible, not only the badge.
        waitFor(() -> decor.findViewById(R.id.actionbar_badge) != null && decor.findViewById(R.id.actionbar_badge).isShown());
        TextView badge = (TextView) decor.findViewById(R.id.actionbar_badge);
        decor.findViewById(R.id.actionbar_ico_mail).performClick();
        // The demo member has 3 messages.
        waitForList(3);
        waitFor(AppTest::noRequestLeft);   // a resume loads twice; the second load would end a selection made before it
        return badge;
    }

    /** Waits for the inbox list screen to show that many rows. */
    private void waitForList(int rows) {
        waitFor(() -> {
            // The view is looked up on every poll, because the screen may be replaced. tapRow then
            // uses this field.
            list = (ListView) activity.findViewById(R.id.inbox_list_lv);
            // getChildCount counts laid-out rows, not adapter items.
            return list != null && list.getChildCount() == rows;
        });
    }

    private void tapRow(int position) {
        // The child index equals the adapter position only while the list is not scrolled.
        list.getChildAt(position).findViewById(R.id.inbox_list_container).performClick();
    }

    @Test
    public void mailIconListsMessagesAndOpeningOneMarksItReadOnTheServer() {
        // The badge starts at one unread message.
        assertEquals("1", openInbox().getText().toString());
        assertTrue(visibleTexts(list).contains("Welcome to Fans"));
        tapRow(0);
        assertEquals("Welcome to Fans", ((TextView) activity.findViewById(R.id.inbox_detail_title)).getText().toString());
        // Going back before the read reply would bring back a count that still has it unread.
        waitForAnswer(InboxReadRequest.TAG);
        // The first back leaves the detail screen, the second leaves the list for the Dashboard.
        activity.onBackPressed();
        activity.onBackPressed();
        // back on the Dashboard the count from the server has nothing unread, so the badge goes
        final View decor = activity.getWindow().getDecorView();
        waitFor(() -> decor.findViewById(R.id.dashboard_btn_news) != null && decor.findViewById(R.id.dashboard_btn_news).isShown()
                && decor.findViewById(R.id.actionbar_badge) != null && !decor.findViewById(R.id.actionbar_badge).isShown());
    }

    @Test
    public void selectedMessagesAreDeleted() {
        openInbox();
        // Selection mode: row taps now select rows rather than open them.
        activity.findViewById(R.id.inbox_list_btn_show).performClick();
        tapRow(1);
        tapRow(2);
        // The badge counts selected rows.
        assertEquals("2", ((TextView) activity.findViewById(R.id.inbox_list_bdg_select)).getText().toString());
        activity.findViewById(R.id.inbox_list_btn_delete).performClick();
        confirmDialog();
        // 3 rows less the 2 deleted leaves 1.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertTrue(visibleTexts(list).contains("Welcome to Fans"));
    }

    @Test
    public void deleteFromTheDetailScreen() {
        openInbox();
        tapRow(2);
        activity.findViewById(R.id.inbox_detail_delete).performClick();
        waitForAnswer(DeleteInboxRequest.TAG);
        activity.onBackPressed();
        // One row less after the delete.
        waitForList(2);
        assertFalse(visibleTexts(list).contains("Keep your details current"));
    }

    @Test
    public void listWithoutDataShowsTheGeneralError() {
        openInbox();
        StubServer.answerBare("GetMemberMessageObject", "0");
        activity.findViewById(R.id.inbox_list_refresh).performClick();
        waitFor(() -> String.format(activity.getString(R.string.api_code_otherwise), "2002").equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void reloginWithoutDataSendsToLogIn() {
        openInbox();
        expireSessionAndAnswerLoginBare(activity);
        activity.findViewById(R.id.inbox_list_refresh).performClick();
        awaitLoginForExpiredSession(activity);
    }
}
