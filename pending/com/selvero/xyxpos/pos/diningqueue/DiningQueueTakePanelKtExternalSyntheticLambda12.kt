package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

public final class DiningQueueTakePanelKtExternalSyntheticLambda12(
    val value: Boolean,
    val printReceipt: Boolean,
    val printTicket: Boolean,
    val setOnChange: (Boolean) -> Unit,
    flags: Int
) : Function2<Composer, Int, Unit> {
    public final override fun invoke(composer: Composer, changed: Int) {
        // Restart entry: calls QueuePrintOption again with the captured values when this scope is
        // invalidated.
        QueuePrintOption(this.value, this.printReceipt, this.printTicket, this.setOnChange, composer, updateChangedFlags(385))
    }
}
