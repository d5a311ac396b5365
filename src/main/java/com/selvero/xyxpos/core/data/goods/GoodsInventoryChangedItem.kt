package com.selvero.xyxpos.core.data.goods

import com.alibaba.fastjson.annotation.JSONField
import java.math.BigDecimal

/**
 * Counts, limits and version may be null, but the warning fields always carry values.
 */
data class GoodsInventoryChangedItem(
    val targetType: String,
    val targetId: Long,
    val setCount: BigDecimal?,
    val specId: Long,
    // Written as "isSpec", the name every reader of the wire looks up.
    @get:JSONField(name = "isSpec") val isSpec: Boolean,
    val deductCount: BigDecimal?,
    val remainToday: BigDecimal?,
    val inventoryMode: String?,
    val dailyLimit: BigDecimal?,
    val version: Int?,
    val warningEnabled: Boolean,
    val warningPercent: Int,
)

/** The row as an absolute snapshot item; the row's count is the item's setCount. */
fun GoodsInventoryEntity.toChangedItem(): GoodsInventoryChangedItem =
    GoodsInventoryChangedItem(
        targetType = targetType,
        targetId = targetId,
        setCount = count,
        specId = specId,
        isSpec = isSpec,
        deductCount = deductCount,
        remainToday = remainToday,
        inventoryMode = inventoryMode,
        dailyLimit = dailyLimit,
        version = version,
        warningEnabled = warningEnabled,
        warningPercent = warningPercent,
    )
