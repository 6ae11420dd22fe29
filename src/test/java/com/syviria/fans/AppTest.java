package com.syviria.fans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.syviria.fans.activity.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * Base of the tests that run the app against the stand-in server: the server is started once and
 * put back to its seed before each test; waitFor lets Volley deliver through the paused main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void startServer() {
        StubServer.start();
        // Back to the seed, so accounts, sessions and outbox entries from an earlier test do not
        // carry over.
        StubServer.reset();
    }

    /** Lets the requests still out come back, so none reaches the server in the next test. */
    @After
    public void awaitRequests() {
        waitFor(AppTest::noRequestLeft);
    }

    /** True when the app's request queue holds no request (each leaves after its listener ran). */
    public static boolean noRequestLeft() {
        final int[] pending = {0};
        // The filter counts each queued request and returns false, so cancelAll visits every
        // request and cancels none.
        FansApplication.getInstance().getRequestQueue().cancelAll(request -> ++pending[0] < 0);
        return pending[0] == 0;
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    public static void waitFor(Callable<Boolean> condition) {
        // The deadline uses the wall clock, because idle() runs due tasks without moving the
        // looper's clock.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                // Runs the tasks due now on the paused main looper, such as Volley's deliveries of
                // responses.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return;
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
                // The sleep gives Volley's network threads time to progress between turns.
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            // Rethrown as it is, so a timeout or a failed assertion inside the condition is not
            // wrapped.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the main looper's clock on by the given milliseconds (posted delays, animations). */
    public static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** As waitFor, but the clock runs on too (20 ms a turn), so frames lay out pages and lists. */
    public static void await(Callable<Boolean> condition) {
        waitFor(() -> {
            // The clock moves before the check, so frames and posted delays due in those 20 ms
            // have run.
            advance(20);
            return condition.call();
        });
    }

    /** With keep-session on, the session expires and the silent login again comes back without its data block. */
    public static void expireSessionAndAnswerLoginBare(Activity activity) {
        // Waits first so no request still in flight reaches the server after the reset.
        waitFor(AppTest::noRequestLeft);
        // commit writes synchronously, so the flag is stored before the next request is made.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("PREF_LOGIN_KEEP_SESSION", true).commit();
        StubServer.reset();
        StubServer.answerBare("MemberLogin2", "0");
    }

    /** Waits for the login screen that the activity opens for an expired session. */
    public static void awaitLoginForExpiredSession(final Activity activity) {
        // peek leaves the intent queued, so the next line can take it.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("SESSION_EXPIRED", false));
    }

    public static final String DEMO_EMAIL = "demo@example.com";
    public static final String DEMO_PASSWORD = "Demo1234";

    /** Logs in through LoginActivity as a user does; returns the finished screen. */
    public static LoginActivity logIn(String email, String password) {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_edt_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_edt_password)).setText(password);
        login.findViewById(R.id.login_ll_login).performClick();
        // Times out after 15 s if the screen never finishes.
        waitFor(login::isFinishing);
        return login;
    }

    /** The page at that address. */
    public static String webPage(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Taps the positive button of the dialog on screen and lets its handler run. */
    public static void confirmDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click handler's posted work before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the visible TextViews (buttons included) under the view, in order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden group hides its whole subtree, so its children are skipped with it.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first, with children in index order; this fixes the order of the list.
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }
}
