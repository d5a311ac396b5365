package com.selvero.xyxpos.ordersystem.activation

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags

private class ActivationComposeLambda(
    private val activity: ActivationActivity,
    private val classId: Int,
) : (ComposerImpl, Int) -> Unit {
    override fun invoke(
        p1: ComposerImpl,
        p2: Int,
    ) {
        when (classId) {
            // p2 is ignored and both branches pass updateChangedFlags(1); 0 renders ScreenContent
            // and any other value renders the entry dialogs.
            0 -> activity.ScreenContent(updateChangedFlags(1), p1)
            else -> activity.ActivationEntryDialogs(updateChangedFlags(1), p1)
        }
    }
}
