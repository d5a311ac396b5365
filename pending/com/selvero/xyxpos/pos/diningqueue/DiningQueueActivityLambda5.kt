package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

// Recomposition entry points of the activity's content slots, selected by classId.
class DiningQueueActivityLambda5(
    private val activity: DiningQueueActivity,
    ignored: Int,
    private val classId: Int,
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(composer: ComposerImpl, changedFlags: Int) {
        when (classId) {
            // The incoming changedFlags are ignored, and every slot is re-entered with flag 1.
            0 -> activity.OverlayContent(AnchoredGroupPath.updateChangedFlags(1), composer)
            1 -> activity.PageContent(AnchoredGroupPath.updateChangedFlags(1), composer)
            // classId 2 and any unknown value both re-enter the top bar slot.
            2 -> activity.TopBarLeadingContent(AnchoredGroupPath.updateChangedFlags(1), composer)
            else -> activity.TopBarLeadingContent(AnchoredGroupPath.updateChangedFlags(1), composer)
        }
    }
}
