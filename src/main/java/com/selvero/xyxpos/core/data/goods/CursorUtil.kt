package com.selvero.xyxpos.core.data.goods

import java.math.BigDecimal

/**
 * Inventory row helper that callers reach as `CursorUtil` (merged by the shrinker into
 * androidx.room.util.CursorUtil).
 */
internal object CursorUtil {
    /** The deduction a stored row stands for; a null count is unlimited stock, which has none. */
    fun snapshotDeductCount(entity: GoodsInventoryEntity): BigDecimal? =
        EdgeToEdgeBase.deductionForSnapshot(
            entity.count ?: GoodsInventoryQuantity.UNLIMITED,
            entity.inventoryMode,
            entity.deductCount,
            entity.remainToday,
        )
}
