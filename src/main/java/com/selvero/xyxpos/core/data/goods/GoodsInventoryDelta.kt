/*
 * Pairs an inventory target, given by type and id, with a BigDecimal count.
 */
package com.selvero.xyxpos.core.data.goods

import java.math.BigDecimal

data class GoodsInventoryDelta(
    val targetType: GoodsInventoryTargetType,
    val targetId: Long,
    val count: BigDecimal,
)
