/*
 * Stores a language and country pair in a private preferences file and applies a locale built from
 * such a pair to a context's resources. persist writes both values in one commit, the two getters
 * read them back with defaults chosen by the caller, and updateResourcesLegacy does not touch the
 * store, so a caller reads the persisted pair first and then applies it.
 */
package com.synonix.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Keeps the chosen language and country, and applies them to a context's resources.
 */
public class EsyLocaleHelper {
    private static final String PREFERENCES = "esy_locale";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_COUNTRY = "country";

    public static void persist(Context context, String language, String country) {
        // commit writes synchronously before returning, so a getter called right after sees both
        // new values.
        getPreferences(context).edit().putString(KEY_LANGUAGE, language).putString(KEY_COUNTRY, country).commit();
    }

    public static String getPersistedLanguage(Context context, String defaultLanguage) {
        return getPreferences(context).getString(KEY_LANGUAGE, defaultLanguage);
    }

    public static String getPersistedCountry(Context context, String defaultCountry) {
        return getPreferences(context).getString(KEY_COUNTRY, defaultCountry);
    }

    public static void updateResourcesLegacy(Context context, String language, String country) {
        Locale locale = new Locale(language, country);
        // The process default changes too, so formatting that takes no explicit locale follows the
        // chosen pair.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        // The layout direction follows the locale, so a right-to-left language flips the layout.
        configuration.setLayoutDirection(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
