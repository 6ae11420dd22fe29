package com.syviria.fans.fragment;

import static org.robolectric.Shadows.shadowOf;

import com.syviria.fans.AppTest;
import com.syviria.fans.FansApplication;
import com.syviria.fans.activity.DrawerActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Helpers for the tests that run one screen's job from the app's start. */
public abstract class ScreenTest extends AppTest {

    /**
     * The activity is set by startApp or assigned by the test itself.
     */
    protected DrawerActivity activity;
    /** Tags of the requests that have come back, in order. */
    protected final List<Object> finished = new ArrayList<>();

    /** Starts the app at the Dashboard, as a member after logging in with the demo account or as a guest. */
    protected DrawerActivity startApp(boolean member) {
        if (member) logIn(DEMO_EMAIL, DEMO_PASSWORD);
        // The listener is added before the activity is built, so the requests made while starting
        // are recorded too. It watches the app-wide queue.
        FansApplication.getInstance().getRequestQueue().addRequestFinishedListener(request -> finished.add(request.getTag()));
        activity = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        return activity;
    }

    /** Waits until a request with the tag has come back (for the calls whose answer shows nothing). */
    protected void waitForAnswer(String tag) {
        // Tags are kept for the whole test, so a request that came back before this call also
        // counts.
        waitFor(() -> finished.contains(tag));
    }

    /** The message of the dialog on top. */
    protected static String dialogMessage() {
        return shadowDialog().getMessage().toString();
    }

    private static ShadowAlertDialog shadowDialog() {
        // The latest dialog must exist, so callers wait for it or open it first.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }
}
