package com.selvero.xyxpos.setting.dialog

import androidx.compose.ui.graphics.Color

/**
 * Text colours of the settings dialogs: the main text and the muted placeholder text, the same
 * greys the other setting dialogs use.
 */
object SettingHomeTokens {
    val Text = Color(0xFF111827)
    val MutedText = Color(0xFF6B7280)
}
