/*
 * Holds a package line's stock identifiers, its quantity and its refunded count.
 */
package com.selvero.xyxpos.core.data.order

data class PackageStockShape(
    val id: Long?,
    val detailId: Long?,
    val targetId: Long?,
    val quantity: Int?,
    val refundCount: Int
)
