@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.selvero.xyxpos.setting.dialog

import com.selvero.xyxpos.core.ui.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

/**
 * Restart lambda for the dialog buttons: 0 = device name button, 1 = background category chip,
 * any other id = cash initial amount button.
 */
class SettingDeviceNameDialogKtLambda8(
    changedFlags: Int,
    classId: Int,
    label: String,
    onClick: Function0<Unit>,
    highlighted: Boolean,
    enabled: Boolean
) : (ComposerImpl, Int) -> Unit {
    /**
     * classId picks which composable recomposition redraws; label, highlighted, enabled and
     * onClick are the arguments it is redrawn with.
     */
    @JvmField val classId: Int = classId
    @JvmField val label: String = label
    @JvmField val highlighted: Boolean = highlighted
    @JvmField val enabled: Boolean = enabled
    @JvmField val onClick: Function0<Unit> = onClick

    override fun invoke(composer: ComposerImpl, changed: Int) {
        when (classId) {
            0 -> {
                // Every branch has the same call shape; only the target composable and the value
                // passed to updateChangedFlags differ.
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(49)
                RecoveryTasksDialogKt.SettingDeviceNameDialogButton(label, highlighted, enabled, onClick, composer, updateChangedFlags)
            }
            1 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1)
                RecoveryTasksDialogKt.BackgroundCategoryChip(label, highlighted, enabled, onClick, composer, updateChangedFlags)
            }
            else -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(49)
                RecoveryTasksDialogKt.CashInitialAmountActionButton(label, highlighted, enabled, onClick, composer, updateChangedFlags)
            }
        }
    }
}
