/*
 * Holds one pickup order's data: ids and display numbers, ready state and time, dishes, kitchen
 * completion progress and its completion event key.
 */
package com.selvero.xyxpos.core.pickup

data class PickupOrder(
    val orderId: Long,
    val takeNo: String?,
    val orderType: String?,
    val createdAt: Long,
    val ready: Boolean,
    val readyAt: Long,
    val dishes: List<PickupDish>,
    val fact: PickupFact,
    val completedDishes: Int,
    val hasKitchenState: Boolean,
    val lastKitchenCompletionAt: Long,
    val manualReadyAllowed: Boolean,
    val completionEventKey: String,
    val orderSource: String?,
    val splitSequence: Int,
    val deskName: String?,
    val orderSn: String?
)
