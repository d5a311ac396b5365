package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl

class DiningQueueScreenKtExternalSyntheticLambda15(
    val resId: Int,
    val width: Float,
    val height: Float,
    changedFlags: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        val impl = composer as ComposerImpl
        // Restarts QueueIllustration with the captured resource and size. A fixed flag value is
        // used for every restart.
        val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(433)
        DiningQueueScreenKt.QueueIllustration(resId, width, height, impl, updateChangedFlags)
    }
}
