/*
 * Shows a maintenance web page whose address comes from the launching intent, and on every resume
 * asks the server health-check API whether the app may continue. The response listener compares
 * the installed version name with the server's minimum and latest Android versions and with a
 * skipped version stored in default SharedPreferences. Depending on the result it shows a
 * mandatory store prompt, an optional one, or opens DrawerActivity when the server status is
 * "active". Otherwise the page stays on screen until a later resume checks again.
 */
package com.syviria.fans.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.fans.Constants;
import com.syviria.fans.FansApplication;
import com.syviria.fans.R;
import com.syviria.fans.api.HealthCheckRequest;
import com.syviria.fans.api.HealthCheckResponse;
import com.syviria.fans.util.FormUtil;
import com.syviria.fans.util.LocaleUtil;
import com.syviria.fans.util.MyContextWrapper;

public class MaintActivity extends Activity {

    private static final String TAG = MaintActivity.class.getSimpleName();

    private WebView webView;
    private String maintUrl;
    private String maintVersion;
    private boolean forceUpdate;

    private boolean dialogShown;

    @Override
    protected void attachBaseContext(Context base) {
        LocaleUtil localeUtil = LocaleUtil.getInstance(base);
        localeUtil.getDefaultLocale();
        super.attachBaseContext(MyContextWrapper.wrap(base, LocaleUtil.myLocale));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maint);

        webView = (WebView) findViewById(R.id.maint_web);
        // Setting any WebViewClient keeps links tapped in the maintenance page inside this WebView
        // rather than handing them to an external browser.
        webView.setWebViewClient(new WebViewClient() {});

        webView.getSettings().setJavaScriptEnabled(true);

        // The URL arrives only through this extra and is loaded as given.
        maintUrl = getIntent().getStringExtra("EXTRA_MAINT_URL");
        maintVersion = getIntent().getStringExtra("EXTRA_MAINT_VERSION");
        forceUpdate = getIntent().getBooleanExtra("EXTRA_MAINT_UPDATE", true);

        webView.loadUrl(maintUrl);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checking on every resume means returning from the store or from the background re-checks
        // the server, which is how the screen is left once maintenance ends.
        sendHealthCheckRequest();
    }

    public void sendHealthCheckRequest() {
        Log.d(TAG, "MaintActivity sendHealthCheckRequest");
        // Drops any pending requests carrying HealthCheckRequest.TAG, so repeated resumes do not
        // stack up overlapping checks before the new one is queued.
        FansApplication.getInstance().getRequestQueue().cancelAll(HealthCheckRequest.TAG);
        HealthCheckRequest request = new HealthCheckRequest(getString(Constants.API_HEALTHCHECK),
                new Response.Listener<HealthCheckResponse>() {
            @Override
            public void onResponse(HealthCheckResponse response) {
                Log.d(TAG, "MaintActivity sendHealthCheckRequest response");
                //在range之外不更新
                //在range之內, 如有已cancel不更新

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MaintActivity.this);
                // Any exception here, such as a non-numeric versionName or stored value, ends the
                // callback with no dialog and no navigation.
                try {
                    // The default "0.0" means nothing has been skipped yet.
                    Double cancelledVersion = Double.parseDouble(preferences.getString("PREF_CANCEL_UPDATE_VERSION", "0.0"));
                    Double latestVersion = response.getLatestAndroidVersion();
                    Double minVersion = response.getMinAndroidVersion();
                    // Versions are compared as decimals, so "1.10" parses to 1.1 and ranks below
                    // "1.9".
                    Double currentVersion = Double.parseDouble(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);

                    // A tolerance of 0.0001 treats the stored skip as matching the latest version:
                    // skipped "2.1" and latest 2.1 give verDiff 0, so cancelledUpdate is true.
                    double verDiff = latestVersion - cancelledVersion;
                    boolean cancelledUpdate = false;
                    if(verDiff < 0.0001 && verDiff > -0.0001)
                        cancelledUpdate = true;
                    // This check comes first, so an install below the minimum is always prompted,
                    // even if the latest version was skipped.
                    if (currentVersion < minVersion) {
                        // The only button opens the app_url page and finishes this activity, so
                        // the user cannot continue into the app.
                        FormUtil.simpleDialog(MaintActivity.this, null, getString(R.string.maint_force_update),
                                R.string.common_confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent i = new Intent();
                                        i.setData(Uri.parse(getString(R.string.app_url)));
                                        i.setAction(Intent.ACTION_VIEW);
                                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(i);
                                        dialog.dismiss();
                                        finish();
                                    }
                                });
                    } else if (currentVersion < latestVersion && !cancelledUpdate) {
                        FormUtil.simpleDialog(MaintActivity.this, null, getString(R.string.maint_recommend_update),
                                R.string.common_confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent i = new Intent();
                                        i.setData(Uri.parse(getString(R.string.app_url)));
                                        i.setAction(Intent.ACTION_VIEW);
                                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(i);
                                        dialog.dismiss();
                                        finish();
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MaintActivity.this).edit();
                                        editor.putString("PREF_CANCEL_UPDATE_VERSION", String.valueOf(latestVersion)).commit();
                                        // The user is moved on only when the server is active;
                                        // otherwise the maintenance page remains.
                                        if ("active".equalsIgnoreCase(response.getStatus())) {
                                            startActivity(new Intent(MaintActivity.this, DrawerActivity.class));
                                            finish();
                                        }
                                    }
                                });
                    } else if ("active".equalsIgnoreCase(response.getStatus())) {
                        startActivity(new Intent(MaintActivity.this, DrawerActivity.class));
                        finish();
                    }
                } catch (Exception e) {

                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged; the next onResume sends a new check.
                Log.d(TAG, "MaintActivity sendHealthCheckRequest error");
            }
        });

        RequestQueue queue = FansApplication.getInstance().getRequestQueue();
        queue.add(request);
    }

}
