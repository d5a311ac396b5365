/*
 * Immutable record of a shop's service fee settings; rate and amount use BigDecimal and may be
 * null.
 */
package com.selvero.xyxpos.core.data.shop

import java.math.BigDecimal

data class ShopServiceFeeEntity(
    val id: Long,
    val status: Boolean?,
    val rate: BigDecimal?,
    val take: Boolean?,
    val deptId: Long?,
    val createBy: String?,
    val createTime: String?,
    val updateBy: String?,
    val updateTime: String?,
    val amount: BigDecimal?
)
