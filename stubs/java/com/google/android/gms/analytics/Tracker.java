// Stand-in for Google Play Services analytics' Tracker: nothing is sent anywhere; each hit is logged
// and the last ones are kept in HITS.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private static final String TAG = Tracker.class.getSimpleName();
    private static final int MAX_HITS = 100;

    /** The last hits sent by any tracker, oldest first. */
    public static final List<Map<String, String>> HITS = new ArrayList<>();

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>();
        hit.put("&tid", trackingId);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        hit.putAll(params);
        Log.d(TAG, "hit: " + hit);
        HITS.add(hit);
        if (HITS.size() > MAX_HITS) {
            HITS.remove(0);
        }
    }
}
