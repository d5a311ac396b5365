/*
 * Pairs a goods id with a count; data-class equality and hashing compare both fields.
 */
package com.selvero.xyxpos.core.data.order

data class InventoryPackageGoodsSelection(
    val goodsId: Long,
    val count: Int
)
