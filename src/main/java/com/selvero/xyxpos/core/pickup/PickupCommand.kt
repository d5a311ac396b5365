/*
 * Pairs a pickup action on one order with the operator's id, name and sn.
 */
package com.selvero.xyxpos.core.pickup

data class PickupCommand(
    val id: String,
    val orderId: Long,
    val action: PickupAction,
    val operatorId: String,
    val operatorName: String,
    val operatorSn: String
)
