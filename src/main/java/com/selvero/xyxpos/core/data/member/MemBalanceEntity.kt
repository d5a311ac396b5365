/*
 * Holds one balance record as an immutable value: an id, two BigDecimal amounts, points, a version
 * and audit strings.
 */
package com.selvero.xyxpos.core.data.member

import java.math.BigDecimal

data class MemBalanceEntity(
    val id: Long,
    val money: BigDecimal?,
    val presented: BigDecimal?,
    val points: Long?,
    val version: Int?,
    val createTime: String?,
    val createBy: String?,
    val updateTime: String?,
    val updateBy: String?
)
