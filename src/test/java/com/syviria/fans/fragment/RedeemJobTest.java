/*
 * Walks the coupon catalogue and its redeem screen through the app's UI against the stub server:
 * sorting, picking a quantity, the expiry question, the terms page, the success panel, and the
 * guest path that offers registration or login. The static helpers chain in order. openCatalogue
 * reaches the list from the Dashboard and waits for its row count, names reads the adapter's rows,
 * and openRedeem taps a row by name. redeemAndAgree then runs the confirm, terms and agree steps
 * on an open redeem screen. Error tests set a bare reply on the stub server just before the step
 * whose request they target.
 */
package com.syviria.fans.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.syviria.fans.AppTest;
import com.syviria.fans.Constants;
import com.syviria.fans.R;
import com.syviria.fans.activity.DrawerActivity;
import com.syviria.fans.activity.LoginActivity;
import com.syviria.fans.activity.RegistrationActivity;
import com.syviria.fans.interfacz.Redeemable;
import com.syviria.fans.util.UserUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** The redeem catalogue for a member and a guest, redeeming with points, the guest's prompt. */
public class RedeemJobTest extends JobTestBase {

    /**
     * Reads the names straight from the adapter, so the order is the adapter's current sorted
     * order, whichever rows are laid out; every item must be a Redeemable or the cast throws.
     */
    static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(((Redeemable) list.getAdapter().getItem(i)).getName());
        return out;
    }

    /** Opens the catalogue from the Dashboard (a member through My coupons); returns it once it has n rows. */
    static ListView openCatalogue(final DrawerActivity activity, final int n) {
        // A member's coupon button lands on My coupons, which has its own link to the catalogue,
        // while a guest goes straight to the catalogue; the second click therefore happens only on
        // the member path.
        activity.findViewById(R.id.dashboard_btn_coupon).performClick();
        if (activity.getActiveFragment() instanceof CouponListFragment) activity.findViewById(R.id.mycoupon_list_redeem).performClick();
        assertTrue(activity.getActiveFragment() instanceof RedeemListFragment);
        final ListView list = (ListView) activity.findViewById(R.id.redeem_list_lv);
        // Rows arrive by request, so this waits for exactly n rows; these tests pass 4 for a
        // member and 5 for a guest, and any other n never satisfies the wait.
        await(() -> list.getAdapter().getCount() == n);
        return list;
    }

    /** Taps the catalogue row of that name and returns the screen it opens. */
    static RedeemFragment openRedeem(DrawerActivity activity, ListView list, String name) {
        // indexOf gives -1 for a name not in the list, so the name must be a current row; the tap
        // goes by position alone, with a null view and id 0.
        list.performItemClick(null, names(list).indexOf(name), 0);
        return (RedeemFragment) activity.getActiveFragment();
    }

    /**
     * Opens the sort panel and then taps the option with the given id, in the order a user would.
     */
    static void sort(DrawerActivity activity, int id) {
        activity.findViewById(R.id.redeem_list_sort).performClick();
        activity.findViewById(id).performClick();
    }

    @Test
    public void memberRedeemsTwoExpiringCouponsWithPoints() {
        DrawerActivity activity = openAsMember(DEMO_EMAIL, DEMO_PASSWORD, "2,280");
        ListView list = openCatalogue(activity, 4);   // the sold-out $50 coupon is left out
        // The ascending and descending lists below are exact reverses of each other, which checks
        // both directions of the sort on the same four coupons.
        sort(activity, R.id.redeem_list_sort_asc);
        assertEquals(List.of("Free Snack", "$10 Cash Coupon", "Free Hot Coffee", "Double Points Day"), names(list));
        sort(activity, R.id.redeem_list_sort_desc);
        assertEquals(List.of("Double Points Day", "Free Hot Coffee", "$10 Cash Coupon", "Free Snack"), names(list));
        // The catalogue header shows the balance with a thousands separator, the same 2,280 that
        // openAsMember expected on the Dashboard.
        assertEquals("2,280", text(activity.getWindow().getDecorView(), R.id.redeem_list_points));

        final View screen = openRedeem(activity, list, "Free Snack").getView();
        screen.findViewById(R.id.coupon_rl_qty).performClick();
        AlertDialog qty = ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker picker = (NumberPicker) qty.findViewById(R.id.coupon_npk_qty);
        picker.setValue(2);   // the wheel turned to 2
        // NumberPicker.setValue does not notify its listener, so the test fires the listener by
        // hand with old value 1 and new value 2, as a real scroll would.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 1, 2);
        qty.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog's button before the quantity label is read.
        advance(10);
        assertEquals("2", text(screen, R.id.coupon_txt_qty));

        // five days left: the app asks first, then shows the T&C
        screen.findViewById(R.id.coupon_btn_redeem).performClick();
        AlertDialog soon = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.err_coupon_expire_soon, 7), shadowOf(soon).getMessage().toString());
        soon.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        advance(10);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tnc_rl).getVisibility());
        WebView tnc = (WebView) screen.findViewById(R.id.tnc_web);
        shadowOf(tnc).getWebViewClient().onPageFinished(tnc, tnc.getUrl());   // the terms page has loaded
        screen.findViewById(R.id.tnc_btn_agree).performClick();

        // Redeeming is a request, so the test waits for the success panel before reading its
        // message and balance.
        await(() -> screen.findViewById(R.id.coupon_ll_redeem_success).getVisibility() == View.VISIBLE);
        assertEquals("You have redeemed 2 coupon(s).", text(screen, R.id.coupon_txt_success));
        // Free Snack costs 200 points each, so 2 coupons cost 400 and 2,280 − 400 leaves 1,880.
        assertEquals("1,880", text(screen, R.id.coupon_txt_point_success));
    }

    /** Taps Redeem, confirms the expiry question, lets the terms load and agrees. */
    static void redeemAndAgree(View screen) {
        screen.findViewById(R.id.coupon_btn_redeem).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        advance(10);
        WebView tnc = (WebView) screen.findViewById(R.id.tnc_web);
        // The terms page never finishes loading by itself here, so onPageFinished is called
        // directly to stand for the finished load before Agree is tapped.
        shadowOf(tnc).getWebViewClient().onPageFinished(tnc, tnc.getUrl());
        screen.findViewById(R.id.tnc_btn_agree).performClick();
    }

    @Test
    public void memberCatalogueOpenedAgainIsInTheOrderItsPanelTicks() {
        final DrawerActivity activity = openAsMember(DEMO_EMAIL, DEMO_PASSWORD, "2,280");
        openCatalogue(activity, 4);
        sort(activity, R.id.redeem_list_sort_desc);
        // Back returns from the catalogue to My coupons, whose redeem link then reopens the
        // catalogue.
        activity.onBackPressed();
        activity.findViewById(R.id.mycoupon_list_redeem).performClick();
        final ListView list = (ListView) activity.findViewById(R.id.redeem_list_lv);
        // Waits for both the row count and no pending request, so any reload that could reorder
        // the rows has finished before the order is checked.
        await(() -> list.getAdapter().getCount() == 4 && AppTest.noRequestLeft());
        // Although descending was chosen before going back, the reopened catalogue shows the
        // ascending option's first child and lists its rows in ascending order, so the panel and
        // the rows agree.
        assertEquals(View.VISIBLE, ((ViewGroup) activity.findViewById(R.id.redeem_list_sort_asc)).getChildAt(0).getVisibility());
        assertEquals(List.of("Free Snack", "$10 Cash Coupon", "Free Hot Coffee", "Double Points Day"), names(list));
    }

    @Test
    public void repliesWithoutTheirDataBlockShowTheAppsError() {
        final DrawerActivity activity = openAsMember(DEMO_EMAIL, DEMO_PASSWORD, "2,280");
        final String error = activity.getString(R.string.api_code_otherwise, "2002");
        // The login's requests must be done first, so that each bare reply set after this reaches
        // the call it is meant for.
        waitFor(AppTest::noRequestLeft);
        // The card call behind the points header replies bare; no toast is checked for it, only
        // that the header keeps its earlier value.
        StubServer.answerBare("GetMemberCard", "0");
        openCatalogue(activity, 4);
        waitFor(AppTest::noRequestLeft);
        assertEquals("2,280", text(activity.getWindow().getDecorView(), R.id.redeem_list_points));   // as it was
        StubServer.answerBare("GetMemberCanEarnCouponTypes", "0");
        // The swipe refresh reissues the catalogue call, which now replies bare and raises the
        // toast.
        swipeDown(activity.findViewById(R.id.redeem_list_swp));
        await(() -> error.equals(ShadowToast.getTextOfLatestToast()));

        final View screen = openRedeem(activity, (ListView) activity.findViewById(R.id.redeem_list_lv), "Free Snack").getView();
        // With the earn call replying bare, the error appears in a dialog on the redeem screen
        // instead of in a toast.
        StubServer.answerBare("MemberCardEarnCoupon", "0");
        redeemAndAgree(screen);
        await(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(error, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The guest catalogue's call is set bare before the guest activity exists, since building
        // it and tapping coupons makes that call.
        StubServer.answerBare("GetCouponTypes", "0");
        // Without this reset, the earlier toast with the same text would satisfy the wait below at
        // once.
        ShadowToast.reset();
        UserUtil.getInstance(activity).clear();   // logged out: the guest's catalogue
        final DrawerActivity guest = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        guest.findViewById(R.id.dashboard_btn_coupon).performClick();
        await(() -> error.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loginAgainWithoutItsDataBlockAsksForTheLogin() {
        DrawerActivity activity = openAsMember(DEMO_EMAIL, DEMO_PASSWORD, "2,280");
        View screen = openRedeem(activity, openCatalogue(activity, 4), "Free Snack").getView();
        // The session expires only after the redeem screen is open, so the earn request sent from
        // redeemAndAgree is the one that meets it.
        expireSessionAndAnswerLoginBare(activity);
        redeemAndAgree(screen);
        awaitLoginForExpiredSession(activity);

        // Resets the stub server before the second case, which repeats the check for the
        // catalogue's swipe refresh.
        StubServer.reset();
        activity = openAsMember(DEMO_EMAIL, DEMO_PASSWORD, "2,280");
        openCatalogue(activity, 4);
        expireSessionAndAnswerLoginBare(activity);
        swipeDown(activity.findViewById(R.id.redeem_list_swp));
        awaitLoginForExpiredSession(activity);
    }

    @Test
    public void memberWithTooFewPointsCannotRedeem() {
        // a new member: no points, so the card has no point expiry date
        DrawerActivity activity = openAsMember("nopoints@example.com", "Newbie12", "0");
        openRedeem(activity, openCatalogue(activity, 4), "Free Snack");
        // With 0 points the redeem button cannot be clicked and the quantity starts at 0.
        assertFalse(activity.findViewById(R.id.coupon_btn_redeem).isClickable());
        assertEquals("0", text(activity.getWindow().getDecorView(), R.id.coupon_txt_qty));
        // no wallet expiry date either: the wallet history still opens
        activity.onDrawerItemClick(R.string.drawer_wallet);
        waitFor(() -> visibleTexts(activity.getWindow().getDecorView()).contains("$0.00"));
    }

    @Test
    public void guestSeesTheCatalogueAndIsAskedToRegisterOrLogIn() {
        DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        ListView list = openCatalogue(activity, 5);   // a guest sees the sold-out coupon too
        sort(activity, R.id.redeem_list_sort_asc);
        assertEquals(List.of("Free Snack", "$10 Cash Coupon", "Free Hot Coffee", "Double Points Day", "$50 Cash Coupon"), names(list));
        sort(activity, R.id.redeem_list_sort_desc);
        // Descending puts the sold-out coupon first, so the tap on row 0 below opens that coupon.
        assertEquals("$50 Cash Coupon", names(list).get(0));

        list.performItemClick(null, 0, 0);
        assertTrue(activity.getActiveFragment() instanceof AnonRedeemFragment);
        assertEquals("$50 Cash Coupon", text(activity.getWindow().getDecorView(), R.id.anon_redeem_txt_name));
        activity.findViewById(R.id.anon_redeem_ll_register).performClick();
        // Register starts a plain activity, while login is started for a result with
        // ACT_REQ_REDEEM as its request code, so the result returns to this activity tagged as a
        // redeem.
        assertEquals(RegistrationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.anon_redeem_ll_login).performClick();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(Constants.ACT_REQ_REDEEM, login.requestCode);
    }

    @Test
    public void quantityIsCappedAtNineThePointsAndTheStock() {
        DrawerActivity activity = openAsMember(DEMO_EMAIL, DEMO_PASSWORD, "2,280");
        openCatalogue(activity, 4);
        assertEquals(9, maxQuantity(activity, "Free Snack"));        // 2280 / 200 = 11, at most 9
        assertEquals(7, maxQuantity(activity, "$10 Cash Coupon"));   // 2280 / 300 = 7
        assertEquals(3, maxQuantity(activity, "Free Hot Coffee"));   // 3 left in stock
    }

    /**
     * Reads the quantity picker's upper bound for one coupon and then backs out, so the next call
     * starts from the catalogue again; the first await makes sure the list has come back with its
     * 4 rows.
     */
    private static int maxQuantity(final DrawerActivity activity, String name) {
        await(() -> ((ListView) activity.findViewById(R.id.redeem_list_lv)).getAdapter().getCount() == 4);
        openRedeem(activity, (ListView) activity.findViewById(R.id.redeem_list_lv), name);
        activity.findViewById(R.id.coupon_rl_qty).performClick();
        AlertDialog qty = ShadowAlertDialog.getLatestAlertDialog();
        int max = ((NumberPicker) qty.findViewById(R.id.coupon_npk_qty)).getMaxValue();
        // The dialog is dismissed before Back, so no dialog is left open over the screen being
        // popped.
        qty.dismiss();
        activity.onBackPressed();
        return max;
    }
}
