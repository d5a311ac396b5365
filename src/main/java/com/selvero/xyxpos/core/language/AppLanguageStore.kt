/*
 * Resolves the app's locale and applies it to contexts and resources. getAppLanguage tries these
 * in order and caches the result: the system locale when LocaleStore reports the system language,
 * the cached locale, the stored language and country preferences, LocaleStore's default locale,
 * and finally the configuration's own locale. attach and updateAppLanguage apply that locale, and
 * clearAppLanguage goes back to the system locale. sApplication must be assigned before
 * clearAppLanguage runs.
 */
package com.selvero.xyxpos.core.language

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import android.text.TextUtils
import com.selvero.xyxpos.core.language.LocaleHelper.equalsLanguageAndCountry
import com.selvero.xyxpos.core.language.LocaleHelper.getLocale
import com.selvero.xyxpos.core.language.LocaleHelper.getSystemLocale
import com.selvero.xyxpos.core.language.LocaleHelper.setDefaultLocale
import com.selvero.xyxpos.core.language.LocaleHelper.setLocale
import com.selvero.xyxpos.core.language.LocaleHelper.updateLanguages
import com.selvero.xyxpos.core.language.LocaleStore.isSystemLanguage
import com.selvero.xyxpos.core.language.LocaleStore.sCurrentLocale
import com.selvero.xyxpos.core.language.LocaleStore.sDefaultLocale
import com.selvero.xyxpos.core.language.LocaleStore.sSharedPreferencesName
import java.util.Locale

/**
 * The stored app language: read, apply to a context, clear back to the system language.
 */
object AppLanguageStore {
    /**
     * clearAppLanguage reads this every time, so calling it before assignment throws.
     */
    lateinit var sApplication: Application

    fun attach(context: Context): Context {
        val language = getAppLanguage(context)
        // If the locale already matches, the context is returned unchanged.
        if (equalsLanguageAndCountry(language, getLocale(context.resources.configuration))) {
            return context
        }
        val resources = context.resources
        // setLocale changes only this copy, which then backs the new context and is also pushed
        // into the original resources.
        val config = Configuration(resources.configuration)
        setLocale(config, language)
        val configurationContext = context.createConfigurationContext(config)
        // The passed resources are updated as well as the returned context.
        resources.updateConfiguration(config, resources.displayMetrics)
        return configurationContext
    }

    /**
     * The stored keys are removed whether or not anything else changes. True means the resources
     * were switched to the system locale; false means the configuration already had the system's
     * language and country.
     */
    fun clearAppLanguage(context: Context): Boolean {
        // The cache is reset to the system locale before the stored choice is removed, so
        // getAppLanguage stops reading stale preferences.
        sCurrentLocale = getSystemLocale(context)
        context.getSharedPreferences(sSharedPreferencesName, Context.MODE_PRIVATE)
            .edit()
            .remove("key_language")
            .remove("key_country")
            .apply()
        // 系统语言跟当前配置的语言一样就不更新
        if (equalsLanguageAndCountry(
                getSystemLocale(sApplication),
                getLocale(context.resources.configuration)
            )
        ) {
            return false
        }
        // The context's resources are updated before setDefaultLocale, because setDefaultLocale
        // copies their locales into the default LocaleList.
        updateLanguages(context.resources, getSystemLocale(sApplication))
        setDefaultLocale(context)
        if (context != sApplication) {
            // Application等配置也需要一并更新
            updateLanguages(sApplication.resources, getSystemLocale(sApplication))
        }
        return true
    }

    fun getAppLanguage(context: Context): Locale {
        if (isSystemLanguage(context)) {
            return getSystemLocale(context)
        }
        // Once set, the cached locale wins over stored preferences until it is cleared.
        if (sCurrentLocale != null) {
            return sCurrentLocale!!
        }
        // With key_language "zh" and key_country "CN", the cached locale becomes zh_CN, and the
        // cache answers later calls.
        val language = context.getSharedPreferences(sSharedPreferencesName, Context.MODE_PRIVATE)
            .getString("key_language", "")
        val country = context.getSharedPreferences(sSharedPreferencesName, Context.MODE_PRIVATE)
            .getString("key_country", "")
        if (!TextUtils.isEmpty(language)) {
            // An empty country gives a language-only locale.
            sCurrentLocale = Locale(language!!, country!!)
        } else if (sDefaultLocale != null) {
            sCurrentLocale = sDefaultLocale
        } else {
            sCurrentLocale = getLocale(context.resources.configuration)
        }
        return sCurrentLocale!!
    }

    /**
     * Does nothing when the context has no resources.
     */
    fun updateAppLanguage(context: Context) {
        val resources = context.resources
        if (resources != null) {
            // 首先获取当前使用的语言
            val language = getAppLanguage(context)
            // 判断当前语言或者布局发生变化，就需要更新语言
            val config = resources.configuration
            // The update runs when the language or country differs, or when only the layout
            // direction differs, for example a right-to-left locale on a left-to-right
            // configuration.
            if (!equalsLanguageAndCountry(language, getLocale(config)) ||
                TextUtils.getLayoutDirectionFromLocale(language) != config.layoutDirection
            ) {
                updateLanguages(resources, language)
            }

            // 判断当前系统语言跟应用当前语言是否匹配，不匹配需要同步一下
            if (!equalsLanguageAndCountry(language, LocaleList.getDefault()[0])) {
                setDefaultLocale(context)
            }
        }
    }
}
