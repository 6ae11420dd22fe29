/*
 * Opens a screen chosen by text in the incoming link, then finishes at once. The base context is
 * wrapped with LocaleUtil.myLocale before the activity is created.
 */
package com.syviria.fans.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.syviria.fans.R;
import com.syviria.fans.util.LocaleUtil;
import com.syviria.fans.util.MyContextWrapper;

/**
 * Routes an incoming link to the matching screen.
 */
public class InvokeActivity extends Activity {
    private static final String TAG = InvokeActivity.class.getSimpleName();

    @Override
    protected void attachBaseContext(Context base)
    {
        // get the UserLocale
        LocaleUtil localeUtil = LocaleUtil.getInstance(base);
        // The returned value is unused; this call comes before LocaleUtil.myLocale is read on the
        // next line.
        localeUtil.getDefaultLocale();

        super.attachBaseContext(MyContextWrapper.wrap(base, LocaleUtil.myLocale));
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String linkStr = getIntent().getDataString();
        Intent i = null;
        // Substring matches, checked in order: email-verification-done opens ConfirmSmsActivity,
        // reset-password-done opens DrawerActivity, each with an EXTRA_INVOKE message, and any
        // other link opens DrawerActivity plain.
        if (linkStr.contains("email-verification-done")) {
            i = new Intent(this, ConfirmSmsActivity.class);
            i.putExtra("EXTRA_INVOKE", getString(R.string.confirm_email_invoke));
        } else if (linkStr.contains("reset-password-done")) {
            i = new Intent(this, DrawerActivity.class);
            i.putExtra("EXTRA_INVOKE", getString(R.string.forget_password_invoke));
        } else {
            i = new Intent(this, DrawerActivity.class);
        }
        // REORDER_TO_FRONT brings an existing instance of the target to the front instead of
        // stacking a new one.
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
        finish();
    }
}
