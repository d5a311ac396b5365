/*
 * Holds the arguments of a top bar status chip, namely the status state, the click callback and
 * the compact flag, and renders the chip through PosTopBarStatusChip when invoked.
 */
package com.selvero.xyxpos.core.ui.topbar

import androidx.compose.runtime.Composable

class PosPageScaffoldKtExternalSyntheticLambda13(
    state: PosTopBarStatusUiState,
    onClick: Function0<*>,
    compact: Boolean,
    changed: Int,
    classId: Int
) {
    @JvmField val `$r8$classId`: Int = classId
    @JvmField val `f$0`: PosTopBarStatusUiState = state
    @JvmField val `f$1`: Function0<*> = onClick
    @JvmField val `f$2`: Boolean = compact
    @JvmField val `f$3`: Int = changed

    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke() {
        when (`$r8$classId`) {
            0 -> {
                PosTopBarStatusChip(`f$0`, `f$1` as () -> Unit, `f$2`)
            }
            else -> {
                PosTopBarStatusChip(`f$0`, `f$1` as () -> Unit, `f$2`)
            }
        }
    }
}
