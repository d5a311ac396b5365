/*
 * Gives a locked count for one target id, whose type may be null.
 */
package com.selvero.xyxpos.core.data.goods

import java.math.BigDecimal

data class GoodsInventoryLockedTotal(
    val targetType: String?,
    val targetId: Long,
    val lockedCount: BigDecimal,
)
