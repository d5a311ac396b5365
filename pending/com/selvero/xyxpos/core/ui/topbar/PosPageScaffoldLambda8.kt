package com.selvero.xyxpos.core.ui.topbar

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextKt
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.ComposeAutoSizeKt
import okio._Util

/**
 * Shared composable body for captured text lambdas; [classId] selects which one runs.
 */
class PosPageScaffoldLambda8(
    @JvmField val classId: Int,
    @JvmField val text: String,
) : Function3<Any?, Any?, Any?, Any?> {

    /**
     * classId picks the text style. 0 is centred in a Box; 1 and 2 are identical at ssp 24; 3
     * computes no size; 4 is medium at 24; any other value is medium at 22.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        when (classId) {
            0 -> {
                val scope = p1 as BoxScope
                val composer = p2 as ComposerImpl
                var changedFlags = p3 as Int
                // Only this branch checks scope for changes, because it uses scope to align the
                // text.
                if ((changedFlags and 6) == 0) {
                    changedFlags = changedFlags or (if (composer.changed(scope)) 4 else 2)
                }
                if (composer.shouldExecute(changedFlags and 1, (changedFlags and 0x13) != 18)) {
                    // White semibold text at ssp(25), centred in the enclosing Box.
                    val modifier = scope.align(Modifier, Alignment.Center)
                    val color = Color.White
                    val ssp = ComposeAutoSizeKt.ssp(25, composer)
                    val weight = FontWeight.SemiBold
                    TextKt.Text__4IGK_g(text, modifier, color, ssp, weight, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 196992, 0, 131024)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            1 -> {
                val scope = p1 as RowScope
                val composer = p2 as ComposerImpl
                val changedFlags = p3 as Int
                if (composer.shouldExecute(changedFlags and 1, (changedFlags and 0x11) != 16)) {
                    // Size comes from ssp(24), the same size used by classId 2 and 4.
                    val ssp = ComposeAutoSizeKt.ssp(24, composer)
                    _Util.CoreActionButtonText_KZUGpVw(text, null, 0L, ssp, 0L, null, 0, 0, false, null, composer, 0, 1014)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            2 -> {
                val scope = p1 as RowScope
                val composer = p2 as ComposerImpl
                val changedFlags = p3 as Int
                if (composer.shouldExecute(changedFlags and 1, (changedFlags and 0x11) != 16)) {
                    // Same output as classId 1.
                    val ssp = ComposeAutoSizeKt.ssp(24, composer)
                    _Util.CoreActionButtonText_KZUGpVw(text, null, 0L, ssp, 0L, null, 0, 0, false, null, composer, 0, 1014)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            3 -> {
                val scope = p1 as RowScope
                val composer = p2 as ComposerImpl
                val changedFlags = p3 as Int
                if (composer.shouldExecute(changedFlags and 1, (changedFlags and 0x11) != 16)) {
                    // Unlike the other RowScope branches, no ssp size is computed here.
                    _Util.CoreActionButtonText_KZUGpVw(text, null, 0L, 0L, 0L, null, 0, 0, false, null, composer, 0, 1022)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            4 -> {
                val scope = p1 as RowScope
                val composer = p2 as ComposerImpl
                val changedFlags = p3 as Int
                if (composer.shouldExecute(changedFlags and 1, (changedFlags and 0x11) != 16)) {
                    val ssp = ComposeAutoSizeKt.ssp(24, composer)
                    val weight = FontWeight.Medium
                    _Util.CoreActionButtonText_KZUGpVw(text, null, 0L, ssp, 0L, weight, 0, 0, false, null, composer, 196608, 982)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                val scope = p1 as RowScope
                val composer = p2 as ComposerImpl
                val changedFlags = p3 as Int
                if (composer.shouldExecute(changedFlags and 1, (changedFlags and 0x11) != 16)) {
                    // One step smaller than classId 4: ssp(22) against ssp(24), both with medium
                    // weight.
                    val ssp = ComposeAutoSizeKt.ssp(22, composer)
                    val weight = FontWeight.Medium
                    _Util.CoreActionButtonText_KZUGpVw(text, null, 0L, ssp, 0L, weight, 0, 0, false, null, composer, 100859904, 726)
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
        return Unit
    }
}
