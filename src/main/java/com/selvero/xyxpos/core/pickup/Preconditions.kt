package com.selvero.xyxpos.core.pickup

/** The number a pickup call shows and speaks. */
object Preconditions {
    /**
     * The take number when there is one, else the table name, else the order serial, else the order
     * id; blank when none of them is known.
     */
    fun callNumber(orderId: Long, deskName: String, takeNo: String, orderSn: String): String = when {
        takeNo.isNotBlank() -> takeNo.trim()
        deskName.isNotBlank() -> deskName.trim()
        orderSn.isNotBlank() -> orderSn.trim()
        orderId > 0L -> orderId.toString()
        else -> ""
    }

    fun getDisplayNumber(call: PickupCall): String =
        callNumber(call.orderId, call.deskName, call.takeNo, call.orderSn)
}
