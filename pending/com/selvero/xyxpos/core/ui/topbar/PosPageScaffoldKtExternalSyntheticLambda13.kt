package com.selvero.xyxpos.core.ui.topbar

import com.selvero.xyxpos.core.ui.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

/**
 * This replays the status chip with the values captured at construction.
 */
class PosPageScaffoldKtExternalSyntheticLambda13(
    state: PosTopBarStatusUiState,
    onClick: Function0<*>,
    compact: Boolean,
    changed: Int,
    classId: Int
) : Function2<Any?, Any?, Any?> {
    @JvmField val `$r8$classId`: Int = classId
    @JvmField val `f$0`: PosTopBarStatusUiState = state
    @JvmField val `f$1`: Function0<*> = onClick
    @JvmField val `f$2`: Boolean = compact
    @JvmField val `f$3`: Int = changed

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val composer = p1 as ComposerImpl
        // Both ids run the same call, so the id does not change the result.
        when (`$r8$classId`) {
            0 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(`f$3` or 1)
                PosPageScaffoldKt.PosTopBarStatusChip(`f$0`, `f$1`, `f$2`, composer, updateChangedFlags)
            }
            else -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(`f$3` or 1)
                PosPageScaffoldKt.PosTopBarStatusChip(`f$0`, `f$1`, `f$2`, composer, updateChangedFlags)
            }
        }
        return Unit
    }
}
