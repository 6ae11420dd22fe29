/*
 * Opens a single coupon from My coupons in the coupon pager. It checks a page's QR text, its
 * expiry line and the days left counted from today, and the favourite toggle with its effect on
 * the list's favourite sort. It also covers deletion behind a confirmation dialog. openCoupon and
 * page are static so other job tests can reuse them, while the list helpers come from
 * CouponListJobTest. The remaining tests answer GetMemberCoupons without its data block or expire
 * the session, and expect the 2002 toast or the login for an expired session.
 */
package com.syviria.fans.fragment;

import static com.syviria.fans.fragment.CouponListJobTest.numbers;
import static com.syviria.fans.fragment.CouponListJobTest.openMyCoupons;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.syviria.fans.AppTest;
import com.syviria.fans.R;
import com.syviria.fans.activity.DrawerActivity;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.StubServer;

/** One coupon in the pager (QR, expiry, days left), favourite / un-favourite, delete. */
public class CouponPagerJobTest extends JobTestBase {

    /**
     * Taps the list row of the coupon; returns the pager once its coupons are loaded. A resume
     * loads them twice, and the second load may re-order the pages and start a smooth scroll, so
     * this waits for both.
     */
    static ViewPager openCoupon(final DrawerActivity activity, ListView list, String number) {
        // The click lands on the row that holds the number. With the list 5000002, 5000001,
        // 5000003, "5000001" clicks row 1; only the position matters, so the view and id are
        // passed as null and 0.
        list.performItemClick(null, numbers(list).indexOf(number), 0);
        advance(150);
        assertTrue(activity.getActiveFragment() instanceof CouponPagerFragment);
        // The two conditions together ensure that the second load's reply has arrived too, not
        // just the first with its four pages.
        await(() -> ((ViewPager) activity.findViewById(R.id.coupon_pager)).getAdapter().getCount() == 4 && noRequestLeft());
        return (ViewPager) activity.findViewById(R.id.coupon_pager);
    }

    /** Swipes through the pager to the page of the coupon of that name; returns that page. */
    static View page(ViewPager pager, String name) {
        for (int p = 0; p < pager.getAdapter().getCount(); p++) {
            // Without animation, so the scroll offset is final by the time the children are
            // checked.
            pager.setCurrentItem(p, false);
            advance(20);
            for (int i = 0; i < pager.getChildCount(); i++) {
                View child = pager.getChildAt(i);
                // Neighbouring pages are laid out too, so only the child whose left edge equals
                // the pager's scroll offset counts as the page on screen.
                if (child.getLeft() == pager.getScrollX() && withText(child, name) != null) return child;
            }
        }
        throw new AssertionError("no page for " + name);
    }

    @Test
    public void couponPageShowsQrExpiryAndDaysLeftAndTogglesFavourites() throws Exception {
        final DrawerActivity activity = openAsMember(DEMO_EMAIL, DEMO_PASSWORD, "2,280");
        ViewPager pager = openCoupon(activity, openMyCoupons(activity), "5000001");
        View cash = page(pager, "$10 Cash Coupon");
        // The QR text is "C" followed by the coupon number.
        assertEquals("C5000001", qr((ImageView) cash.findViewById(R.id.pager_coupon_img_code)));
        // The stub's coupon expires 20 days after today, so the expiry date and the "20 day(s)
        // left" text both follow from that.
        assertEquals("Valid until " + LocalDate.now().plusDays(20), text(cash, R.id.pager_coupon_txt_expiry));
        assertEquals("20 day(s) left", text(cash, R.id.pager_coupon_txt_day_left));

        cash.findViewById(R.id.pager_coupon_ll_favourite).performClick();
        // The cash coupon started in favourites, so the tap removes it and the label now offers to
        // add it.
        assertEquals("Add to favourites", text(cash, R.id.pager_coupon_txt_favourite));
        View coffee = page(pager, "Free Hot Coffee");
        coffee.findViewById(R.id.pager_coupon_ll_favourite).performClick();
        // The coffee coupon goes the other way and is now in favourites.
        assertEquals("In favourites", text(coffee, R.id.pager_coupon_txt_favourite));

        // back in the list, sorted by favourite: the server now has the coffee, not the cash coupon
        activity.onBackPressed();
        await(() -> activity.findViewById(R.id.mycoupon_list_lv_valid) != null);
        activity.findViewById(R.id.mycoupon_list_sort_favourite).performClick();
        await(() -> numbers((ListView) activity.findViewById(R.id.mycoupon_list_lv_valid)).equals(List.of("5000002", "5000001", "5000003")));
    }

    @Test
    public void deletableCouponGoesAfterTheConfirmation() {
        final DrawerActivity activity = openAsMember(DEMO_EMAIL, DEMO_PASSWORD, "2,280");
        final ViewPager pager = openCoupon(activity, openMyCoupons(activity), "5000002");
        page(pager, "Double Points Day").findViewById(R.id.pager_coupon_ll_delete).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());   // not deletable: no question

        View coffee = page(pager, "Free Hot Coffee");
        coffee.findViewById(R.id.pager_coupon_ll_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // A deletable coupon first asks with the err_coupon_delete message.
        assertEquals(activity.getString(R.string.err_coupon_delete), shadowMessage(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until a new dialog replaces the confirmation; that new one must carry the success
        // message.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
        assertEquals(activity.getString(R.string.err_coupon_delete_success), shadowMessage(ShadowAlertDialog.getLatestAlertDialog()));
        await(() -> withText(pager, "Deleted") != null);   // the page stays, marked deleted

        activity.onBackPressed();
        // The coffee coupon, 5000002, is gone, leaving the other two valid coupons.
        await(() -> activity.findViewById(R.id.mycoupon_list_lv_valid) != null
                && numbers((ListView) activity.findViewById(R.id.mycoupon_list_lv_valid)).equals(List.of("5000001", "5000003")));
    }

    @Test
    public void couponsWithoutTheirDataBlockShowTheAppsError() {
        final DrawerActivity activity = openAsMember(DEMO_EMAIL, DEMO_PASSWORD, "2,280");
        ListView list = openMyCoupons(activity);
        // The list's loads must finish first so that the bare answer is met by the load the click
        // starts.
        waitFor(AppTest::noRequestLeft);
        StubServer.answerBare("GetMemberCoupons", "0");
        list.performItemClick(null, 0, 0);
        await(() -> activity.getString(R.string.api_code_otherwise, "2002").equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void usedCouponsWithoutTheirDataBlockShowTheAppsError() {
        final DrawerActivity activity = openAsMember(DEMO_EMAIL, DEMO_PASSWORD, "2,280");
        openMyCoupons(activity);
        withText(activity.findViewById(R.id.mycoupon_strips), activity.getString(R.string.mycoupon_list_invalid)).performClick();
        final ListView used = (ListView) activity.findViewById(R.id.mycoupon_list_lv_invalid);
        // Both used or expired coupons must be listed and every request done before the bare
        // answer is set.
        await(() -> used.getAdapter().getCount() == 2 && AppTest.noRequestLeft());
        StubServer.answerBare("GetMemberCoupons", "0");
        used.performItemClick(null, 0, 0);
        await(() -> activity.getString(R.string.api_code_otherwise, "2002").equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loginAgainWithoutItsDataBlockAsksForTheLogin() {
        DrawerActivity activity = openAsMember(DEMO_EMAIL, DEMO_PASSWORD, "2,280");
        ListView list = openMyCoupons(activity);
        expireSessionAndAnswerLoginBare(activity);
        // Opening a coupon under the expired session triggers the re-login that is answered
        // without data.
        list.performItemClick(null, 0, 0);
        awaitLoginForExpiredSession(activity);

        // The stub starts fresh so that the second login succeeds and the delete path can be tried
        // on its own.
        StubServer.reset();
        activity = openAsMember(DEMO_EMAIL, DEMO_PASSWORD, "2,280");
        View coffee = page(openCoupon(activity, openMyCoupons(activity), "5000002"), "Free Hot Coffee");
        expireSessionAndAnswerLoginBare(activity);
        coffee.findViewById(R.id.pager_coupon_ll_delete).performClick();
        // Confirming the delete sends the request that meets the expired session.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitLoginForExpiredSession(activity);
    }

    static String shadowMessage(AlertDialog dialog) {
        // The shadow returns the message as a CharSequence, so it is turned into a String for the
        // equality checks.
        return org.robolectric.Shadows.shadowOf(dialog).getMessage().toString();
    }
}
