package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.runtime.Composable

// Recomposition entry points of the activity's content slots, selected by classId.
class DiningQueueActivityLambda5(
    private val activity: DiningQueueActivity,
    @Suppress("UNUSED_PARAMETER") ignored: Int,
    private val classId: Int,
) {
    @Composable
    operator fun invoke() {
        when (classId) {
            // Every slot is re-entered as a whole.
            0 -> activity.OverlayContent()
            1 -> activity.PageContent()
            // classId 2 and any unknown value both re-enter the top bar slot.
            2 -> activity.TopBarLeadingContent()
            else -> activity.TopBarLeadingContent()
        }
    }
}
