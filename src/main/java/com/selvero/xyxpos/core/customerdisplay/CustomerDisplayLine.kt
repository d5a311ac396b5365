package com.selvero.xyxpos.core.customerdisplay

/** One ordered item on the customer display: its name, count, amount text and remark (blank for none). */
data class CustomerDisplayLine(
    val name: String,
    val quantity: Int,
    val amount: String,
    val remark: String = "",
)
