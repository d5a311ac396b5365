// Stand-in for com.hjq:language (MultiLanguages), not served by the registry: only the members the app calls.
package com.hjq.language;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.LocaleList;

import java.util.Locale;

/** Keeps the app language in shared preferences and applies it to attached contexts. */
public final class MultiLanguages {
    private static final String KEY_LANGUAGE = "key_language";
    private static final String KEY_COUNTRY = "key_country";

    private static String sSharedPreferencesName = "language_setting";
    private static Locale sDefaultLocale;
    private static Application sApplication;

    private MultiLanguages() {
    }

    public static void setSharedPreferencesName(String name) {
        sSharedPreferencesName = name;
    }

    public static void setDefaultLanguage(Locale locale) {
        sDefaultLocale = locale;
    }

    public static void init(Application application) {
        sApplication = application;
    }

    /** The base context with the saved language (else the default, else the system's) applied. */
    public static Context attach(Context context) {
        Locale locale = getAppLanguage(context);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        configuration.setLocales(new LocaleList(locale));
        return context.createConfigurationContext(configuration);
    }

    public static Locale getAppLanguage(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(sSharedPreferencesName, Context.MODE_PRIVATE);
        String language = preferences.getString(KEY_LANGUAGE, null);
        if (language != null && !language.isEmpty()) {
            return new Locale(language, preferences.getString(KEY_COUNTRY, ""));
        }
        if (sDefaultLocale != null) {
            return sDefaultLocale;
        }
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    public static boolean setAppLanguage(Context context, Locale locale) {
        context.getSharedPreferences(sSharedPreferencesName, Context.MODE_PRIVATE).edit()
                .putString(KEY_LANGUAGE, locale.getLanguage())
                .putString(KEY_COUNTRY, locale.getCountry())
                .apply();
        return !locale.equals(context.getResources().getConfiguration().getLocales().get(0));
    }
}
