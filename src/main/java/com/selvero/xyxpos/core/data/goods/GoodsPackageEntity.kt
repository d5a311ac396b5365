/*
 * Plain package record with price, category and stock strategy; every field but id may be null,
 * status included.
 */
package com.selvero.xyxpos.core.data.goods

import java.math.BigDecimal

data class GoodsPackageEntity(
    val id: Long,
    val cover: String?,
    val code: String?,
    val name: String?,
    val status: Boolean?,
    val price: BigDecimal?,
    val categoryId: Long?,
    val description: String?,
    val stockStrategy: String?,
    val deptId: Long?,
    val createBy: String?,
    val createTime: String?,
)
