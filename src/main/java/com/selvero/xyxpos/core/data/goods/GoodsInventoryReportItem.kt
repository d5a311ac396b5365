/*
 * One inventory row for a report. Unlike a snapshot item, setCount, todayRemainingCount and
 * version are non-null, while deductCount, inventoryMode and dailyLimit may be null.
 */
package com.selvero.xyxpos.core.data.goods

import java.math.BigDecimal

data class GoodsInventoryReportItem(
    val targetType: String,
    val targetId: Long,
    val specId: Long,
    val isSpec: Boolean,
    val setCount: BigDecimal,
    val deductCount: BigDecimal?,
    val todayRemainingCount: BigDecimal,
    val inventoryMode: String?,
    val dailyLimit: BigDecimal?,
    val version: Int,
)
