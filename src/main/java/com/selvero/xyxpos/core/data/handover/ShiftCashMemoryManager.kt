/*
 * Keeps a small cache of shift cash amounts keyed by shop, shift and value kind, held in insertion
 * order so the oldest entry is evicted first. The map and the lock are open to internal callers,
 * and putLocked does not synchronize on lock itself.
 */
package com.selvero.xyxpos.core.data.handover

import java.math.BigDecimal

class ShiftCashMemoryManager {
    internal val values = LinkedHashMap<ShiftCashMemoryKey, CachedShiftCashAmount>()
    internal val lock = Any()
    @Volatile
    var generation: Long = 0
        internal set

    // Re-inserts the entry as newest and keeps at most 8 entries, dropping the oldest first.
    fun putLocked(
        key: ShiftCashMemoryKey,
        value: CachedShiftCashAmount
    ) {
        // Removing the key first moves an existing key to the newest end, because put alone keeps
        // its old position.
        values.remove(key)
        values.put(key, value)
        // With 9 entries, one pass removes the earliest inserted key and leaves 8.
        while (values.size > 8) {
            val oldest = values.entries.firstOrNull()?.key ?: break
            values.remove(oldest)
        }
    }

    data class CachedShiftCashAmount(
        val amount: BigDecimal?
    )

    data class ShiftCashMemoryKey(
        val shopId: Long,
        val shiftId: String,
        val kind: ShiftCashValueKind = ShiftCashValueKind.CASH_RESERVE
    )
}
