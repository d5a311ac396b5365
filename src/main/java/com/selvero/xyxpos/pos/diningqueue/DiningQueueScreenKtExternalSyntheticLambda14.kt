/*
 * Stores the arguments for a QueueWelcomeStep call and replays that call when invoked. Both flag
 * parameters are accepted but not stored, so they have no effect on the replay.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class DiningQueueScreenKtExternalSyntheticLambda14(
    val index: Int,
    val count: Int,
    val highlight: Int?,
    val modifier: Modifier,
    @Suppress("UNUSED_PARAMETER") changedFlags: Int,
    @Suppress("UNUSED_PARAMETER") defaultFlags: Int,
) {
    @Composable
    operator fun invoke() {
        // The restarted QueueWelcomeStep is re-entered with the captured arguments.
        QueueWelcomeStep(index, count, highlight, modifier)
    }
}
