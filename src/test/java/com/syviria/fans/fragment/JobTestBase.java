package com.syviria.fans.fragment;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.syviria.fans.AppTest;
import com.syviria.fans.R;
import com.syviria.fans.activity.DrawerActivity;

import org.robolectric.Robolectric;



/** Helpers of the card, coupon, redeem, gift and punch card job tests. */
public abstract class JobTestBase extends AppTest {

    /** Logs in and opens the launcher; returns it once the card shows the server's points. */
    static DrawerActivity openAsMember(String email, String password, String points) {
        logIn(email, password);
        // setup runs create, start and resume, so the resume's loads begin here.
        final DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        // Points are matched as shown, with thousands separators, for example "2,280".
        waitFor(() -> visibleTexts(activity.getWindow().getDecorView()).contains(points));
        return activity;
    }

    /** The visible TextView under root that shows the text, or null. */
    static TextView withText(View root, String text) {
        // A view that is not visible hides its whole subtree. Only this view's own visibility is
        // checked, not its ancestors'.
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        // This is a depth-first search, and the first match in child order wins.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** A finger pulled down the view, as for a swipe refresh. */
    static void swipeDown(View view) {
        long t = SystemClock.uptimeMillis();
        // All three events share down time t. The finger goes from y 10 to y 600, a pull of 590
        // pixels.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 600, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, 600, 0));
    }

    /** The text of the QR code an ImageView shows. */
    static String qr(ImageView view) throws Exception {
        // The cast throws unless the drawable is a BitmapDrawable.
        Bitmap bmp = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] px = new int[bmp.getWidth() * bmp.getHeight()];
        // Pixels are filled row by row, with the stride equal to the width.
        bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        // decode throws when no QR code is found, hence the throws clause.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), px)))).getText();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the card and waits for the pager's card page; returns the pager. */
    static ViewPager tapCard(DrawerActivity activity) {
        // A tap made while a load is still in flight could be undone by that reply.
        waitFor(AppTest::noRequestLeft);
        activity.findViewById(R.id.member_rl_login).performClick();
        // This gives the fragment change and the pager time to show the card page.
        advance(600);
        assertTrue(activity.getActiveFragment() instanceof CouponPagerFragment);
        return (ViewPager) activity.findViewById(R.id.coupon_pager);
    }
}
