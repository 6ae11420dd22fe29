/*
 * Checks Google Play services and obtains a Google Cloud Messaging registration id cached in
 * default shared preferences. getRegistrationId returns whatever is stored. When nothing is
 * stored, it starts registration on a background task that writes the new id under the same key.
 * Callers therefore get "" on that first call and see the id only on a call made after the task
 * has saved it.
 */
package com.syviria.fans.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.syviria.fans.R;

public class GcmUtil {
    private static final String TAG = GcmUtil.class.getSimpleName();

    /**
     * Request code under which the Play services error dialog reports its result back to the
     * activity.
     */
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public static boolean isPlayServicesAvailable(Activity activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        boolean isAvailable = true;

        // Both the recoverable and the unsupported case return false. Only the recoverable one
        // shows a dialog the user can act on.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                LogUtil.i(TAG, "This device is not supported.");
            }
            isAvailable = false;
        }
        return isAvailable;
    }

    public static String getRegistrationId(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String registrationId = prefs.getString("PREF_CLOUD_SERVICE_ID", "");
        LogUtil.d(TAG, "existing cloud id: " + registrationId);

        // Registration does network work, so it runs off the calling thread, and this method never
        // waits for it.
        if (registrationId.isEmpty()) {
            // Android client registration
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object... uselessParams) {
                    try {
                        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                        String sender = context.getString(R.string.gcm_project_id);
                        LogUtil.d(TAG, "sender: " + sender);

                        String newRegistrationId = gcm.register(sender);
                        LogUtil.d(TAG, "new cloud id: " + newRegistrationId);

                        // commit writes synchronously, which is acceptable here because this code
                        // runs in the background. If register throws, nothing is stored, so the
                        // key stays empty and the next call tries again.
                        prefs.edit().putString("PREF_CLOUD_SERVICE_ID", newRegistrationId).commit();
                    } catch (Throwable ex) {
                        LogUtil.e(TAG, ex.toString());
                    }
                    return null;
                }
            }.execute();
        }

        return registrationId;
    }
}
