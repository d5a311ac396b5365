/*
 * Feedback from a status item: a string-resource message with optional arguments and warning, or
 * opening network settings.
 */
package com.selvero.xyxpos.core.ui.topbar

import androidx.annotation.StringRes

sealed interface PosTopBarStatusFeedback {
    data class Message(
        @param:StringRes val textResId: Int,
        val formatArgs: List<Any> = emptyList(),
        val warning: Boolean = false
    ) : PosTopBarStatusFeedback

    data object OpenNetworkSettings : PosTopBarStatusFeedback
}
