// Stand-in for com.hjq:language (MultiLanguages), not served by the registry: only the members the app calls.
// The library's internals are the app's own copies in core/language (AppLanguageStore, LocaleStore,
// LocaleHelper); this entry point hands over to them.
package com.hjq.language;

import android.app.Application;
import android.content.Context;

import com.selvero.xyxpos.core.language.AppLanguageStore;
import com.selvero.xyxpos.core.language.LocaleStore;

import java.util.Locale;

public final class MultiLanguages {
    private MultiLanguages() {
    }

    public static void setSharedPreferencesName(String name) {
        LocaleStore.sSharedPreferencesName = name;
    }

    public static void setDefaultLanguage(Locale locale) {
        LocaleStore.sDefaultLocale = locale;
    }

    public static void init(Application application) {
        AppLanguageStore.sApplication = application;
    }

    /** The base context with the saved language (else the default, else the system's) applied. */
    public static Context attach(Context context) {
        return AppLanguageStore.INSTANCE.attach(context);
    }
}
