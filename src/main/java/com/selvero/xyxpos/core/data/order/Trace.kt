package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity

/**
 * Desk-record checks of the order writes that callers reach as `Trace` (project code the shrinker
 * had merged into androidx.tracing.Trace).
 */
object Trace {
    /**
     * Whether an approval batch belongs to the shop now in scope: it must carry the current shop,
     * its id and its parent order; an H5 batch (no source device) whose audit snapshot was taken
     * from a complete order counts at once, any other needs its parent order stored in the shop.
     * Without [loadOrder] only the identity and the shop are checked.
     */
    @JvmStatic
    fun allows(
        currentShopId: Long?,
        deptId: Long?,
        detailId: Long?,
        orderId: Long?,
        reliableSnapshot: Boolean,
        sourceSn: String?,
        loadOrder: (() -> OrderInfoEntity?)? = null,
    ): Boolean {
        if (currentShopId == null || deptId != currentShopId || detailId == null || orderId == null) return false
        if (loadOrder == null || (reliableSnapshot && sourceSn.isNullOrBlank())) return true
        val order = loadOrder() ?: return false
        return order.id == orderId && order.deptId == currentShopId
    }

    /**
     * The desk [record] sits on while the record is still that desk's record in use in [shopId];
     * null for a missing, closed or superseded record.
     */
    @JvmStatic
    fun currentDesk(database: CoreRoomDatabase, record: DeskRecordEntity?, shopId: Long): DeskInfoEntity? {
        val recordId = record?.id ?: return null
        val deskId = record.deskId ?: return null
        if (record.deptId != shopId) return null
        if (database.deskRecordDao().getActiveByDeskId(deskId, shopId)?.id != recordId) return null
        return database.deskInfoDao().getById(deskId, shopId)
    }

    /** An order write may change [record] only while it is still its desk's record in use. */
    @JvmStatic
    fun canUpdateRecord(database: CoreRoomDatabase, record: DeskRecordEntity?, shopId: Long): Boolean =
        currentDesk(database, record, shopId) != null
}
