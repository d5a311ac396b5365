/*
 * Holds one department's inventory record for a target and spec, with names, count and version,
 * deduction and daily-limit fields, and warning settings. The amounts and the version may be null,
 * but the warning fields may not.
 */
package com.selvero.xyxpos.core.data.goods

import java.math.BigDecimal

data class GoodsInventoryEntity(
    val deptId: Long,
    val targetType: String,
    val targetId: Long,
    val specId: Long,
    val isSpec: Boolean,
    val goodsName: String?,
    val specName: String?,
    val count: BigDecimal?,
    val version: Int?,
    val deductCount: BigDecimal?,
    val remainToday: BigDecimal?,
    val inventoryMode: String?,
    val dailyLimit: BigDecimal?,
    val warningEnabled: Boolean,
    val warningPercent: Int,
)
