package com.syviria.fans;

import android.app.Activity;

import com.syviria.fans.activity.DrawerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app's start (README): the stand-in server, then the launcher activity under Robolectric
 * with FansApplication, as a user opens it; prints the action bar's title and the visible texts.
 * Not part of the default test run.
 */
public class AppStart extends AppTest {

    @Test
    public void start() {
        // setup() runs create, start and resume and makes the window visible, like a user opening
        // the app.
        final Activity activity = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        // the health check and the screen's calls answer; the loading overlay then goes
        waitFor(() -> activity.findViewById(R.id.loading_rl).getVisibility() != android.view.View.VISIBLE);
        // Printed, not asserted: this run shows the first screen and checks nothing.
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        System.out.println("title: " + activity.getActionBar().getTitle());
        for (String text : visibleTexts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }
}
