/*
 * Holds one shop erase configuration row, where every field except the numeric id may be null.
 */
package com.selvero.xyxpos.core.data.shop

import java.math.BigDecimal

data class ShopEraseConfigEntity(
    val id: Long,
    val enabled: Boolean?,
    val rule: String?,
    val name: String?,
    val precision: BigDecimal?,
    val autoEnabled: Boolean?,
    val deptId: Long?,
    val createBy: String?,
    val createTime: String?,
)
