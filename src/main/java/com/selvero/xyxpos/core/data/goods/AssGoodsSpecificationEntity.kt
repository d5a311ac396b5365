/*
 * Immutable record tying a goods id to a specification id, with nullable price, discount, status
 * and stock-strategy fields.
 */
package com.selvero.xyxpos.core.data.goods

import java.math.BigDecimal

/**
 * BigDecimal keeps prices exact, and a null price stays distinct from zero.
 */
data class AssGoodsSpecificationEntity(
    val id: Long,
    val deptId: Long,
    val goodsId: Long,
    val cover: String?,
    val specificationId: Long,
    val price: BigDecimal?,
    val vipPrice: BigDecimal?,
    val discountStatus: Boolean?,
    val discountRate: Int?,
    val costPrice: BigDecimal?,
    val status: Boolean?,
    val stockStrategy: String?,
    val createBy: String?,
    val createTime: String?
)
