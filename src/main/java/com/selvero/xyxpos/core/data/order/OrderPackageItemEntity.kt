package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

/**
 * 订单套餐明细实体。
 */
data class OrderPackageItemEntity(
    val id: Long?,
    val detailId: Long?,
    val packageId: Long?,
    val code: String?,
    val name: String?,
    val status: Boolean?,
    val price: BigDecimal?,
    val categoryId: Long?,
    val remark: String?,
    val orderId: Long?,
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
    val createTime: String?,
    val updateBy: String?,
    val updateTime: String?,
    val kdsProcess: String?,
)
