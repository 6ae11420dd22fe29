package com.syviria.fans.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DataSetObserver;
import android.widget.ListView;

import com.syviria.fans.AppTest;
import com.syviria.fans.R;
import com.syviria.fans.activity.DrawerActivity;
import com.syviria.fans.api.MemberCouponResponse.MemberCouponResponseData.MemberCoupon;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** My coupons, its two tabs, the sorts, refresh and unread coupons marked read. */
public class CouponListJobTest extends JobTestBase {

    /** The coupon numbers the list shows, top first. */
    static List<String> numbers(ListView list) {
        List<String> out = new ArrayList<>();
        // Items must be MemberCoupon or the cast throws. The list order is the adapter's order, so
        // it reflects the sort now in force.
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(((MemberCoupon) list.getAdapter().getItem(i)).getCouponNumber());
        return out;
    }

    /** Opens My coupons from the Dashboard tile; returns the screen once the valid list shows. */
    static ListView openMyCoupons(final DrawerActivity activity) {
        return openMyCoupons(activity, 3);
    }

    /**
     * n is the row count the valid list must reach before this returns. The demo member has 3
     * valid coupons; the gift receiver has 2.
     */
    static ListView openMyCoupons(final DrawerActivity activity, final int n) {
        activity.findViewById(R.id.dashboard_btn_coupon).performClick();
        assertTrue(activity.getActiveFragment() instanceof CouponListFragment);
        // The list view exists only once the pager has added its page, so it is null-checked
        // before its adapter is read.
        await(() -> activity.findViewById(R.id.mycoupon_list_lv_valid) != null
                && ((ListView) activity.findViewById(R.id.mycoupon_list_lv_valid)).getAdapter().getCount() == n);
        return (ListView) activity.findViewById(R.id.mycoupon_list_lv_valid);
    }

    @Test
    public void validAndUsedTabsSortedRefreshedAndMarkedRead() {
        DrawerActivity activity = openAsMember(DEMO_EMAIL, DEMO_PASSWORD, "2,280");
        activity.findViewById(R.id.dashboard_btn_coupon).performClick();
        // Without this, the list view below would still be null, and the first reply could land
        // before the observer is registered.
        activity.findViewById(R.id.mycoupon_pager).measure(0, 0);   // the pager adds its pages now, before any reply
        final ListView valid = (ListView) activity.findViewById(R.id.mycoupon_list_lv_valid);
        // a resume loads twice, and the second load may come after the first marked them read,
        // so the first list shown is the one to check
        final List<List<String>> shown = new ArrayList<>();
        valid.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // Empty notifications are skipped, so shown.get(0) is the first list that actually
                // had coupons in it.
                if (valid.getAdapter().getCount() > 0) shown.add(numbers(valid));
            }
        });
        await(() -> !shown.isEmpty());
        // by expiry, unread first: the two unread coupons, then the read one
        assertEquals(List.of("5000001", "5000003", "5000002"), shown.get(0));

        // the load marked them read on the server, so a refresh orders them by expiry alone
        waitFor(AppTest::noRequestLeft);
        // The mark-read requests must have finished first, or the refreshed list could still rank
        // those coupons as unread.
        swipeDown(activity.findViewById(R.id.mycoupon_list_swp_valid));
        await(() -> numbers(valid).equals(List.of("5000002", "5000001", "5000003")));

        // Sorting by favourite and then back by expiry must give the same order the refresh gave.
        activity.findViewById(R.id.mycoupon_list_sort).performClick();
        activity.findViewById(R.id.mycoupon_list_sort_favourite).performClick();
        await(() -> numbers(valid).equals(List.of("5000001", "5000002", "5000003")));
        activity.findViewById(R.id.mycoupon_list_sort).performClick();
        activity.findViewById(R.id.mycoupon_list_sort_expiry).performClick();
        await(() -> numbers(valid).equals(List.of("5000002", "5000001", "5000003")));

        // the used/expired tab: the expired coupon (3 days ago), then the one used 10 days ago
        withText(activity.findViewById(R.id.mycoupon_strips), activity.getString(R.string.mycoupon_list_invalid)).performClick();
        final ListView invalid = (ListView) activity.findViewById(R.id.mycoupon_list_lv_invalid);
        await(() -> numbers(invalid).equals(List.of("5000005", "5000004")));
    }

    @Test
    public void repliesWithoutTheirDataBlockShowTheAppsError() {
        final DrawerActivity activity = openAsMember(DEMO_EMAIL, DEMO_PASSWORD, "2,280");
        // This is the app's general message, filled with code 2002. It is what a reply lacking its
        // data block turns into.
        final String error = activity.getString(R.string.api_code_otherwise, "2002");
        waitFor(AppTest::noRequestLeft);
        // Opening My coupons calls both, so both are answered without a data block.
        StubServer.answerBare("GetMemberCoupons", "0");
        StubServer.answerBare("GetMemberCard", "0");
        activity.findViewById(R.id.dashboard_btn_coupon).performClick();
        // Waiting for no request left as well stops a late reply from the first load raising the
        // toast the tab check expects.
        await(() -> error.equals(ShadowToast.getTextOfLatestToast()) && AppTest.noRequestLeft());
        // Without this reset, the next await would pass at once on the old toast.
        ShadowToast.reset();
        withText(activity.findViewById(R.id.mycoupon_strips), activity.getString(R.string.mycoupon_list_invalid)).performClick();
        await(() -> error.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loginAgainWithoutItsDataBlockAsksForTheLogin() {
        DrawerActivity activity = openAsMember(DEMO_EMAIL, DEMO_PASSWORD, "2,280");
        expireSessionAndAnswerLoginBare(activity);
        activity.findViewById(R.id.dashboard_btn_coupon).performClick();
        awaitLoginForExpiredSession(activity);
    }
}
