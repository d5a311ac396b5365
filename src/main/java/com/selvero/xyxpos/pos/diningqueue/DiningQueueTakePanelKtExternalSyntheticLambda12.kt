/*
 * Holds QueuePrintOption's arguments and calls it with them when invoked; flags is accepted but
 * neither stored nor used.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.runtime.Composable

class DiningQueueTakePanelKtExternalSyntheticLambda12(
    val value: Boolean,
    val printReceipt: Boolean,
    val printTicket: Boolean,
    val setOnChange: (Boolean) -> Unit,
    @Suppress("UNUSED_PARAMETER") flags: Int
) {
    @Composable
    operator fun invoke() {
        QueuePrintOption(this.value, this.printReceipt, this.printTicket, this.setOnChange)
    }
}
