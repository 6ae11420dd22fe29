/*
 * Opens the drawer screen, picks its More item, and checks that the analytics hit log holds both
 * the drawer event and the More screen view, each tagged with the app's tracking id.
 */
package com.syviria.fans.activity;

import static org.junit.Assert.assertTrue;

import com.google.android.gms.analytics.Tracker;
import com.syviria.fans.AppTest;
import com.syviria.fans.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsTest extends AppTest {

    /**
     * The arguments alternate key and value. A hit matches when it holds every given pair; extra
     * keys are allowed.
     */
    private static boolean logged(String... pairs) {
        Map<String, String> wanted = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) wanted.put(pairs[i], pairs[i + 1]);
        for (Map<String, String> hit : Tracker.HITS) {
            if (hit.entrySet().containsAll(wanted.entrySet())) return true;
        }
        return false;
    }

    @Test
    public void screensAndEventsReachTheAnalyticsLog() {
        // The hit list is static, so it is emptied first to keep hits from other tests out.
        Tracker.HITS.clear();
        DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        activity.onDrawerItemClick(R.string.drawer_more);
        waitFor(AppTest::noRequestLeft);
        String trackingId = activity.getString(R.string.ga_trackingId);
        // In these keys, &t is the hit type, &ec and &ea are the event category and action, and
        // &cd is the screen name.
        assertTrue(logged("&tid", trackingId, "&t", "event", "&ec", activity.getString(R.string.ga_ecat_drawer),
                "&ea", activity.getString(R.string.ga_eaction_goto_more)));
        assertTrue(logged("&tid", trackingId, "&t", "screenview", "&cd", activity.getString(R.string.ga_screen_more)));
    }
}
