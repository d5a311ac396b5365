/*
 * Immutable goods practice record; price is held as BigDecimal, while creation and update times
 * stay plain strings.
 */
package com.selvero.xyxpos.core.data.goods

import java.math.BigDecimal

/**
 * Generated equals, hashCode and copy cover all twelve fields.
 */
data class GoodsPracticeEntity(
    val id: Long,
    val name: String,
    val categoryId: Long,
    val categoryName: String?,
    val priceType: String,
    val price: BigDecimal?,
    val status: Boolean?,
    val deptId: Long?,
    val createBy: String?,
    val createTime: String?,
    val updateBy: String?,
    val updateTime: String?
)
