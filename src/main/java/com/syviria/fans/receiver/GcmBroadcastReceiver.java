/*
 * startWakefulService keeps the device awake while the service starts; setClass retargets the same
 * intent, so its extras reach GcmIntentService unchanged.
 */
package com.syviria.fans.receiver;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Hands each GCM message (com.google.android.c2dm.intent.RECEIVE) to GcmIntentService.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        startWakefulService(context, intent.setClass(context, GcmIntentService.class));
    }
}
