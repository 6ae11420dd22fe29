/*
 * Chooses, stores and applies the app's display locale. getDefaultLocale prefers the language and
 * country saved in default shared preferences, then the resources' configured locale, then default
 * strings. setLocale writes the choice back and pushes it into the application's resources, so
 * initLocale at startup reapplies the last saved choice. The static myLocale is overwritten by
 * getCurrentLocale and getDefaultLocale, which gives other code a shared language value.
 */
package com.syviria.fans.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.syviria.fans.R;

import java.util.Locale;

public class LocaleUtil {
    private static final String TAG = LocaleUtil.class.getSimpleName();

    public static enum LOCALE {
        LOCALE_EN, LOCALE_TC, LOCALE_SC
    }

    public static final Locale LOCALE_ZH = new Locale("zh", "HK");
    public static final Locale LOCALE_EN = new Locale("en", "HK");

    public static String myLocale = "en";

    private static final String LANGUAGE_KEY = "language";
    private static final String COUNTRY_KEY = "country";

    private Context context;

    private LocaleUtil(Context context) {
        this.context = context;
    }

    public static LocaleUtil getInstance(Context context) {
        return new LocaleUtil(context);
    }

    /**
     * Reads the JVM default locale, which setLocale updates. zh_CN gives LOCALE_SC, any other zh
     * locale gives LOCALE_TC, and everything else gives LOCALE_EN.
     */
    public static LOCALE getCurrentLocale() {
        Locale locale = Locale.getDefault();
        LOCALE result;
        if (locale.getLanguage().equalsIgnoreCase("zh")) {
            myLocale = "zh";
            if (locale.getCountry().equalsIgnoreCase("cn")) {
                result = LOCALE.LOCALE_SC;
            } else {
                result = LOCALE.LOCALE_TC;
            }
        } else {
            myLocale = "en";
            result = LOCALE.LOCALE_EN;
        }
        return result;
    }

    public Locale getDefaultLocale() {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        Locale sysLocale = context.getResources().getConfiguration().locale;
        String defaultLanguage = context.getString(R.string.default_language);
        String defaultCountry = context.getString(R.string.default_country);
        // Example: with nothing saved and a configured locale of zh_TW, language "zh" and country
        // "TW" come from the configuration. The resource defaults apply only when that locale is
        // null.
        String language = preference.getString(LANGUAGE_KEY, sysLocale != null ? sysLocale.getLanguage() : defaultLanguage);
        String country = preference.getString(COUNTRY_KEY, sysLocale != null ? sysLocale.getCountry() : defaultCountry);

        LogUtil.d(TAG, "getDefaultLocale: " + language + "_" + country);
        myLocale = language;

        return new Locale(language, country);
    }

    public void initLocale() {
        setLocale(getDefaultLocale());
    }

    /**
     * Always returns true, so the result carries no failure information.
     */
    public boolean updateLocale(Locale locale) {
        LogUtil.d(TAG, "updating locale: " + getString(locale));
        setLocale(locale);

        return true;
    }

    public void setLocale(Locale locale) {
        // Setting the JVM default keeps getCurrentLocale consistent with the applied
        // configuration.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;

        // Persisting before applying means a later getDefaultLocale returns this locale, including
        // the one run by initLocale on the next start.
        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefEditor.putString(LANGUAGE_KEY, locale.getLanguage());
        prefEditor.putString(COUNTRY_KEY, locale.getCountry());
        prefEditor.commit();

        // The update targets the application context's resources, so strings looked up through
        // them follow the new locale.
        context.getApplicationContext().getResources()
            .updateConfiguration(config, context.getResources().getDisplayMetrics());

        LogUtil.d(TAG, String.format("locale set: %s", getString(config.locale)));
    }

    public static String getString(Locale locale) {
        // Example: en_HK gives "en_HK", and a locale without a country gives "en_".
        return String.format("%s_%s", locale.getLanguage(), locale.getCountry());
    }
}
