/*
 * Keeps one request snapshot per detail id and shop, soft-deleted through is_deleted and
 * deleted_at. markDeletedByOrderIds stamps deleted_at from SQLite's clock in milliseconds at
 * whole-second precision, so 1000 seconds becomes 1000000. upsert and retainDeletion both write
 * through replaceRecord, which swaps the whole row on a key conflict.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.selvero.xyxpos.core.data.order.OrderAuditRequestSnapshotEntity

@Dao
interface OrderAuditRequestSnapshotDao {
    @Query("SELECT * FROM order_audit_request_snapshot WHERE detail_id=:id AND shop_id=:shopId LIMIT 1")
    fun getIncludingDeleted(shopId: Long, id: Long): OrderAuditRequestSnapshotEntity?

    @Query("SELECT * FROM order_audit_request_snapshot WHERE shop_id=:shopId AND detail_id IN (:ids) AND is_deleted=0")
    fun getByDetailIds(shopId: Long, ids: List<Long>): List<OrderAuditRequestSnapshotEntity>

    @Query("SELECT * FROM order_audit_request_snapshot WHERE order_id=:orderId AND shop_id=:shopId AND is_deleted=0")
    fun getByOrderId(orderId: Long, shopId: Long): List<OrderAuditRequestSnapshotEntity>

    /** Soft-deletes the live snapshots of the orders in the shop; returns how many rows changed. */
    @Query("UPDATE order_audit_request_snapshot SET is_deleted=1, deleted_at=CAST(strftime('%s','now') AS INTEGER)*1000 WHERE order_id IN (:orderIds) AND shop_id=:shopId AND is_deleted=0")
    fun markDeletedByOrderIds(shopId: Long, orderIds: List<Long>): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun replaceRecord(entity: OrderAuditRequestSnapshotEntity)

    fun upsert(entity: OrderAuditRequestSnapshotEntity) = replaceRecord(entity)

    @Transaction
    fun retainDeletion(shopId: Long, id: Long, expectedOrderId: Long?, deletedAt: Long) {
        require(shopId > 0L && id > 0L && deletedAt > 0L)
        val current = getIncludingDeleted(shopId, id)
        // When an order id is expected, a stored snapshot must have either no order id or that
        // same one; a stored 7 against an expected 8 throws.
        expectedOrderId?.let { require(current?.orderId == null || current.orderId == it) }
        // An existing deletion is kept as it is, including its first deletedAt.
        if (current?.isDeleted == true) return
        // When no row is stored, a placeholder is written with empty "[]" lists and receivedAt set
        // to deletedAt, already marked deleted.
        replaceRecord(
            (current ?: OrderAuditRequestSnapshotEntity(id, shopId, expectedOrderId, null, "[]", "[]", receivedAt = deletedAt))
                .copy(isDeleted = true, deletedAt = deletedAt)
        )
    }

}
