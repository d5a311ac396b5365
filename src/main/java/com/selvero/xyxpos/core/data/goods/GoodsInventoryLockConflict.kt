/*
 * Reports, for one target, the lock count wanted, the count actually locked and the amount other
 * owners hold.
 */
package com.selvero.xyxpos.core.data.goods

import java.math.BigDecimal

data class GoodsInventoryLockConflict(
    val targetType: GoodsInventoryTargetType,
    val targetId: Long,
    val desiredLockCount: BigDecimal,
    val actualLockedCount: BigDecimal,
    val otherOwnersLockedCount: BigDecimal,
)
