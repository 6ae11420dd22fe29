/*
 * A logged-in member who opens the drawer screen sees points and name from the server. The test
 * waits for the grouped figure 2,280, then checks that the name is shown too.
 */
package com.syviria.fans.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.syviria.fans.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DashboardMemberTest extends AppTest {
    @Test
    public void memberSeesNameAndPointsFromTheServer() {
        logIn(DEMO_EMAIL, DEMO_PASSWORD);
        final Activity activity = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        waitFor(() -> visibleTexts(activity.getWindow().getDecorView()).contains("2,280"));
        assertTrue(visibleTexts(activity.getWindow().getDecorView()).contains("Alex Chan"));
    }
}
