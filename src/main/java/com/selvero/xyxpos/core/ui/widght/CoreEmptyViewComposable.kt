package com.selvero.xyxpos.core.ui.widght

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/** 以保存的参数调用 [CoreEmptyView]。 */
internal class CoreEmptyViewComposable(
    private val modifier: Modifier,
    private val title: String,
    private val subtitle: String,
    private val iconRes: Int,
    private val iconSize: Dp?,
    private val titleColor: Color,
    private val subtitleColor: Color,
) {

    @Composable
    operator fun invoke() {
        // Each call forwards the values fixed at construction. A null iconSize is passed on
        // unchanged.
        // CoreEmptyView names them description, imageRes, imageSize, textColor and
        // secondaryTextColor.
        CoreEmptyView(
            modifier,
            title,
            subtitle,
            iconRes,
            iconSize,
            titleColor,
            subtitleColor,
        )
    }
}
