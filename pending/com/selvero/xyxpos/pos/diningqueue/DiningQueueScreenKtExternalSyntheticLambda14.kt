package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier

class DiningQueueScreenKtExternalSyntheticLambda14(
    val index: Int,
    val count: Int,
    val highlight: Int?,
    val modifier: Modifier,
    val changedFlags: Int,
    val defaultFlags: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        val impl = composer as ComposerImpl
        // Or-ing in 1 forces the restarted QueueWelcomeStep to recompose rather than skip. It is
        // re-entered with the captured arguments.
        val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changedFlags or 1)
        DiningQueueScreenKt.QueueWelcomeStep(index, count, highlight, modifier, impl, updateChangedFlags, defaultFlags)
    }
}
