/*
 * Checks LanguageManager.applyLanguageInternal. Switching to a new language stores it in the
 * order_system_language preferences, updates the given context's resources, and calls each
 * listener once. Applying the same language again returns false and calls no one. A temporary
 * language context gets its own configuration and leaves the app language as it was. setUp resets
 * the static locale fields, sets the context to English and clears the listeners, so every run
 * starts from English with no listeners.
 */
package com.selvero.xyxpos.core.language

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LanguageManagerTest {
    private lateinit var context: Application

    @Before
    fun setUp() {
        context = ApplicationProvider.getApplicationContext()
        AppLanguageStore.sApplication = context
        LocaleStore.sCurrentLocale = null
        LocaleStore.sDefaultLocale = null
        LocaleStore.sSharedPreferencesName = "order_system_language"
        // Starting from English makes Simplified Chinese a real change, so the first call returns
        // true.
        context.resources.configuration.setLocale(Locale.ENGLISH)
        // The listener list is shared across tests and is emptied so earlier listeners do not
        // fire.
        LanguageManager.languageChangedListeners.clear()
    }

    @Test
    fun switchingStoresTheLanguageUpdatesResourcesAndTellsListenersOnce() {
        val heard = mutableListOf<AppLanguage>()
        LanguageManager.addLanguageChangedListener { heard += it }

        assertTrue(LanguageManager.applyLanguageInternal(context, AppLanguage.SIMPLIFIED_CHINESE, true))
        // The same language again changes nothing and tells no one.
        assertFalse(LanguageManager.applyLanguageInternal(context, AppLanguage.SIMPLIFIED_CHINESE, true))

        // Only the first, changing call reached the listener.
        assertEquals(listOf(AppLanguage.SIMPLIFIED_CHINESE), heard)
        assertEquals(AppLanguage.SIMPLIFIED_CHINESE, LanguageManager.getCurrentLanguage(context))
        assertEquals("zh", context.resources.configuration.locales[0].language)
        val prefs = context.getSharedPreferences("order_system_language", Context.MODE_PRIVATE)
        // The language is stored as zh together with the country CN.
        assertEquals("zh", prefs.getString("key_language", null))
        assertEquals("CN", prefs.getString("key_country", null))
        // A temporary language context leaves the app language alone.
        val english = LanguageManager.createTemporaryLanguageContext(context, AppLanguage.ENGLISH)
        assertEquals("en", english.resources.configuration.locales[0].language)
        assertEquals("zh", context.resources.configuration.locales[0].language)
    }
}
