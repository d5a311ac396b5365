package com.selvero.xyxpos.core.pickup

import com.selvero.xyxpos.core.diningqueue.DiningQueueResetSchedule
import com.selvero.xyxpos.core.diningqueue.DiningQueueRules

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

    /**
     * The queue's automatic reset schedule: its reset times in the queue's time zone, or null when
     * the queue has no reset time (auto reset off).
     */
    internal fun resetSchedule(rules: DiningQueueRules): DiningQueueResetSchedule? =
        rules.resetTimes.takeIf { it.isNotEmpty() }?.let { DiningQueueResetSchedule(it, rules.timeZone) }
}
