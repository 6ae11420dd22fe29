/*
 * Checks push handling from end to end. A GCM broadcast reaches the app's receiver, the receiver
 * starts GcmIntentService, and the service posts notification 101, whose intent opens the inbox in
 * DrawerActivity. push sends the broadcast, runs the recorded service start by hand, and waits
 * until the service stops itself. The test then turns the push preference off and checks that a
 * second push posts nothing.
 */
package com.syviria.fans.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.syviria.fans.AppTest;
import com.syviria.fans.activity.DrawerActivity;
import com.syviria.fans.fragment.InboxListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class GcmPushTest extends AppTest {

    /** Sends the GCM broadcast as the push service does, and runs the service the receiver starts. */
    private static void push(String title, String body) {
        Application app = RuntimeEnvironment.getApplication();
        // The package category is what a GCM receiver's filter matches, so the broadcast reaches
        // the app's receiver as a real push would.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("title", title).putExtra("body", body));
        shadowOf(Looper.getMainLooper()).idle();
        // Idling ran the receiver, which only starts the service; that start is recorded and not
        // run, so the service is built from the recorded intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        final ServiceController<GcmIntentService> service = Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
        // The service's work is done once it has stopped itself, so the test waits for that before
        // reading notifications.
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void messageShowsNotification101WhichOpensTheInboxUnlessPushIsOff() {
        logIn(DEMO_EMAIL, DEMO_PASSWORD);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        // Title and body arrive with + in place of spaces, and the notification shows them
        // decoded, as "New coupon" and so on.
        push("New+coupon", "A+coupon+is+waiting+in+your+inbox");
        Notification notification = shadowOf(manager).getNotification(101);
        assertNotNull(notification);
        assertEquals("New coupon", shadowOf(notification).getContentTitle().toString());
        assertEquals("A coupon is waiting in your inbox", shadowOf(notification).getContentText().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class, open).setup().get();
        assertTrue(activity.getFragmentManager().findFragmentByTag(InboxListFragment.class.getName()).isVisible());
        waitFor(AppTest::noRequestLeft);

        manager.cancelAll();
        // commit writes the flag at once, before the next push reads it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("PREF_PUSH_NOTIFICATION", false).commit();
        push("Another", "Message");
        // cancelAll emptied the manager, so a size of 0 shows the second push posted nothing.
        assertEquals(0, shadowOf(manager).size());
    }
}
