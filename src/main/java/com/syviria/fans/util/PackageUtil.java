/*
 * Looks up apps by package name through PackageManager, answering whether one exists and fetching
 * its icon. getApplicationIcon calls checkApkExist first, so a missing package yields null instead
 * of an exception.
 */
package com.syviria.fans.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

public class PackageUtil {
    private static final String TAG = PackageUtil.class.getSimpleName();

    private Context context;

    private PackageUtil(Context context) {
        this.context = context;
    }

    public static PackageUtil getInstance(Context context) {
        return new PackageUtil(context);
    }
    
    /**
     * Null or empty names return false without a query. GET_UNINSTALLED_PACKAGES also matches
     * packages that were uninstalled but kept their data, so those count as present.
     */
    public boolean checkApkExist(String packageName) {
        boolean result = false;
        if (packageName != null && !packageName.isEmpty()) {
            try {
                PackageManager pm = context.getPackageManager();
                ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
                if (ai != null) {
                    result = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                result = false;
            }
        }
        return result;
    }
    
    public Drawable getApplicationIcon(String packageName) {
        Drawable appIcon = null;
        if (checkApkExist(packageName)) {
            try {
                PackageManager pm = context.getPackageManager();
                appIcon = pm.getApplicationIcon(packageName);
            } catch (Exception e) {
                LogUtil.e(TAG, "app icon error: " + e.getMessage(), e);
            }
        }
        return appIcon;
    }
}
