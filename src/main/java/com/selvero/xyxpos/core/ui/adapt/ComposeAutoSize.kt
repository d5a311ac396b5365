/*
 * Scales design text sizes to sp, first by a layout factor and then by a font factor.
 */
package com.selvero.xyxpos.core.ui.adapt

import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

data class ComposeAutoSize(
    val screenWidthDp: Float,
    val designWidthDp: Float,
    val scaleFactor: Float,
    val fontScaleFactor: Float,
) {
    /**
     * 按最终比例换算 sp，并允许调用方指定下限。
     */
    @JvmName("spAtLeast_5XXgJZs")
    fun spAtLeast(value: Float, min: Float): TextUnit {
        // The floor applies before the font factor: value 10, scale 0.8 and min 9 give 9, then
        // fontScaleFactor 1.2 gives 10.8sp.
        val scaledValue = (value * scaleFactor).coerceAtLeast(min)
        return (scaledValue * fontScaleFactor).sp
    }
}
