/*
 * Tells whether a payment-reversal plan stopped right after a PAYMENT_CANCEL request, with only
 * ORDER requests for that same order still left to run.
 */
package com.selvero.xyxpos.sync.order

import com.alibaba.fastjson.JSONObject

/** Project code the shrinker had merged into the toast library's Toaster. */
object Toaster {
    @JvmStatic
    fun hasConfirmedPaymentReversalRemainder(plan: JSONObject): Boolean {
        val requests = plan.getJSONArray("requests")?.toList() ?: return false
        // completed must lie in 1..size-1: at least one request done and at least one left. For
        // example, with 3 requests and completed 1, index 0 must be the cancel and indices 1 and 2
        // must be ORDER requests.
        val completed = plan.getIntValue("completed")
            .takeIf { it in 1..(requests.size - 1) } ?: return false
        val cancel = requests[completed - 1] as? JSONObject ?: return false
        if (cancel.getString("kind") != "PAYMENT_CANCEL") return false
        val shopId = plan.getLongValue("shopId")
        val orderId = cancel.getLongValue("orderId")
        if (shopId <= 0L || orderId <= 0L || cancel.getLongValue("shopId") != shopId ||
            cancel.getLongValue("paymentId") <= 0L
        ) return false
        return requests.subList(completed, requests.size).all { request ->
            val order = request as? JSONObject
            order != null && order.getString("kind") == "ORDER" && order.getLongValue("orderId") == orderId
        }
    }
}
