/*
 * Checks how AppLanguageStore picks the app locale. A language and country stored in the
 * order_system_language preferences win; after they are cleared, the system locale applies; with
 * nothing stored, the configured default locale is used. setUp resets the shared LocaleStore
 * fields, so no locale from an earlier test leaks in.
 */
package com.selvero.xyxpos.core.language

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppLanguageStoreTest {
    private lateinit var context: Application

    @Before
    fun setUp() {
        context = ApplicationProvider.getApplicationContext()
        // These are shared static fields, so every test sets them again before it runs.
        AppLanguageStore.sApplication = context
        LocaleStore.sCurrentLocale = null
        LocaleStore.sDefaultLocale = null
        LocaleStore.sSharedPreferencesName = "order_system_language"
    }

    @Test
    fun storedLanguageIsAppliedAndClearingFollowsTheSystem() {
        // key_language and key_country are read together, giving Locale("zh", "CN").
        context.getSharedPreferences("order_system_language", Context.MODE_PRIVATE).edit()
            .putString("key_language", "zh").putString("key_country", "CN").commit()

        assertEquals(Locale("zh", "CN"), AppLanguageStore.getAppLanguage(context))
        // attach returns a context whose configuration carries the stored locale.
        val attached = AppLanguageStore.attach(context)
        assertEquals("zh", attached.resources.configuration.locales[0].language)
        assertEquals(AppLanguage.SIMPLIFIED_CHINESE, AppLanguage.fromLocale(AppLanguageStore.getAppLanguage(context)))

        AppLanguageStore.clearAppLanguage(context)
        // With nothing stored and no default set, the answer is the system locale.
        assertEquals(LocaleHelper.getSystemLocale(context), AppLanguageStore.getAppLanguage(context))
    }

    @Test
    fun defaultLanguageWinsWhenNothingIsStored() {
        LocaleStore.sDefaultLocale = Locale.ENGLISH
        assertEquals(Locale.ENGLISH, AppLanguageStore.getAppLanguage(context))
        // French has no match of its own and maps to ENGLISH.
        assertEquals(AppLanguage.ENGLISH, AppLanguage.fromLocale(Locale("fr")))
    }
}
