/*
 * Checks how LocaleUtil maps the JVM default locale to its LOCALE constants and the myLocale
 * language field. It also checks how getDefaultLocale picks between a saved choice and the system
 * locale. Both tests change the process-wide default locale, so restoreLocale puts it back after
 * each one.
 */
package com.syviria.fans.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocaleUtilTest {

    /**
     * JUnit builds a new instance for each test, so this holds the default locale from just before
     * that test ran.
     */
    private final Locale before = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(before);
    }

    @Test
    public void currentLocaleIsSimplifiedForChinaTraditionalForOtherChineseElseEnglish() {
        Locale.setDefault(new Locale("zh", "CN"));
        assertEquals(LocaleUtil.LOCALE.LOCALE_SC, LocaleUtil.getCurrentLocale());
        // myLocale is expected to follow the language of the last getCurrentLocale result.
        assertEquals("zh", LocaleUtil.myLocale);
        Locale.setDefault(new Locale("zh", "HK"));
        assertEquals(LocaleUtil.LOCALE.LOCALE_TC, LocaleUtil.getCurrentLocale());
        Locale.setDefault(new Locale("en", "US"));
        assertEquals(LocaleUtil.LOCALE.LOCALE_EN, LocaleUtil.getCurrentLocale());
        assertEquals("en", LocaleUtil.myLocale);
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void defaultLocaleIsTheSavedChoiceElseTheSystemOne() {
        Context context = RuntimeEnvironment.getApplication();
        // Clearing the default preferences removes any saved choice, so the first lookup falls
        // back to the zh-TW locale set by the Config qualifiers.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        assertEquals(new Locale("zh", "TW"), LocaleUtil.getInstance(context).getDefaultLocale());

        // After updateLocale, the saved English choice is expected to win, and both the JVM
        // default and myLocale must change with it.
        LocaleUtil.getInstance(context).updateLocale(LocaleUtil.LOCALE_EN);
        assertEquals(LocaleUtil.LOCALE_EN, LocaleUtil.getInstance(context).getDefaultLocale());
        assertEquals(LocaleUtil.LOCALE_EN, Locale.getDefault());
        assertEquals("en", LocaleUtil.myLocale);
    }
}
