/*
 * Shares three kinds of content from DrawerActivity, each through a different entry of the share
 * chooser. A coupon goes through the Facebook ShareDialog, a news item through WhatsApp, and an
 * inbox message through email. After each drawer step, waitFor(AppTest::noRequestLeft) holds the
 * test until AppTest reports no request pending, so lists are read only once they are filled. For
 * the link shares, the test also fetches the shared page from the stub server and checks its
 * heading.
 */
package com.syviria.fans.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.facebook.share.widget.ShareDialog;
import com.syviria.fans.AppTest;
import com.syviria.fans.R;
import com.syviria.fans.api.MemberCouponResponse.MemberCouponResponseData.MemberCoupon;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import stubserver.StubServer;

public class ShareTest extends AppTest {

    /** Picks the chooser's entry with that label. */
    private static void choose(DrawerActivity activity, int label) {
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = chooser.getListView();
        // Every entry whose text equals the label string is clicked. If none matches, nothing
        // happens and the assertions that follow fail.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (activity.getString(label).equals(items.getAdapter().getItem(i))) shadowOf(chooser).clickOnItem(i);
        }
    }

    @Test
    public void shareACouponByFacebookANewsItemByWhatsAppAndAMessageByEmail() throws Exception {
        // lastSharedLink is static, so it is cleared first so that a value left by an earlier test
        // cannot satisfy the check.
        ShareDialog.lastSharedLink = null;
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Registering a package named com.whatsapp with the shadow package manager is what lets
        // the chooser offer WhatsApp.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsapp);
        logIn(DEMO_EMAIL, DEMO_PASSWORD);
        DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        waitFor(AppTest::noRequestLeft);

        // a coupon that may be shared (not given): its page in the coupon pager, then Facebook
        activity.onDrawerItemClick(R.string.drawer_coupon);
        waitFor(AppTest::noRequestLeft);
        ListView coupons = (ListView) activity.findViewById(R.id.mycoupon_list_lv_valid);
        // The coupon is chosen by its type name rather than its position, so the order of the list
        // does not matter.
        for (int i = 0; i < coupons.getAdapter().getCount(); i++) {
            if ("Double Points Day".equals(((MemberCoupon) coupons.getAdapter().getItem(i)).getTypeName())) {
                shadowOf(coupons).performItemClick(i);
            }
        }
        // Advances the main looper by 200 ms so that delayed work runs before the pager is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        waitFor(AppTest::noRequestLeft);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.coupon_pager);
        // The pager can hold several page views. Only the one showing the coupon's name gets its
        // share button clicked.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (visibleTexts(pager.getChildAt(i)).contains("Double Points Day")) {
                pager.getChildAt(i).findViewById(R.id.pager_coupon_ll_share).performClick();
            }
        }
        choose(activity, R.string.share_facebook);
        // The shared link is the stub base with the coupon number as the coupon parameter.
        assertEquals(StubServer.BASE + "/pages/share?coupon=5000003", ShareDialog.lastSharedLink.toString());
        assertTrue(webPage(ShareDialog.lastSharedLink.toString()).contains("<h1>Double Points Day</h1>"));

        // a news item: WhatsApp, as it is installed
        activity.onDrawerItemClick(R.string.drawer_news);
        waitFor(AppTest::noRequestLeft);
        shadowOf((ListView) activity.findViewById(R.id.news_list_lv)).performItemClick(0);
        waitFor(AppTest::noRequestLeft);
        activity.findViewById(R.id.news_detail_share).performClick();
        choose(activity, R.string.share_whatsapp);
        // getNextStartedActivity returns the intent that the WhatsApp choice fired.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", sent.getPackage());
        // The text is the news title, a newline, then the share link.
        assertEquals("Summer Snack Sale\n" + StubServer.BASE + "/pages/share?news=N001", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(webPage(StubServer.BASE + "/pages/share?news=N001").contains("<h1>Summer Snack Sale</h1>"));

        // an inbox message: e-mail with its title as the subject
        activity.getWindow().getDecorView().findViewById(R.id.actionbar_ico_mail).performClick();
        waitFor(AppTest::noRequestLeft);
        ListView inbox = (ListView) activity.findViewById(R.id.inbox_list_lv);
        // The row view is built straight from the adapter with getView and its container clicked,
        // instead of clicking a list item.
        inbox.getAdapter().getView(0, null, inbox).findViewById(R.id.inbox_list_container).performClick();
        waitFor(AppTest::noRequestLeft);
        activity.findViewById(R.id.inbox_detail_share).performClick();
        choose(activity, R.string.share_email);
        sent = shadowOf(activity).getNextStartedActivity();
        // The intent type message/rfc822 is what marks this as an email share.
        assertEquals("message/rfc822", sent.getType());
        assertEquals("Welcome to Fans", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Thank you for joining. Show your member card to earn points on every purchase.", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
