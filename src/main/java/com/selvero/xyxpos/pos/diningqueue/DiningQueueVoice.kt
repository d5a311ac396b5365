/*
 * Pairs a voice-enabled flag, false by default, with an optional AppLanguage.
 */
package com.selvero.xyxpos.pos.diningqueue

import com.selvero.xyxpos.core.language.AppLanguage

internal data class DiningQueueVoice(
    val enabled: Boolean = false,
    val language: AppLanguage? = null,
)
