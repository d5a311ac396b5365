package com.selvero.xyxpos.core.customerdisplay

/** One amount row of the settlement screen; an [emphasized] row is drawn bold and larger. */
data class CustomerDisplayAmountLine(
    val label: String,
    val amountText: String,
    val emphasized: Boolean = false,
)
