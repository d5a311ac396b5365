/*
 * Immutable record for one cash denomination row, with amount held as BigDecimal; every field
 * except id may be null.
 */
package com.selvero.xyxpos.core.data.shop

import java.math.BigDecimal

data class ShopCashDenominationEntity(
    val id: Long,
    val amount: BigDecimal?,
    val scenes: String?,
    val sortOrder: Int?,
    val deptId: Long?,
    val createBy: String?,
    val createTime: String?,
)
