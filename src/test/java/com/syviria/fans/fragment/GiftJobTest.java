/*
 * Drives the coupon gift flow against StubServer. A logged-in member opens My coupons, pages to
 * the $10 cash coupon numbered 5000001, taps its share layout to reach GiftFragment, and types a
 * phone number and a message. sendCashCoupon takes the steps up to the send tap, and
 * sendCashCouponTo adds a wait for the answer's dialog. The tests then read that dialog's message
 * or, when the session has expired, the login intent that was started. The success test checks
 * both sides: the coupon leaves the sender's valid list, and a second member finds an unread inbox
 * badge and the coupon in their own list.
 */
package com.syviria.fans.fragment;

import static com.syviria.fans.fragment.CouponListJobTest.numbers;
import static com.syviria.fans.fragment.CouponListJobTest.openMyCoupons;
import static com.syviria.fans.fragment.CouponPagerJobTest.openCoupon;
import static com.syviria.fans.fragment.CouponPagerJobTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.syviria.fans.R;
import com.syviria.fans.activity.DrawerActivity;
import com.syviria.fans.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Set;
import java.util.TreeSet;

import stubserver.StubServer;

/** A coupon sent as a gift to another member by phone. */
public class GiftJobTest extends JobTestBase {

    /** From My coupons, the $10 cash coupon's gift button; fills in the phone and sends; returns the answer's dialog. */
    static AlertDialog sendCashCouponTo(final DrawerActivity activity, String phone) {
        // Passing false keeps the session live, so the send tap reaches the server directly.
        sendCashCoupon(activity, phone, false);
        // The answer arrives after the click returns, so this polls until a dialog exists before
        // reading it.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** As sendCashCouponTo; when expired, the session has expired and the login again answers without its data block. */
    static void sendCashCoupon(final DrawerActivity activity, String phone, boolean expired) {
        // Opens My coupons, then coupon 5000001, finds the pager page headed "$10 Cash Coupon" and
        // taps its share layout; the next line requires that tap to open GiftFragment.
        page(openCoupon(activity, openMyCoupons(activity), "5000001"), "$10 Cash Coupon").findViewById(R.id.pager_coupon_ll_share).performClick();
        assertTrue(activity.getActiveFragment() instanceof GiftFragment);
        View screen = activity.getActiveFragment().getView();
        // The sender name and the country code are already filled in by the screen; the test only
        // types the phone number and the message.
        assertEquals("Alex Chan", text(screen, R.id.gift_edt_sender));
        assertEquals("+852", text(screen, R.id.gift_txt_country_code));
        ((EditText) screen.findViewById(R.id.gift_edt_phone)).setText(phone);
        ((EditText) screen.findViewById(R.id.gift_edt_message)).setText("Enjoy!");
        // The session is expired after the form is filled and before the tap, so the send itself
        // is the call that meets the expired session.
        if (expired) expireSessionAndAnswerLoginBare(activity);
        screen.findViewById(R.id.gift_ll_send).performClick();
    }

    @Test
    public void giftLeavesTheSenderAndReachesTheReceiversCouponsAndInbox() {
        // openAsMember returns only once the card shows 2,280, so the launcher has finished its
        // own loading.
        final DrawerActivity sender = openAsMember(DEMO_EMAIL, DEMO_PASSWORD, "2,280");
        AlertDialog done = sendCashCouponTo(sender, "61234567");
        assertEquals(sender.getString(R.string.err_gift_success), shadowOf(done).getMessage().toString());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the work queued by the OK tap run, so the return to the coupon list has happened
        // before the fragment is checked.
        advance(10);
        assertTrue(sender.getActiveFragment() instanceof CouponListFragment);
        // Polled because the list reloads from the server. It must hold exactly 5000002 and
        // 5000003, so 5000001 is gone and nothing else changed; the TreeSet ignores row order.
        await(() -> sender.findViewById(R.id.mycoupon_list_lv_valid) != null
                && new TreeSet<>(numbers((ListView) sender.findViewById(R.id.mycoupon_list_lv_valid))).equals(Set.of("5000002", "5000003")));
        sender.finish();

        // A second member logs in; the launcher must show 320 on their card before the checks run.
        final DrawerActivity receiver = openAsMember("friend@example.com", "Friend12", "320");
        final View decor = receiver.getWindow().getDecorView();
        // The badge is looked up in the window's decor view, where the action bar sits, and is
        // polled until it exists and is visible.
        await(() -> decor.findViewById(R.id.actionbar_badge) != null && decor.findViewById(R.id.actionbar_badge).getVisibility() == View.VISIBLE);
        assertEquals("1", text(decor, R.id.actionbar_badge));   // the gift's inbox message, unread
        assertTrue(numbers(openMyCoupons(receiver, 2)).contains("5000001"));
    }

    @Test
    public void unknownPhoneGetsTheAppsOwnMessage() {
        DrawerActivity activity = openAsMember(DEMO_EMAIL, DEMO_PASSWORD, "2,280");
        AlertDialog refused = sendCashCouponTo(activity, "69999999");
        // 69999999 gets refusal code 90302, which has its own string resource with the code filled
        // in. The screen stays on GiftFragment so the number can be corrected.
        assertEquals(activity.getString(R.string.api_code_90302, "90302"), shadowOf(refused).getMessage().toString());
        assertTrue(activity.getActiveFragment() instanceof GiftFragment);
    }

    @Test
    public void giftRefusedForAnotherReasonIsShownAsRefused() {
        DrawerActivity activity = openAsMember(DEMO_EMAIL, DEMO_PASSWORD, "2,280");
        // Makes the Transaction call answer 91003 without a data block, a code with no string of
        // its own, so the generic api_code_otherwise text carries it.
        StubServer.answerBare("Transaction", "91003");
        AlertDialog refused = sendCashCouponTo(activity, "61234567");
        assertEquals(activity.getString(R.string.api_code_otherwise, "91003"), shadowOf(refused).getMessage().toString());
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        advance(10);
        // Unlike a success, dismissing a refusal leaves the user on the gift screen.
        assertTrue(activity.getActiveFragment() instanceof GiftFragment);
    }

    @Test
    public void loginAgainWithoutItsDataBlockAsksForTheLogin() {
        final DrawerActivity activity = openAsMember(DEMO_EMAIL, DEMO_PASSWORD, "2,280");
        sendCashCoupon(activity, "61234567", true);
        // Peeking leaves the started intent queued, so the next line can still take it.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The extra defaults to false when absent, so the check passes only if the login was
        // started with SESSION_EXPIRED set to true.
        assertTrue(login.getBooleanExtra("SESSION_EXPIRED", false));
    }
}
