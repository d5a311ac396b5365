/*
 * Holds rules for comparing and normalizing goods inventory rows before they are merged or
 * transferred, plus the key that rows are grouped by.
 */
package com.selvero.xyxpos.sync.masterdata

import com.selvero.xyxpos.core.data.goods.toChangedItem
import com.selvero.xyxpos.core.data.goods.GoodsInventoryEntity
import java.math.BigDecimal

internal object MasterDataInventoryMergePolicy {

    val UNLIMITED_COUNT: BigDecimal = BigDecimal.ONE.negate()

    /**
     * Uses compareTo so that 2.0 and 2.00 match, while null matches only null.
     */
    fun hasSameQuantity(first: BigDecimal?, second: BigDecimal?): Boolean =
        if (first == null || second == null) first == second else first.compareTo(second) == 0

    /**
     * A null or blank mode becomes total, and any other value passes through unchanged.
     */
    fun normalizeInventoryMode(entity: GoodsInventoryEntity): GoodsInventoryEntity =
        if (entity.inventoryMode.isNullOrBlank()) entity.copy(inventoryMode = "total") else entity

    /**
     * Null counts fall back to the values from toChangedItem, but inventoryMode is always replaced
     * by the default's mode.
     */
    fun snapshotForTransfer(item: GoodsInventoryEntity): GoodsInventoryEntity {
        val defaults = item.toChangedItem()
        return item.copy(
            deductCount = item.deductCount ?: defaults.deductCount,
            remainToday = item.remainToday ?: defaults.remainToday,
            inventoryMode = defaults.inventoryMode,
        )
    }

    data class InventoryMergeKey(
        val deptId: Long,
        val targetType: String,
        val targetId: Long,
        val specId: Long,
    )
}
