/*
 * Handles incoming Google Cloud Messaging intents on the IntentService worker thread and turns
 * ordinary messages into a system notification. onHandleIntent sorts each intent by its GCM
 * message type; send errors and deletions are only logged. For a regular message it reads the push
 * preference, URL-decodes the title and body extras as UTF-8, and calls showNotification when
 * pushes are allowed and both texts pass the required-field check. Tapping the notification opens
 * DrawerActivity with an extra naming InboxListFragment.
 */
package com.syviria.fans.receiver;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.syviria.fans.R;
import com.syviria.fans.activity.DrawerActivity;
import com.syviria.fans.fragment.InboxListFragment;
import com.syviria.fans.util.FormUtil;
import com.syviria.fans.util.LogUtil;

import java.net.URLDecoder;

public class GcmIntentService extends IntentService {
    private static final String TAG = GcmIntentService.class.getSimpleName();

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                LogUtil.d(TAG, "Send error received");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                LogUtil.d(TAG, "Delete received");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                LogUtil.d(TAG, "Msg received");

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                // The preference defaults to true, so pushes are shown until the user has stored
                // false.
                boolean allowPush = pref.getBoolean("PREF_PUSH_NOTIFICATION", true);

                String title = "";
                String body = "";

                // A missing or undecodable extra lands in the catch below, so the service keeps
                // running; whatever decoded before the failure is kept and the rest stays empty,
                // which then fails the required check.
                try {
                    title = URLDecoder.decode(extras.getString("title"), "UTF-8");
                    body = URLDecoder.decode(extras.getString("body"), "UTF-8");
                } catch (Exception e) {
                    LogUtil.e(TAG, "GCM message error:" + e.getMessage(), e);
                }

                // title and body must both be present
                if (allowPush && FormUtil.validateRequired(title) && FormUtil.validateRequired(body)) {
                    showNotification(title, body);
                }

                LogUtil.d(TAG, String.format("title: %s, body: %s", title, body));
            }
        }
    }

    private void showNotification(String title, String body) {
        NotificationManager notiMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // PendingIntent to launch activity if the user selects this notification
        Intent intent = new Intent(this, DrawerActivity.class);
        intent.putExtra("EXTRA_FRAGMENT", InboxListFragment.class.getName());
        // The intent is the same for every message, so one fixed request code of 0 serves them
        // all.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

        NotificationCompat.Builder notiBuild = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setLights(Color.GREEN, 500, 500)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setAutoCancel(true)
                .setContentIntent(contentIntent);

        Notification noti = notiBuild.build();

        // Fixed id 101: each new message replaces the notification already shown instead of
        // stacking, so only the latest title and body stay visible.
        notiMgr.notify(101, noti);
    }
}
