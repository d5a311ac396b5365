/*
 * Renders a captured text string inside a Box or Row slot, with classId choosing size and weight.
 * Branch 0 centres white semibold text in a Box. The other branches pass the text to
 * CoreActionButtonText: ssp(24) for 1, 2 and 4 (4 adding medium weight), the default size for 3,
 * and ssp(22) without wrapping for any other value.
 */
package com.selvero.xyxpos.core.ui.topbar

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.button.CoreActionButtonText

/**
 * Shared composable body for captured text lambdas; [classId] selects which one runs.
 */
class PosPageScaffoldLambda8(
    @JvmField val classId: Int,
    @JvmField val text: String,
) {

    @Composable
    operator fun invoke(p1: Any?) {
        // p1 must be a BoxScope for classId 0 and a RowScope otherwise; the cast throws when it is
        // not, although only branch 0 uses the scope.
        when (classId) {
            0 -> {
                val scope = p1 as BoxScope
                // align is only reachable inside BoxScope, hence the with(scope) around it.
                val modifier = with(scope) { Modifier.align(Alignment.Center) }
                val color = Color.White
                val ssp = ssp(25)
                val weight = FontWeight.SemiBold
                Text(text, modifier, color, ssp, fontWeight = weight)
            }
            1 -> {
                val scope = p1 as RowScope
                val ssp = ssp(24)
                CoreActionButtonText(text, fontSize = ssp)
            }
            // Produces the same output as classId 1.
            2 -> {
                val scope = p1 as RowScope
                val ssp = ssp(24)
                CoreActionButtonText(text, fontSize = ssp)
            }
            3 -> {
                val scope = p1 as RowScope
                CoreActionButtonText(text)
            }
            4 -> {
                val scope = p1 as RowScope
                val ssp = ssp(24)
                val weight = FontWeight.Medium
                CoreActionButtonText(text, fontSize = ssp, fontWeight = weight)
            }
            else -> {
                val scope = p1 as RowScope
                // One step smaller than classId 4: ssp(22) against ssp(24), both with medium
                // weight; the decompiled call also passed its one flag as false (the label does
                // not wrap).
                val ssp = ssp(22)
                val weight = FontWeight.Medium
                CoreActionButtonText(text, fontSize = ssp, fontWeight = weight, softWrap = false)
            }
        }
    }
}
