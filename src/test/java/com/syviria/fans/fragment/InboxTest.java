package com.syviria.fans.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syviria.fans.AppTest;
import com.syviria.fans.FansApplication;
import com.syviria.fans.R;
import com.syviria.fans.activity.DrawerActivity;
import com.syviria.fans.api.DeleteInboxRequest;
import com.syviria.fans.api.InboxReadRequest;
import com.syviria.fans.api.MemberMessageRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class InboxTest extends AppTest {

    private Activity activity;
    private ListView list;
    private final List<Object> finished = new ArrayList<>();

    /** Logs in, waits for the unread badge, then opens the inbox with the action bar's mail icon. */
    private TextView openInbox() {
        logIn(DEMO_EMAIL, DEMO_PASSWORD);
        FansApplication.getInstance().getRequestQueue().addRequestFinishedListener(request -> finished.add(request.getTag()));
        activity = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        final View decor = activity.getWindow().getDecorView();
        waitFor(() -> decor.findViewById(R.id.actionbar_badge) != null && decor.findViewById(R.id.actionbar_badge).isShown());
        TextView badge = (TextView) decor.findViewById(R.id.actionbar_badge);
        decor.findViewById(R.id.actionbar_ico_mail).performClick();
        waitForList(3);
        return badge;
    }

    /** Waits for the inbox list screen to show that many rows. */
    private void waitForList(int rows) {
        waitFor(() -> {
            list = (ListView) activity.findViewById(R.id.inbox_list_lv);
            return list != null && list.getChildCount() == rows;
        });
    }

    /** Waits until a request with the tag has come back (the detail screen shows no answer). */
    private void waitForAnswer(String tag) {
        waitFor(() -> finished.contains(tag));
    }

    private void tapRow(int position) {
        list.getChildAt(position).findViewById(R.id.inbox_list_container).performClick();
    }

    @Test
    public void mailIconListsMessagesAndOpeningOneMarksItReadOnTheServer() {
        assertEquals("1", openInbox().getText().toString());
        assertTrue(visibleTexts(list).contains("Welcome to Fans"));
        tapRow(0);
        assertEquals("Welcome to Fans", ((TextView) activity.findViewById(R.id.inbox_detail_title)).getText().toString());
        waitForAnswer(InboxReadRequest.TAG);
        activity.onBackPressed();
        activity.onBackPressed();
        // back on the Dashboard the server's count has nothing unread, so the badge is hidden
        finished.clear();
        waitForAnswer(MemberMessageRequest.TAG);
        View badge = activity.getWindow().getDecorView().findViewById(R.id.actionbar_badge);
        assertTrue(badge.getParent() != null && !badge.isShown());
    }

    @Test
    public void selectedMessagesAreDeleted() {
        openInbox();
        activity.findViewById(R.id.inbox_list_btn_show).performClick();
        tapRow(1);
        tapRow(2);
        assertEquals("2", ((TextView) activity.findViewById(R.id.inbox_list_bdg_select)).getText().toString());
        activity.findViewById(R.id.inbox_list_btn_delete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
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
        waitForList(2);
        assertFalse(visibleTexts(list).contains("Keep your details current"));
    }
}
