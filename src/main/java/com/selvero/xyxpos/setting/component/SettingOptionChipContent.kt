/*
 * Shows one option as a chip whose click passes that option to onSelect; a null onSelect leaves
 * the chip without a click handler.
 */
package com.selvero.xyxpos.setting.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.setting.bean.SettingOptionUiState

/**
 * 桥接已解析的选项回调到可点击的 chip 项。
 */
@Composable
fun SettingOptionChipContent(
    option: SettingOptionUiState,
    itemModifier: Modifier,
    onSelect: ((SettingOptionUiState) -> Unit)?,
) {
    // The click lambda is remembered for each select and option pair, so recomposition reuses it.
    SettingChipItem(
        option = option,
        modifier = itemModifier,
        onClick = onSelect?.let { select -> remember(select, option) { { select(option) } } },
    )
}
