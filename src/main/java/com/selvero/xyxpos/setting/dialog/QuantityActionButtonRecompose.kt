package com.selvero.xyxpos.setting.dialog

import androidx.compose.runtime.Composable

/** Calls [QuantityActionButton] again with the arguments it was first composed with. */
class QuantityActionButtonRecompose(
    val isIncrease: Boolean,
    val enabled: Boolean,
    val onClick: () -> Unit,
) {
    /**
     * Arguments are fixed at construction, so every call draws identical state.
     */
    @Composable
    operator fun invoke() {
        QuantityActionButton(isIncrease, enabled, onClick)
    }
}
