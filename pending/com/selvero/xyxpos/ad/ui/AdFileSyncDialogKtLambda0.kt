/*
 * Backs the ad file sync dialog's composable callbacks through one two-argument function whose
 * body is picked by classId. Body 0 draws the dialog scaffold with a resolved title and a
 * remembered content lambda. Body 1 calls AdFileSyncDialogWindowContent again with fixed changed
 * flags and does not read p2. Any other id draws the same window content only when the composer
 * does not skip it. In every branch p1 must be a ComposerImpl.
 */
package com.selvero.xyxpos.ad.ui

import com.selvero.xyxpos.ad.ui.resolve
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.Utils_jvmKt
import com.selvero.xyxpos.ad.bean.AdFileSyncUiState
import com.selvero.xyxpos.core.base.BaseActivityLambda9
import com.selvero.xyxpos.core.ui.dialog.CoreDialogScaffold

/** Composable lambdas of the ad file sync dialog; [classId] selects which body runs. */
class AdFileSyncDialogKtLambda0 : Function2<Any?, Any?, Any?> {
    /**
     * Body selector: 0 draws the scaffold, 1 re-invokes the window content, and any other value
     * takes the skip-aware window content path.
     */
    @JvmField
    val classId: Int

    @JvmField
    val state: AdFileSyncUiState

    @JvmField
    val onClose: Function0<*>

    // The int argument is not used; this form always builds the window content lambda.
    constructor(state: AdFileSyncUiState, onClose: Function0<*>, ignored: Int) {
        this.classId = 1
        this.state = state
        this.onClose = onClose
    }

    /**
     * The Byte parameter is never read; it only gives this constructor a signature distinct from
     * the three-argument one.
     */
    constructor(state: AdFileSyncUiState, onClose: Function0<*>, classId: Int, marker: Byte) {
        this.classId = classId
        this.state = state
        this.onClose = onClose
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (classId) {
            0 -> {
                val composer = p1 as ComposerImpl
                val changed = p2 as Int
                // The low two bits of changed equal to 2 mark the inputs as unchanged: changed = 6
                // gives 6 and 3 = 2, so the body may be skipped, while changed = 1 gives 1 and
                // must run.
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    val state = this.state
                    val title = resolve(state.title, composer)
                    // The remembered lambda is keyed by the fixed integer, so recomposition reuses
                    // it while wrapping the same state.
                    val tag = Utils_jvmKt.rememberComposableLambda(-961565171, BaseActivityLambda9(state, 1), composer)
                    // onClose is forwarded as the scaffold's second argument, and the remembered
                    // lambda is passed next to the composer.
                    CoreDialogScaffold(title, onClose, null, false, false, false, 28.0f, 0.0f, 12.0f, 0.0f, 0.0f, 0, null, 0L, null, tag, composer, 807075840, 1572864, 64924)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            1 -> {
                val composer = p1 as ComposerImpl
                // The changed flags are fixed at 1 here rather than taken from the caller.
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1)
                Toaster.AdFileSyncDialogWindowContent(state, onClose, composer, updateChangedFlags)
                return Unit
            }
            else -> {
                val composer = p1 as ComposerImpl
                val changed = p2 as Int
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    Toaster.AdFileSyncDialogWindowContent(state, onClose, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}
