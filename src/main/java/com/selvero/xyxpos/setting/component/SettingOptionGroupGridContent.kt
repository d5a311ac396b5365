/*
 * Works out a column count from the parent's available width and renders the group in
 * SettingOptionGrid.
 */
package com.selvero.xyxpos.setting.component

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import com.selvero.xyxpos.setting.bean.SettingOptionGroupUiState
import com.selvero.xyxpos.setting.bean.SettingOptionUiState

/**
 * 渲染设置项里的按钮网格内容。
 *
 * 列数按父级真实可用宽度计算，然后收敛到配置允许的列数范围。
 */
@Composable
fun BoxWithConstraintsScope.SettingOptionGroupGridContent(
    spacing: Dp,
    itemWidth: Dp,
    state: SettingOptionGroupUiState,
    onSelect: ((SettingOptionUiState) -> Unit)?,
) {
    // Adding one spacing makes n items fit with n-1 gaps. For example, width 300, item 90 and
    // spacing 15 give 315/105 = 3. The result is clamped to 1..maxPerRow, and a maxPerRow below 1
    // counts as 1.
    val columns = ((maxWidth + spacing) / (itemWidth + spacing))
        .toInt()
        .coerceIn(1, state.maxPerRow.coerceAtLeast(1))
    SettingOptionGrid(
        group = state,
        columns = columns,
        spacing = spacing,
        onSelected = onSelect,
    )
}
