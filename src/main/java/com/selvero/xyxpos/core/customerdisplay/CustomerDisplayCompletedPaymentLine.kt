package com.selvero.xyxpos.core.customerdisplay

/** One payment already made on the order: the pay method's name and its amount text. */
data class CustomerDisplayCompletedPaymentLine(
    val label: String,
    val amountText: String,
)
