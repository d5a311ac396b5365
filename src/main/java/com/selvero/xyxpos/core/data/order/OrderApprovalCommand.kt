/*
 * Carries one order approval decision and serialises it to a JSONObject for storage or transfer.
 */
package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal
import org.json.JSONObject

data class OrderApprovalCommand(
    val shopId: Long,
    val sourceSn: String,
    val detailId: Long,
    val orderId: Long,
    val approved: Boolean,
    val auditorId: Long?,
    val auditorName: String,
    val reason: String?,
    val confirmedRefunds: Map<Long, BigDecimal>,
    val automatic: Boolean,
) {
    /**
     * A null auditorId is written as JSONObject.NULL, so the key is kept; a null reason makes put
     * remove the key instead.
     */
    fun encode(): JSONObject {
        return JSONObject()
            .put("shopId", shopId)
            .put("sourceSn", sourceSn)
            .put("detailId", detailId)
            .put("orderId", orderId)
            .put("approved", approved)
            .put("auditorId", auditorId ?: JSONObject.NULL)
            .put("auditorName", auditorName)
            .put("reason", reason)
            .put("automatic", automatic)
            .put("confirmedRefunds", JSONObject().apply {
                // Refund amounts are keyed by detail id as text and written with toPlainString, so
                // 1E+3 becomes "1000".
                confirmedRefunds.forEach { (detailId, amount) ->
                    put(detailId.toString(), amount.toPlainString())
                }
            })
    }
}
