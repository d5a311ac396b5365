package com.selvero.xyxpos.setting.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp

/**
 * Card header: title with an optional subtitle below it, and a trailing control (a switch) at the
 * end of the row.
 */
@Composable
fun SettingCardHeader(
    title: String,
    subtitle: String? = null,
    trailing: @Composable () -> Unit = {}
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.sdp(), vertical = 20.sdp()),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, color = Color(0xFF111827), fontSize = 26.ssp(), fontWeight = FontWeight.Medium)
            if (!subtitle.isNullOrBlank()) {
                Text(text = subtitle, color = Color(0xFF6B7280), fontSize = 22.ssp())
            }
        }
        trailing()
    }
}

/** Thin line between the rows of a settings card. */
@Composable
fun SettingDivider() {
    HorizontalDivider(color = Color(0xFFE5E7EB))
}

/**
 * Row that shows the current value and opens a drop-down of choices when tapped; a disabled row
 * ignores taps and greys its value.
 */
@Composable
fun SettingSelectorRow(
    title: String,
    value: String,
    enabled: Boolean,
    expanded: Boolean,
    onClick: () -> Unit,
    onDismissRequest: () -> Unit,
    menuContent: @Composable ColumnScope.() -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 24.sdp(), vertical = 20.sdp()),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = title, modifier = Modifier.weight(1f), color = Color(0xFF111827), fontSize = 24.ssp())
        Box {
            Text(
                text = value,
                color = if (enabled) Color(0xFF111827) else Color(0xFF9CA3AF),
                fontSize = 24.ssp()
            )
            DropdownMenu(expanded = expanded, onDismissRequest = onDismissRequest, content = menuContent)
        }
    }
}

/** Idle time label of the auto table clear choices, e.g. 5 gives "5分钟". */
fun formatDelayMinutes(minutes: Int): String = "${minutes}分钟"
