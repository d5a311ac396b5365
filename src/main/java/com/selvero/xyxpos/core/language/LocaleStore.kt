/*
 * Process-wide language state shared with AppLanguageStore: the cached current locale, an optional
 * default locale and the preferences file name.
 */
package com.selvero.xyxpos.core.language

import android.content.Context
import android.text.TextUtils
import java.util.Locale

/**
 * The app language's cached locale, default and preference file name.
 */
object LocaleStore {
    @JvmField
    @Volatile
    public var sCurrentLocale: Locale? = null

    @JvmField
    @Volatile
    public var sDefaultLocale: Locale? = null

    @JvmField
    public var sSharedPreferencesName: String = "language_setting"

    /**
     * True only when no default locale is set and no language is stored. A set default locale
     * always gives false.
     */
    public fun isSystemLanguage(context: Context): Boolean {
        if (sDefaultLocale != null) {
            return false
        }
        return TextUtils.isEmpty(context.getSharedPreferences(sSharedPreferencesName, 0).getString("key_language", ""))
    }
}
