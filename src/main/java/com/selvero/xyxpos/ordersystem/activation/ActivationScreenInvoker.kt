/*
 * Stores every activation screen argument as a field and replays them through invoke, so the
 * object can stand in wherever a parameterless composable lambda is expected.
 */
package com.selvero.xyxpos.ordersystem.activation

import androidx.compose.runtime.Composable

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
    private val content: (@Composable () -> Unit)?,
    private val changedFlags: Int,
    private val defaultFlags: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Arguments pass by position: version and currentTime are both String and the four
        // callbacks share one type, so reordering still compiles but swaps behavior.
        return ActivationScreen(state,
            version,
            currentTime,
            showVersion,
            onRetry,
            onPurposeMainPosSelected,
            onPurposeExpressTakeoutSelected,
            onUnbindDevice,
            onSkipSync,
            content)
    }
}
