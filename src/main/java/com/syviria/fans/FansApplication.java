/*
 * Process-wide Application that is set up before any activity runs and reached elsewhere through
 * the static getInstance. attachBaseContext installs MultiDex first; onCreate then records the
 * singleton and sets up maps and locale. It also builds the single Volley queue, which it shares
 * with the image cache, and clears the saved access token unless keep-session is on. A lifecycle
 * callback calls loadLocale on every activity resume so a changed default locale is pushed into
 * that activity. onTerminate cancels and stops the queue, and the remaining static helpers cover
 * keyboard, network, overflow menu and build-time queries.
 */
package com.syviria.fans;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.TagManager;
import com.syviria.fans.cache.ImageCacheManager;
import com.syviria.fans.util.GcmUtil;
import com.syviria.fans.util.LocaleUtil;
import com.syviria.fans.util.LogUtil;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.joda.time.LocalDateTime;

public class FansApplication extends Application {
    public static final String TAG = FansApplication.class.getSimpleName();

    /**
     * Built in onCreate and shared by ImageCacheManager and by getRequestQueue callers; it stays
     * null until onCreate runs.
     */
    private RequestQueue requestQueue;
    /**
     * Set in onCreate; until then getInstance throws rather than return null.
     */
    private static FansApplication instance;
    /**
     * Held in a final field so that onTerminate unregisters the same object that onCreate
     * registered.
     */
    private final Application.ActivityLifecycleCallbacks activityCallbacks = new LocaleCallbacks();
    /**
     * An empty value means not yet computed; if the read fails it stays empty, so each later call
     * tries again.
     */
    private static String BUILD_DATETIME = "";
    /**
     * Created lazily by getTracker under the class lock, so only one tracker is ever built.
     */
    private static Tracker tracker;
    private Container container;  // tag manager

    /**
     * resetMainAC recreates whatever activity is stored here and does nothing while it is null.
     */
    public Activity mainAC;

//    ======================================================================
//    Lifecycles
//    ======================================================================
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        LogUtil.d(TAG, "attachBaseContext");
        // Must run this early, after the base context is attached, so classes in the secondary dex
        // files can be loaded later.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        LogUtil.d(TAG, "onCreate");
        // Assigned before the rest of setup so that code run below, or by any activity afterwards,
        // can reach the app through getInstance.
        instance = this;
        MapsInitializer.initialize(this.getApplicationContext());

        // default locale: app restart
        LocaleUtil localeUtil = LocaleUtil.getInstance(this.getApplicationContext());
        localeUtil.initLocale();

        // locale listener: activity switch
        this.registerActivityLifecycleCallbacks(activityCallbacks);

        // volley
        requestQueue = Volley.newRequestQueue(this.getApplicationContext());
        // Passing the same request queue makes image loads share Volley's dispatchers;
        // 20*1024*1024 is 20,971,520 bytes.
        ImageCacheManager.getInstance().init(this.getApplicationContext(),
                this.requestQueue,
                FansApplication.class.getSimpleName(),
                20*1024*1024,
                Bitmap.CompressFormat.JPEG,
                80,
                ImageCacheManager.CacheType.DISK
        );

        // reset token for not keep session login
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key reads as false, so the token is also blanked when the user never made a
        // choice.
        boolean keepMeLogin = preference.getBoolean(Constants.PREF_LOGIN_KEEP_SESSION, false);
        if (!keepMeLogin) {
            // commit writes synchronously, so the blank token is stored before any activity reads
            // it.
            preference.edit().putString(Constants.PREF_LOGIN_ACCESS_TOKEN, "").commit();
        }

        // gcm instance id token
        GcmUtil.getRegistrationId(this);

        // tag manager
        TagManager.getInstance(this);

        super.onCreate();
    }

    @Override
    public void onTerminate() {
        LogUtil.d(TAG, "onTerminate");
        // The callback must be removed before the queue is torn down, because it is no longer
        // needed once the app is ending.
        this.unregisterActivityLifecycleCallbacks(this.activityCallbacks);

        // volley
        if (requestQueue != null) {
            // A filter that accepts every request cancels them all; stop then halts the
            // dispatcher threads.
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
            requestQueue.stop();
        }

        super.onTerminate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogUtil.d(TAG, "onConfigurationChanged: " + LocaleUtil.getString(newConfig.locale));
        super.onConfigurationChanged(newConfig);
    }



//    ======================================================================
//    Static functions
//    ======================================================================

    public static synchronized FansApplication getInstance() {
        if (instance == null) {
            throw new IllegalStateException("app not initialized");
        }
        return instance;
    }

    public String getCloudServiceId() {
        return GcmUtil.getRegistrationId(this);
    }

    /**
     * Calls getInstance first, so it throws before onCreate; the tracking id comes from a string
     * resource.
     */
    public synchronized static Tracker getTracker() {
        FansApplication app = getInstance();
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(app).newTracker(app.getString(R.string.ga_trackingId));
        }
        return tracker;
    }

    /**
     * Sets ViewConfiguration's private static sHasPermanentMenuKey to false by reflection, so the
     * overflow button is shown even on devices with a hardware menu key. If the field is absent,
     * getDeclaredField throws, the catch prints the error, and the configuration is left as it
     * was.
     */
    public static void getOverflowMenu(Context context) {
        try {
            ViewConfiguration config = ViewConfiguration.get(context);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void hideKeyboard(Activity activity) {
        // With no focused view there is no window token to pass, so nothing is hidden.
        if (activity.getCurrentFocus() != null){
            InputMethodManager in = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            in.hideSoftInputFromWindow(activity.getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public String getBuildLocalDateTime() {

        // The APK is read only once per process after a success; the cached string is returned on
        // later calls.
        if (BUILD_DATETIME.isEmpty()) {
            try {
                // get timestamp from classes.dex
                ApplicationInfo ai = this.getPackageManager().getApplicationInfo(this.getPackageName(), 0);
                ZipFile zf = new ZipFile(ai.sourceDir);
                ZipEntry ze = zf.getEntry("classes.dex");
                long time = ze.getTime();

                // convert to display format
                BUILD_DATETIME = (new LocalDateTime(time)).toString(Constants.DATETIME_FORMAT_BUILD);
                zf.close();
            } catch (Exception e) {
                // return empty
            }
        }
        return BUILD_DATETIME;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null result means there is no active network; a network that is still connecting also
        // counts as available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    //    ======================================================================
//    Locale function
//    ======================================================================

    public void resetMainAC() {
        if (mainAC != null) {
            mainAC.recreate();
        }
    }

    /**
     * Only onActivityResumed does any work, so the locale is checked each time any activity comes
     * to the front.
     */
    private class LocaleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

        @Override
        public void onActivityDestroyed(Activity activity) {}

        @Override
        public void onActivityStarted(Activity activity) {}

        @Override
        public void onActivityResumed(Activity activity) {
            loadLocale(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {}

        @Override
        public void onActivityStopped(Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    }

    /**
     * Compares the locale string of the activity's current configuration with that of LocaleUtil's
     * default locale. Only when they differ is the default re-applied and a new Configuration,
     * carrying only the locale, handed to the activity's onConfigurationChanged.
     */
    public void loadLocale(Activity activity) {
        LocaleUtil localeUtil = LocaleUtil.getInstance(this);

        // check for locale change
        Locale defaultLocale = localeUtil.getDefaultLocale();
        String activityLocale = LocaleUtil.getString(activity.getResources().getConfiguration().locale);

        // The case-insensitive compare keeps a difference in letter case alone from triggering a
        // reset.
        if (!activityLocale.equalsIgnoreCase(LocaleUtil.getString(defaultLocale))) {
            // reset & apply new default locale
            localeUtil.setLocale(defaultLocale);

            Configuration conf = new Configuration();
            conf.locale = defaultLocale;
            activity.onConfigurationChanged(conf);
        }
    }

}
