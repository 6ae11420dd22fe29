// Stand-in for the Facebook SDK's ShareDialog: the share service can't be had here, so show only
// logs the link and keeps it in lastSharedLink; no share screen opens and no callback is called.
package com.facebook.share.widget;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    private static final String TAG = ShareDialog.class.getSimpleName();

    /** The link of the last content shown. */
    public static Uri lastSharedLink;

    public ShareDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
    }

    /** Link content is the only kind this dialog takes. */
    public static boolean canShow(Class<?> contentType) {
        return contentType == ShareLinkContent.class;
    }

    public void show(ShareLinkContent content) {
        lastSharedLink = content.getContentUrl();
        Log.d(TAG, "share link: " + lastSharedLink);
    }
}
