package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.runtime.Composable

class DiningQueueScreenKtExternalSyntheticLambda15(
    val resId: Int,
    val width: Float,
    val height: Float,
    @Suppress("UNUSED_PARAMETER") changedFlags: Int,
) {
    @Composable
    operator fun invoke() {
        // Restarts QueueIllustration with the captured resource and size.
        QueueIllustration(resId, width, height)
    }
}
