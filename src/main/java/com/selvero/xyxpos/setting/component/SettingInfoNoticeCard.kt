/*
 * Draws an information notice as a rounded, outlined, lightly shadowed card. The card only
 * supplies the frame, and SettingInfoNoticeContent lays out the title above one line for each
 * entry of state.lines. Every line goes through SettingInfoNoticeLine, so the bold lead-in rule is
 * kept in one place.
 */
@file:JvmMultifileClass
@file:JvmName("DmsSettingEntryKt")

package com.selvero.xyxpos.setting.component

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.setting.bean.SettingInfoNoticeUiState

// The notice card, split out of DmsSettingEntry.kt (same facade), and its content.

@Composable
fun SettingInfoNoticeCard(
    state: SettingInfoNoticeUiState,
    modifier: Modifier = Modifier,
) {
    // fillMaxWidth is added after the caller's modifier, so the card stretches across whatever
    // width is left after any padding the caller applied.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.sdp()),
        color = Color(0xFFF8FAFC),
        shadowElevation = 1.sdp(),
        border = BorderStroke(1.sdp(), Color(0xFFE2E8F0)),
    ) {
        SettingInfoNoticeContent(state = state)
    }
}

/**
 * The notice's title over its lines, each line drawn by [SettingInfoNoticeLine] (bold up to the
 * first colon).
 */
@Composable
fun SettingInfoNoticeContent(state: SettingInfoNoticeUiState) {
    // There are 20 units of padding on every side and 8 units between the title and each line. An
    // empty lines list leaves only the title.
    Column(
        modifier = Modifier.fillMaxWidth().padding(20.sdp()),
        verticalArrangement = Arrangement.spacedBy(8.sdp()),
    ) {
        Text(
            text = state.title,
            color = Color(0xFF334155),
            fontSize = 22.ssp(),
            fontWeight = FontWeight.SemiBold,
        )
        state.lines.forEach { line -> SettingInfoNoticeLine(line) }
    }
}
