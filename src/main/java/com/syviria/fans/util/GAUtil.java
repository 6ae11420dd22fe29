/*
 * Sends analytics hits for screen views, events and timings through the shared tracker from
 * FansApplication. Every label passed as a resource id is resolved through the held Context. Each
 * getInstance call returns a fresh wrapper, and exception reports end in the String overload.
 */
package com.syviria.fans.util;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.syviria.fans.FansApplication;

public class GAUtil {
    private Context context;

    private GAUtil(Context context) {
        this.context = context;
    }

    public static GAUtil getInstance(Context context) {
        return new GAUtil(context);
    }

    public void screen(int gaScreenId) {
        // Id 0 marks a screen with no analytics name, since there is no resource to resolve.
        if (gaScreenId != 0) {
            FansApplication.getTracker().setScreenName(context.getString(gaScreenId));
            FansApplication.getTracker().send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    public void event(int gaScreenId, int gaCategory, int gaAction, String gaLabel, Long gaValue) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder(context.getString(gaCategory), context.getString(gaAction));
        builder.setLabel(gaLabel);
        // A null value leaves the event without a value instead of unboxing null.
        if (gaValue != null) {
            builder.setValue((long) gaValue);
        }
        FansApplication.getTracker().send(builder.build());
    }

    public void timing(int gaCategory, int gaName, Long responseTime) {
        // responseTime is unboxed here, so it must be non-null.
        HitBuilders.TimingBuilder builder = new HitBuilders.TimingBuilder(context.getString(gaCategory), context.getString(gaName), (long) responseTime);
        FansApplication.getTracker().send(builder.build());
    }

    /**
     * Resolves the resource to text and delegates to the String overload.
     */
    public void exception(int exceptionId, boolean isFatal) {
        this.exception(context.getString(exceptionId), isFatal);
    }

    // exceptions are not reported
    public void exception(String exception, boolean isFatal) {
    }
}
