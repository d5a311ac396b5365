package com.selvero.xyxpos.core.data.goods

import java.math.BigDecimal

/** 库存目标的设置数量与今日剩余数量快照。 */
internal data class GoodsInventorySnapshot(
    val targetType: GoodsInventoryTargetType,
    val targetId: Long,
    val setCount: BigDecimal,
    val remainToday: BigDecimal
)
