/*
 * Switches and reports the app language on top of AppLanguageStore, LocaleStore and LocaleHelper,
 * and passes each effective change to the lambdas in languageChangedListeners.
 * applyLanguageInternal is the write path: it saves the chosen locale, updates the resources of
 * the application context and of sApplication, refreshes AppLanguageStore, can notify listeners,
 * and sends the locale to the device system API in the background. registerLanguageChangedListener
 * covers the other direction, picking up system locale changes in follow-system mode. The
 * temporary-language helpers build throwaway contexts and leave app state alone.
 */
package com.selvero.xyxpos.core.language

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import androidx.annotation.StringRes
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import com.selvero.xyxpos.core.sysapi.SysApiManager
import kotlinx.coroutines.launch

object LanguageManager {
    /**
     * An insertion-ordered set, so listeners run in the order they were added, and adding the same
     * lambda instance twice keeps one entry; dispatch walks a toList() copy, so a listener may
     * remove itself while it is being called.
     */
    val languageChangedListeners = linkedSetOf<(AppLanguage) -> Unit>()

    private val systemLocaleReceiverRegistered = AtomicBoolean(false)

    /** A listener told of each app language change. */
    fun interface LanguageChangedListener : (AppLanguage) -> Unit

    fun addLanguageChangedListener(listener: (AppLanguage) -> Unit) {
        languageChangedListeners.add(listener)
    }

    /**
     * Removal matches by equality, so pass the same lambda instance that was added.
     */
    fun removeLanguageChangedListener(listener: (AppLanguage) -> Unit) {
        languageChangedListeners.remove(listener)
    }

    /** Wraps a base context so its resources resolve in the app language. */
    fun attach(context: Context): Context = AppLanguageStore.attach(context)

    /**
     * Follows system language changes: while the app follows the system language, a system
     * locale change is applied to the app and the language listeners are told. Registered once.
     */
    fun registerLanguageChangedListener() {
        val application = AppLanguageStore.sApplication
        // compareAndSet lets only the first caller register the receiver, even when calls race;
        // every later call returns here.
        if (!systemLocaleReceiverRegistered.compareAndSet(false, true)) return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action != Intent.ACTION_LOCALE_CHANGED) return
                // When the user picked an explicit language, system locale changes are ignored.
                if (!LocaleStore.isSystemLanguage(application)) return
                LocaleStore.sCurrentLocale = LocaleHelper.getSystemLocale(application)
                AppLanguageStore.updateAppLanguage(application)
                val currentLanguage = getCurrentLanguage(application)
                languageChangedListeners.toList().forEach { it(currentLanguage) }
            }
        }
        application.registerReceiver(receiver, IntentFilter(Intent.ACTION_LOCALE_CHANGED))
    }

    fun getAppLanguage(context: Context): Locale = AppLanguageStore.getAppLanguage(context)

    fun clearAppLanguage(context: Context): Boolean = AppLanguageStore.clearAppLanguage(context)

    fun updateAppLanguage(context: Context) = AppLanguageStore.updateAppLanguage(context)

    fun getCurrentLanguage(context: Context): AppLanguage = AppLanguage.fromLocale(AppLanguageStore.getAppLanguage(context.applicationContext))

    /**
     * Works on a copy of the current configuration, so neither the caller's context nor the app
     * language changes; a language with no locale falls back to the system locale.
     */
    fun createTemporaryLanguageContext(context: Context, language: AppLanguage): Context {
        val locale = language.locale ?: LocaleHelper.getSystemLocale(context.applicationContext)
        val configuration = Configuration(context.resources.configuration).apply { setLocale(locale) }
        return context.createConfigurationContext(configuration)
    }

    fun getTemporaryLanguageString(context: Context, language: AppLanguage, @StringRes resId: Int, vararg formatArgs: Any): String = createTemporaryLanguageContext(context, language).getString(resId, *formatArgs)

    /**
     * Returns true only when the effective language changed; for FollowSystem it returns what
     * clearAppLanguage reports, and notifyListeners set to false applies a change without calling
     * listeners.
     */
    fun applyLanguageInternal(context: Context, language: AppLanguage, notifyListeners: Boolean): Boolean {
        val appContext = context.applicationContext
        val languageChanged = when (language) {
            AppLanguage.FollowSystem -> AppLanguageStore.clearAppLanguage(appContext)
            else -> {
                // A language other than FollowSystem that has no locale returns false here, before
                // anything is saved or sent to the system API.
                val locale = language.locale ?: return false
                LocaleStore.sCurrentLocale = locale
                // Language and country are saved even when they already match the current
                // configuration; apply() writes asynchronously.
                appContext.getSharedPreferences(LocaleStore.sSharedPreferencesName, Context.MODE_PRIVATE).edit()
                    .putString("key_language", locale.language)
                    .putString("key_country", locale.country)
                    .apply()
                // Example: choosing a locale whose language and country equal the configuration's
                // yields false, so no listener is called, yet the preference write above and the
                // system API step below still run.
                if (LocaleHelper.equalsLanguageAndCountry(locale, LocaleHelper.getLocale(appContext.resources.configuration))) {
                    false
                } else {
                    LocaleHelper.getLocale(appContext.resources.configuration)
                    LocaleHelper.updateLanguages(appContext.resources, locale)
                    val application = AppLanguageStore.sApplication
                    // Reference comparison: when the application context is sApplication itself,
                    // its resources were already updated on the line above.
                    if (appContext !== application) {
                        LocaleHelper.updateLanguages(application.resources, locale)
                    }
                    LocaleHelper.setDefaultLocale(appContext)
                    true
                }
            }
        }
        if (languageChanged) {
            AppLanguageStore.updateAppLanguage(appContext)
            if (notifyListeners) {
                val currentLanguage = getCurrentLanguage(appContext)
                languageChangedListeners.toList().forEach { it(currentLanguage) }
            }
        }
        // Runs whether or not the language changed, for every language that has a locale.
        val locale = language.locale
        if (locale != null) {
            val sysApiManager = SysApiManager.getInstance(appContext.applicationContext)
            if (sysApiManager.sysApi != null) {
                val sysApi = sysApiManager.sysApi
                if (sysApi != null) {
                    // Pass the locale on to the device's system API in the background.
                    SysApiLocaleHelper.scope.launch {
                        SysApiLocaleHelper.setSystemLocale(sysApi, locale)
                    }
                }
            }
        }
        return languageChanged
    }
}
