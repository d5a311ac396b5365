/*
 * Holds one package line of a synced order as an immutable value, with a required id and orderId
 * and every other field nullable. Times stay unparsed strings, and quantities are kept as separate
 * nullable counts.
 */
package com.selvero.xyxpos.sync.order

import java.math.BigDecimal

/**
 * Equality compares every field, and BigDecimal price counts scale, so 5.0 and 5.00 make unequal
 * items.
 */
data class OrderSyncPackageItem(
    val id: Long,
    val detailId: Long?,
    val packageId: Long?,
    val code: String?,
    val name: String?,
    val status: Boolean?,
    val price: BigDecimal?,
    val categoryId: Long?,
    val remark: String?,
    val orderId: Long,
    val categoryName: String?,
    val serveMeal: Boolean?,
    val cover: String?,
    val mealEndTime: String?,
    val quantity: Int?,
    val mealedCount: Int?,
    val refundCount: Int?,
    val deptId: Long?,
    val items: String?,
    val createBy: String?,
    val updateBy: String?,
    val createTime: String?,
    val updateTime: String?,
    val kdsProcess: String?,
)
