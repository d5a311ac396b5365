/*
 * Asks to lock a BigDecimal count of one inventory target, given by type and id.
 */
package com.selvero.xyxpos.core.data.goods

import java.math.BigDecimal

data class GoodsInventoryLockRequest(
    val targetType: GoodsInventoryTargetType,
    val targetId: Long,
    val count: BigDecimal,
)
