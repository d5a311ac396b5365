/*
 * Bundles one shop's orders, screens, rules and connection flags as an immutable value for
 * PickupRuntime to publish.
 */
package com.selvero.xyxpos.core.pickup

data class PickupSnapshot(
    val shopId: Long = 0L,
    val orders: List<PickupOrder> = emptyList(),
    val screens: List<PickupScreenConfig> = emptyList(),
    val rules: PickupRules = PickupRules(),
    val connected: Boolean = false,
    val updatedAt: Long = 0L,
    val captureId: Long = 0L,
    val rulesAvailable: Boolean = false,
) {
    /**
     * Built at construction and rebuilt by copy; if two orders share an orderId, the later one
     * wins.
     */
    val ordersById: Map<Long, PickupOrder> = orders.associateBy { it.orderId }
}
