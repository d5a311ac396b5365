package com.selvero.xyxpos.ordersystem.activation

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

/** Re-runs [ActivationScreen] with the captured arguments when its scope recomposes. */
class ActivationScreenInvoker(
    private val state: ActivationUiState,
    private val version: String,
    private val currentTime: String,
    private val showVersion: Boolean,
    private val onRetry: () -> Unit,
    private val onPurposeMainPosSelected: () -> Unit,
    private val onPurposeExpressTakeoutSelected: () -> Unit,
    private val onUnbindDevice: () -> Unit,
    private val onSkipSync: () -> Unit,
    private val content: ((Composer, Int) -> Unit)?,
    private val changedFlags: Int,
    private val defaultFlags: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Bit 0 is the force flag. The callee passes it to shouldExecute, so the body runs even
        // when no argument changed. defaultFlags goes through unchanged.
        return ActivationScreen(state,
            version,
            currentTime,
            showVersion,
            onRetry,
            onPurposeMainPosSelected,
            onPurposeExpressTakeoutSelected,
            onUnbindDevice,
            onSkipSync,
            content,
            composer,
            updateChangedFlags(changedFlags or 0x1),
            defaultFlags)
    }
}
