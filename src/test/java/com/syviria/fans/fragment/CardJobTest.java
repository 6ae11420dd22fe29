/*
 * Drives DrawerActivity against the StubServer through the JobTestBase helpers. A member logs in
 * with the demo account, and the Dashboard card's name, wallet and QR text are read. Tapping the
 * card opens a pager whose back face carries the code ByteShiftUtil.getOfflineQrCode derives from
 * a fixed key string. The other tests make the server unreachable or answer a call without its
 * data. They expect the app to fall back on the stored card and balance with an alert, a toast
 * carrying code 2002, or the login for an expired session.
 */
package com.syviria.fans.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.syviria.fans.AppTest;
import com.syviria.fans.R;
import com.syviria.fans.activity.DrawerActivity;
import com.syviria.fans.util.ByteShiftUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The member card on the Dashboard, its flip and the card/coupon pager with the QR code. */
public class CardJobTest extends JobTestBase {

    @Test
    public void cardShowsTheServersFiguresAndOpensThePagerWithTheQrCode() throws Exception {
        DrawerActivity activity = openAsMember(DEMO_EMAIL, DEMO_PASSWORD, "2,280");
        View root = activity.getWindow().getDecorView();
        assertEquals("Alex Chan", text(root, R.id.member_txt_name));
        assertEquals("$156.50", text(root, R.id.member_txt_wallet));
        assertTrue(text(root, R.id.dashboard_txt_update).length() > 0);
        // The Dashboard's QR text begins with the card number 80000001.
        assertTrue(qr((ImageView) root.findViewById(R.id.flip_member_card_code)).startsWith("80000001"));   // the server's code

        final ViewPager pager = tapCard(activity);
        await(() -> pager.getAdapter().getCount() == 4);   // the card and the 3 valid coupons
        View card = pager.findViewById(R.id.view_flip_member_card_back);
        assertEquals("80000001", text(card, R.id.flip_member_card_number));
        // In the pager the back face shows the offline code computed locally from the key string,
        // not the server's code seen on the Dashboard.
        assertEquals(ByteShiftUtil.getOfflineQrCode("4D3E9A10C2B7F581"), qr((ImageView) card.findViewById(R.id.flip_member_card_code)));
    }

    @Test
    public void unreachableServerLeavesTheStoredCardAndTheOfflineQrCode() throws Exception {
        // The first login is finished at once; its only purpose is to leave the member's card data
        // stored for the next activity.
        openAsMember(DEMO_EMAIL, DEMO_PASSWORD, "2,280").finish();
        // From here every request fails, so the fresh activity can show only what it kept.
        StubServer.setReachable(false);
        final DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        // The alert marks that the failed load has been handled, so the balance is checked only
        // after it appears.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(visibleTexts(activity.getWindow().getDecorView()).contains("2,280"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        View card = tapCard(activity).findViewById(R.id.view_flip_member_card_back);
        assertEquals(ByteShiftUtil.getOfflineQrCode("4D3E9A10C2B7F581"), qr((ImageView) card.findViewById(R.id.flip_member_card_code)));
    }

    @Test
    public void repliesWithoutDataShowTheGeneralErrorOrSendToLogIn() {
        StubServer.answerBare("GetMemberMessageObject", "0");   // the unread count is left out
        openAsMember(DEMO_EMAIL, DEMO_PASSWORD, "2,280").finish();
        // The first session's requests must all finish, or their replies could meet the bare
        // GetMemberCard answer set next.
        waitFor(AppTest::noRequestLeft);
        // Result "0" with no data block; the app turns it into api_code_otherwise filled with
        // "2002".
        StubServer.answerBare("GetMemberCard", "0");
        final DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        waitFor(() -> String.format(activity.getString(R.string.api_code_otherwise), "2002").equals(ShadowToast.getTextOfLatestToast()));
        activity.finish();

        // the session expires for a member who keeps it, and the re-login answers without data
        expireSessionAndAnswerLoginBare(activity);
        // This activity is built after the session has expired, so its card load goes through the
        // re-login that is answered without data.
        final DrawerActivity again = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        awaitLoginForExpiredSession(again);
    }
}
