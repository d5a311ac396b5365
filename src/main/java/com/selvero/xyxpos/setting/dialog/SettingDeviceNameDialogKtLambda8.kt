package com.selvero.xyxpos.setting.dialog

import androidx.compose.runtime.Composable

/**
 * Redraws the dialog buttons: 0 = device name button, 1 = background category chip, any other
 * id = cash initial amount button.
 */
class SettingDeviceNameDialogKtLambda8(
    changedFlags: Int,
    classId: Int,
    label: String,
    onClick: Function0<Unit>,
    highlighted: Boolean,
    enabled: Boolean
) {
    /**
     * classId picks which composable is drawn; label, highlighted, enabled and onClick are the
     * arguments it is drawn with.
     */
    @JvmField val classId: Int = classId
    @JvmField val label: String = label
    @JvmField val highlighted: Boolean = highlighted
    @JvmField val enabled: Boolean = enabled
    @JvmField val onClick: Function0<Unit> = onClick

    @Composable
    operator fun invoke() {
        // Every branch has the same call shape; only the target composable differs.
        when (classId) {
            0 -> SettingDeviceNameDialogButton(label, highlighted, enabled, onClick)
            1 -> BackgroundCategoryChip(label, highlighted, enabled, onClick)
            else -> CashInitialAmountActionButton(label, highlighted, enabled, onClick)
        }
    }
}
