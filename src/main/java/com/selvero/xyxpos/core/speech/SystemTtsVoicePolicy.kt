@file:JvmName("SystemTtsVoicePolicy")

package com.selvero.xyxpos.core.speech

import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import com.selvero.xyxpos.core.language.AppLanguage
import java.util.Locale

/**
 * The locale spoken for [this] language. Only the first language constant (follow the system) has
 * its own branch, read from the enum mapping table: it speaks the system locale.
 */
internal fun AppLanguage.locale(): Locale =
    if (`SystemTtsVoicePolicy$WhenMappings`.`$EnumSwitchMapping$0`[ordinal] == 1) {
        Locale.getDefault()
    } else {
        locale ?: Locale.getDefault()
    }

/**
 * Picks an installed, offline voice of [locale]'s language; voices of the same country come first,
 * then those of higher quality and lower latency. Null when no such voice is there.
 */
internal fun Collection<Voice>.selectLanguage(locale: Locale): Voice? =
    asSequence()
        .filter { it.locale.language == locale.language }
        .filter { !it.isNetworkConnectionRequired }
        .filter { TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED !in it.features.orEmpty() }
        .sortedWith(
            compareBy<Voice> { it.locale.country != locale.country }
                .thenByDescending { it.quality }
                .thenBy { it.latency }
        )
        .firstOrNull()

/**
 * Splits [text] into pieces of at most [maxLength] characters, breaking after sentence punctuation
 * or whitespace where one falls in the piece, else at the limit. Blank pieces are dropped.
 */
internal fun chunks(maxLength: Int, text: String): List<String> {
    val limit = maxLength.coerceAtLeast(1)
    val result = ArrayList<String>()
    var rest = text.trim()
    while (rest.length > limit) {
        val window = rest.substring(0, limit)
        val cut = window.indexOfLast { it in "。！？；，、.!?;," }
            .takeIf { it >= 0 }
            ?: window.indexOfLast { it.isWhitespace() }.takeIf { it > 0 }
            ?: (limit - 1)
        result += rest.substring(0, cut + 1).trim()
        rest = rest.substring(cut + 1).trim()
    }
    result += rest
    return result.filter { it.isNotBlank() }
}
