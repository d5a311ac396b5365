/*
 * Pairs a target type with a target id; data-class equality and hashing let it act as a map or set
 * key.
 */
package com.selvero.xyxpos.core.data.order

data class InventoryDeductionKey(
    val targetType: String,
    val targetId: Long
)
