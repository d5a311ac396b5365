package com.selvero.xyxpos.core.data.goods

import java.math.BigDecimal

/**
 * Counts, limits and version may be null, but the warning fields always carry values.
 */
data class GoodsInventoryChangedItem(
    val targetType: String,
    val targetId: Long,
    val setCount: BigDecimal?,
    val specId: Long,
    val isSpec: Boolean,
    val deductCount: BigDecimal?,
    val remainToday: BigDecimal?,
    val inventoryMode: String?,
    val dailyLimit: BigDecimal?,
    val version: Int?,
    val warningEnabled: Boolean,
    val warningPercent: Int,
)
