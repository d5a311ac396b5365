package com.selvero.xyxpos.core.language

import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import android.text.TextUtils
import java.util.Locale

/**
 * Locale helpers of the app-language switch: compare, read and apply locales on configurations and
 * resources.
 */
object LocaleHelper {
    /**
     * Compares only language and country, so locales that differ only in variant or script count as
     * equal. TextUtils.equals also treats two nulls as equal.
     */
    fun equalsLanguageAndCountry(that: Locale, other: Locale): Boolean {
        return TextUtils.equals(that.language, other.language) &&
                TextUtils.equals(that.country, other.country)
    }

    /**
     * Takes the first entry of the configuration's locale list, which is its highest-priority locale.
     */
    fun getLocale(config: Configuration): Locale {
        return config.locales[0]
    }

    /**
     * From API 33 the system locales come from LocaleManager. On older versions, or if that service is
     * unavailable, they come from the system Resources configuration, which this app's own locale
     * changes do not touch.
     */
    fun getSystemLocale(context: Context): Locale {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val localeManager: LocaleManager? = context.getSystemService(LocaleManager::class.java)
            localeManager?.let { manager ->
                return manager.systemLocales[0]
            }
        }
        return getLocale(Resources.getSystem().configuration)
    }

    /**
     * Copies the context's current configuration locales into the process-wide default LocaleList.
     */
    fun setDefaultLocale(context: Context) {
        LocaleList.setDefault(context.resources.configuration.locales)
    }

    /**
     * Sets a single-locale list first. The older locale field is assigned only when the list's first
     * locale differs in language or country from the requested one. The layout direction then follows
     * the locale.
     */
    fun setLocale(that: Configuration, locale: Locale) {
        that.setLocales(LocaleList(locale))
        if (!equalsLanguageAndCountry(locale, that.locales[0])) {
            that.locale = locale
        }
        that.setLayoutDirection(locale)
    }

    /**
     * setLocale changes the configuration object in place, and updateConfiguration then applies it to
     * these resources with the current display metrics.
     */
    fun updateLanguages(resources: Resources, locale: Locale) {
        val configuration = resources.configuration
        setLocale(configuration, locale)
        //noinspection deprecation
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }
}
