package com.syviria.fans.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.syviria.fans.AppTest;
import com.syviria.fans.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

public class MaintenanceTest extends AppTest {

    /** Opens the app (version 1.0) and lets the Dashboard's health check answer. */
    private static DrawerActivity openApp() {
        // Cleared first, so a dialog from an earlier opening is not read as the latest.
        ShadowAlertDialog.reset();
        DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        // Waits until the health check has been answered.
        waitFor(AppTest::noRequestLeft);
        return activity;
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog has been shown since the last reset.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void maintenancePageUntilTheServerIsActiveAgain() {
        // The first number is the minimum version and the second the latest; versionComparison
        // shows this against the app's 1.0.
        StubServer.setHealth("Maintenance", 1.0, 1.0);
        DrawerActivity app = openApp();
        // Under maintenance the drawer finishes and starts MaintActivity.
        assertTrue(app.isFinishing());
        Intent maint = shadowOf(app).getNextStartedActivity();
        assertEquals(MaintActivity.class.getName(), maint.getComponent().getClassName());

        ActivityController<MaintActivity> controller = Robolectric.buildActivity(MaintActivity.class, maint).setup();
        MaintActivity activity = controller.get();
        waitFor(AppTest::noRequestLeft);
        // The maintenance page is loaded from the stub server.
        assertEquals(StubServer.BASE + "/pages/maintenance", shadowOf((WebView) activity.findViewById(R.id.maint_web)).getLastLoadedUrl());
        assertFalse(activity.isFinishing());

        StubServer.setHealth("Down", 1.0, 1.0);         // a failed health check leaves the page as it is
        // Pausing and resuming makes the maintenance screen run the health check again.
        controller.pause().resume();
        waitFor(AppTest::noRequestLeft);
        assertFalse(activity.isFinishing());

        StubServer.setHealth("Active", 1.0, 1.0);
        controller.pause().resume();
        // Once the server is Active again, the maintenance screen closes and reopens the drawer.
        waitFor(activity::isFinishing);
        assertEquals(DrawerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void decliningTheUpdateOnceActiveOpensTheApp() {
        StubServer.setHealth("Maintenance", 1.0, 1.0);
        Intent maint = shadowOf(openApp()).getNextStartedActivity();
        // Active, with a newer latest version than 1.0, so the update is recommended but not
        // forced.
        StubServer.setHealth("Active", 1.0, 2.0);
        MaintActivity activity = Robolectric.buildActivity(MaintActivity.class, maint).setup().get();
        waitFor(AppTest::noRequestLeft);
        assertEquals(activity.getString(R.string.maint_recommend_update), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(activity::isFinishing);
        assertEquals(DrawerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void versionComparison() {
        StubServer.setHealth("Active", 2.0, 2.0);
        DrawerActivity app = openApp();
        assertEquals(app.getString(R.string.maint_force_update), dialogMessage());
        // Minimum 2.0 is above the app's 1.0, so the update is forced; accepting it opens app_url.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(app::isFinishing);
        assertEquals(app.getString(R.string.app_url), shadowOf(app).getNextStartedActivity().getDataString());

        StubServer.setHealth("Active", 1.0, 2.0);
        app = openApp();
        assertEquals(app.getString(R.string.maint_recommend_update), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(AppTest::noRequestLeft);
        // Declining stores the declined latest version, "2.0".
        assertEquals("2.0", PreferenceManager.getDefaultSharedPreferences(app).getString("PREF_CANCEL_UPDATE_VERSION", ""));
        openApp();
        assertNull(dialogMessage());                     // declined: not offered again

        // 3.0 is newer than the declined 2.0, so it is offered again.
        StubServer.setHealth("Active", 1.0, 3.0);        // a newer latest is offered again
        openApp();
        assertEquals(app.getString(R.string.maint_recommend_update), dialogMessage());
        StubServer.setHealth("Active", 1.0, 1.0);        // up to date: nothing
        openApp();
        assertNull(dialogMessage());
    }
}
