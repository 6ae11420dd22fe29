package com.syviria.fans.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Wraps an activity's base context so that every resource it loads uses the given language.
 */
public class MyContextWrapper extends ContextWrapper {

    public MyContextWrapper(Context base) {
        super(base);
    }

    /**
     * The language given (e.g. "en" or "zh") with the country that LocaleUtil keeps (e.g. zh_HK).
     */
    public static ContextWrapper wrap(Context context, String language) {
        // This copies the configuration, so the resources' own configuration stays unchanged.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        // Only the language comes from the caller. The country is always the one LocaleUtil keeps
        // as default.
        config.setLocale(new Locale(language, LocaleUtil.getInstance(context).getDefaultLocale().getCountry()));
        return new MyContextWrapper(context.createConfigurationContext(config));
    }
}
