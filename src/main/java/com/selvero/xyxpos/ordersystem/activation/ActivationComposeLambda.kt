package com.selvero.xyxpos.ordersystem.activation

import androidx.compose.runtime.Composable

private class ActivationComposeLambda(
    private val activity: ActivationActivity,
    private val classId: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        when (classId) {
            // 0 renders ScreenContent and any other value renders the entry dialogs.
            0 -> activity.ScreenContent()
            else -> activity.ActivationEntryDialogs()
        }
    }
}
