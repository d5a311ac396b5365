/*
 * Shows the settings card for idle automatic table clearing: a header with a switch for turning
 * the feature on or off, and a row whose dropdown offers idle delays in minutes. Both shown values
 * come from uiState, and changes are only passed back to the caller through the two callbacks.
 * Whether the menu is open is the only state the card keeps itself.
 */
package com.selvero.xyxpos.setting.component

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.setting.bean.AutoTableClearSettingUiState

/**
 * Preset delay choices in minutes. The card adds the current value to these when it is not already
 * one of them.
 */
val DEFAULT_AUTO_TABLE_CLEAR_DELAY_MINUTES = listOf(0, 1, 3, 5, 10, 15, 20, 30, 45, 60)

/**
 * 闲时自动清台设置卡片
 *
 * @param uiState 闲时自动清台状态
 * @param onEnabledChange 开关状态变化回调
 * @param onDelayMinutesSelected 闲时阈值变化回调，单位为分钟
 * @param modifier Compose 修饰符
 */
@Composable
fun AutoTableClearSettingCard(
    uiState: AutoTableClearSettingUiState,
    onEnabledChange: (Boolean) -> Unit,
    onDelayMinutesSelected: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    val delayMinutes = uiState.delayMinutes
    // Kept with remember, so the menu stays open or closed across recompositions until an item is
    // picked or the menu is dismissed.
    var showMenu by remember { mutableStateOf(false) }
    // 当前值不在默认列表中时也加入可选项
    val delayOptions = remember(delayMinutes) {
        // For example, a delay of 7 gives 0, 1, 3, 5, 7, 10 and so on. A delay of 5 is dropped as
        // a duplicate by distinct. A negative delay becomes 0, which is already a preset.
        buildList {
            addAll(DEFAULT_AUTO_TABLE_CLEAR_DELAY_MINUTES)
            add(delayMinutes.coerceAtLeast(0))
        }.distinct().sorted()
    }
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.sdp()),
        color = Color.White
    ) {
        Column {
            SettingCardHeader(
                title = "闲时自动清台",
                subtitle = "开启后每分钟检查一次，超过闲置时间才清理",
                trailing = {
                    Switch(checked = uiState.enabled, onCheckedChange = onEnabledChange)
                }
            )
            SettingDivider()
            // The row follows the switch and is enabled only while uiState.enabled is true.
            // Picking an item closes the menu before the chosen value is reported.
            SettingSelectorRow(
                title = "闲置时间",
                value = formatDelayMinutes(delayMinutes),
                enabled = uiState.enabled,
                expanded = showMenu,
                onClick = { showMenu = true },
                onDismissRequest = { showMenu = false },
                menuContent = {
                    delayOptions.forEach { targetDelayMinutes ->
                        DropdownMenuItem(
                            text = { Text(formatDelayMinutes(targetDelayMinutes)) },
                            onClick = {
                                showMenu = false
                                onDelayMinutesSelected(targetDelayMinutes)
                            }
                        )
                    }
                }
            )
        }
    }
}
