/*
 * Holds the chosen option, null until one is picked, and whether a submit is running.
 */
package com.selvero.xyxpos.core.ui.device

data class CoreDeviceTypeSwitchDialogUiState(
    val selectedOption: CoreDevicePurposeOption?,
    val submitting: Boolean,
)
