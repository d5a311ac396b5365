/*
 * Re-invokes the seat dialog composable with the exact arguments it was first called with, for
 * when the composer restarts that scope on its own.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import com.selvero.xyxpos.core.diningqueue.DiningQueueDesk
import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket

class DiningQueueSeatDialogLambda(
    val ticket: DiningQueueTicket,
    val desks: List<DiningQueueDesk>,
    val loading: Boolean,
    val submitting: Boolean,
    val onConfirm: Function2<DiningQueueDesk, Int, Unit>,
    val onDismiss: () -> Unit,
    val changedFlags: Int
) : (Composer, Int) -> Unit {
    override operator fun invoke(composer: Composer, changed: Int) {
        // The incoming changed value is ignored; the captured flags, with their lowest bit set,
        // are passed through updateChangedFlags before the call.
        val updatedFlags = AnchoredGroupPath.updateChangedFlags(changedFlags or 1)
        DiningQueueSeatDialog(
            ticket, desks, loading, submitting, onConfirm, onDismiss,
            composer, updatedFlags
        )
    }

}
