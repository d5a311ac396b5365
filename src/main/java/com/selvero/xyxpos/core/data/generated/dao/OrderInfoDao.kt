/*
 * Reads and writes order_info rows, always keyed by order id plus dept_id, and queues sync markers
 * in order_sync_meta. insert and updateHandoverId change the row first and then call
 * markSyncRequired, so each marker follows the write. Soft deletion sets is_deleted. Every read
 * except getIncludingDeleted filters deleted rows out, and insert relies on that one read so a
 * deleted order is never revived.
 */
package com.selvero.xyxpos.core.data.generated.dao

import com.selvero.xyxpos.core.data.order.nextOrderRevision
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderSyncRequiredMarker
import com.selvero.xyxpos.core.data.order.OrderSyncRequiredMarkerStore
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface OrderInfoDao {

    /**
     * requireNotNull throws on a null deptId before any write. A soft-deleted row returns early
     * with no marker; otherwise a marker follows the insert or update.
     */
    fun insert(entity: OrderInfoEntity) {
        // 主键冲突时：已删除的行保持不变，否则用新数据更新该行。
        val orderId = entity.id
        val orderDeptId = requireNotNull(entity.deptId)
        val existing = getIncludingDeleted(orderId, orderDeptId)
        if (existing?.isDeleted == true) {
            return
        }
        val result = insertAndReturnId(entity)
        // Room returns -1 when IGNORE skipped the insert. If no row matches this id and dept, the
        // clash is with a row under another dept_id, and the call throws instead of touching that
        // row.
        if (result == -1L) {
            if (getIncludingDeleted(orderId, orderDeptId) == null) {
                error("订单主键已被其它店铺占用，拒绝覆盖")
            }
            val occupied = getIncludingDeleted(orderId, orderDeptId)
            if (occupied?.isDeleted != true) {
                updateRow(entity)
            }
        }
        markSyncRequired(entity)
    }

    @Update(onConflict = OnConflictStrategy.IGNORE)
    fun updateRow(entity: OrderInfoEntity): Int

    fun markSyncRequired(order: OrderInfoEntity) {
        // A suppression depth above zero turns marking off; a null depth counts as 0.
        val shouldMark = (OrderSyncRequiredMarkerStore.suppressionDepth.get() ?: 0) <= 0
        if (!shouldMark) return
        // A null id or deptId skips the marker silently, while an id of 0 or below throws.
        val orderId = order.id ?: return
        val orderDeptId = order.deptId ?: return
        require(orderId > 0) { "订单同步标记缺少有效订单 ID" }
        ShopDataScope.requireUnchanged(orderDeptId)
        // A null or negative revision is stored as 0; a revision of 5 stays 5.
        val marker = OrderSyncRequiredMarker(
            (order.revision ?: 0).coerceAtLeast(0),
            orderId,
            orderDeptId,
        )
        markSyncRequiredInternal(marker)
    }

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertAndReturnId(orderInfo: OrderInfoEntity): Long

    @Query("SELECT * FROM order_info WHERE id = :id AND dept_id = :deptId LIMIT 1")
    fun getIncludingDeleted(id: Long?, deptId: Long): OrderInfoEntity?

    @Query("SELECT * FROM order_info WHERE id IN (:ids) AND dept_id = :deptId AND is_deleted = 0")
    fun getByIdsForShop(deptId: Long, ids: List<Long>): List<OrderInfoEntity>

    @Query("SELECT * FROM order_info WHERE is_deleted = 0 AND id = :id AND dept_id = :deptId LIMIT 1")
    fun getByIdForShop(id: Long?, deptId: Long): OrderInfoEntity?

    @Query("SELECT * FROM order_info WHERE is_deleted = 0 AND order_status IN (:statuses) AND dept_id = :deptId")
    fun getByStatuses(deptId: Long, statuses: List<String>): List<OrderInfoEntity>

    @Query("SELECT * FROM order_info WHERE is_deleted = 0 AND desk_record_id = :recordId AND dept_id = :deptId ORDER BY id ASC")
    fun getByDeskRecordId(recordId: Long, deptId: Long): List<OrderInfoEntity>

    @Query("SELECT * FROM order_info WHERE is_deleted = 0 AND desk_record_id IN (:recordIds) AND dept_id = :deptId")
    fun getByDeskRecordIds(deptId: Long, recordIds: List<Long>): List<OrderInfoEntity>

    /**
     * DISTINCT folds the duplicates the join yields when an order has several PASS details.
     * Slashes in create_time become dashes so strftime can read it. A time it cannot parse gives
     * NULL, so that row fails the since filter. Rows with a NULL status are kept.
     */
    @Query("SELECT DISTINCT o.* FROM order_info o INNER JOIN order_info_detail d ON d.order_id = o.id AND d.dept_id = o.dept_id WHERE o.is_deleted = 0 AND o.dept_id = :deptId AND d.approve_status = 'PASS' AND (o.order_status IS NULL OR o.order_status NOT IN ('CANCEL','RETURN','REFUSE','VOID')) AND CAST(strftime('%s',replace(o.create_time,'/','-')) AS INTEGER) >= :sinceEpochSecond ORDER BY o.create_time DESC, o.id DESC")
    fun getPickupCandidates(deptId: Long, sinceEpochSecond: Long): List<OrderInfoEntity>

    /**
     * Soft delete. Returns 0 when the row is missing or already deleted, so a repeat call leaves
     * deleted_at unchanged.
     */
    @Query("UPDATE order_info SET is_deleted = 1, deleted_at = :deletedAt WHERE id = :id AND dept_id = :deptId AND is_deleted = 0")
    fun markDeleted(deptId: Long, id: Long, deletedAt: Long): Int

    @Transaction
    fun updateHandoverId(
        handoverId: Long,
        deptId: Long,
        updateTime: String,
        ids: List<Long>
    ): Int {
        val eligible = getByIdsForShop(deptId, ids)
            .filter { it.handoverId == null }
        eligible.forEach { order ->
            nextOrderRevision(order.revision)
        }
        val updated = updateHandoverIdInternal(
            handoverId = handoverId,
            deptId = deptId,
            updateTime = updateTime,
            ids = ids,
        )
        // The SQL skips rows already at the revision cap, so the count can fall short. With 2
        // eligible orders and one at 2147483647, updated is 1 and the call throws, rolling back
        // the transaction.
        if (updated != eligible.size) error("交班订单版本推进发生并发冲突")
        // Re-read after the update so each marker gets the incremented revision.
        getByIdsForShop(deptId, eligible.mapNotNull { it.id })
            .forEach(::markSyncRequired)
        return updated
    }

    @Query("UPDATE order_info SET handover_id = :handoverId, revision = COALESCE(revision, 0) + 1, update_time = :updateTime WHERE is_deleted = 0 AND id IN (:ids) AND handover_id IS NULL AND dept_id = :deptId AND COALESCE(revision, 0) < 2147483647")
    fun updateHandoverIdInternal(handoverId: Long, deptId: Long, updateTime: String, ids: List<Long>): Int

    @Query("INSERT OR REPLACE INTO core_key_value (`key`, `value`, updated_at) VALUES (:key, :value, :updatedAt)")
    fun writeSyncRequiredMarker(key: String, value: String, updatedAt: Long)

    private fun markSyncRequiredInternal(marker: OrderSyncRequiredMarker) {
        insertOrderSyncMarker(marker.revision, marker.orderId, marker.shopId)
    }

    @Query("INSERT OR IGNORE INTO order_sync_meta(order_revision, order_id, dept_id, is_queued) VALUES (:revision, :orderId, :deptId, 0)")
    fun insertOrderSyncMarker(
        revision: Int,
        orderId: Long,
        deptId: Long?,
    )

    fun updateReported(id: Long, deptId: Long): Int {
        return updateReportedRow(true, id, deptId)
    }

    @Query("UPDATE order_info SET is_reported = :reported WHERE id = :id AND dept_id = :deptId")
    fun updateReportedRow(reported: Boolean, id: Long, deptId: Long): Int
}
