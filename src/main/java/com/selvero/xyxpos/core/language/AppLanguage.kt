package com.selvero.xyxpos.core.language

import androidx.annotation.StringRes
import com.selvero.xyxpos.ordersystem.advertisement.R
import java.util.Locale

/**
 * The app's languages in display order; FollowSystem has no locale of its own and uses the
 * system's.
 */
enum class AppLanguage(
    val locale: Locale?,
    @StringRes val nativeLabelResId: Int,
) {
    ENGLISH(Locale.ENGLISH, R.string.core_language_english),
    SIMPLIFIED_CHINESE(Locale.SIMPLIFIED_CHINESE, R.string.core_language_simplified_chinese),
    FollowSystem(null, R.string.core_language_follow_system);

    companion object {
        /** The languages with a locale of their own. */
        val supportedLanguages: List<AppLanguage> = entries.filter { it.locale != null }

        /** The supported language of the locale's language, else English. */
        fun fromLocale(locale: Locale): AppLanguage =
            supportedLanguages.firstOrNull { it.locale?.language == locale.language } ?: ENGLISH
    }
}
