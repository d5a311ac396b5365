/*
 * Selects the goods and package item ids to split from an order at a base revision.
 */
package com.selvero.xyxpos.core.data.order

data class SplitOrderMutationInput(
    val orderId: Long?,
    val baseRevision: Int?,
    val goodsItemIds: List<Long>,
    val packageItemIds: List<Long>,
    val retainPrimaryOrder: Boolean,
)
