package com.selvero.xyxpos.core.util

import android.database.Cursor
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource
import com.selvero.xyxpos.core.data.order.OrderApprovalStatus
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.order.OrderApprovalPublicationCoordinator
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import kotlin.coroutines.coroutineContext

/*
 * The terminal-approval publication the first commit kept beside DeskCleaningCommandExecution
 * (no caller in this build; OrderApprovalPublicationCoordinator.schedule is the one the app runs).
 * It names OrderSyncTaskService.retireStaleOrderAuditRequestRelay and
 * BackendOrderRecoverySource.requireCurrentFor, which nothing else names.
 */

/**
 * Queues the publication of a terminal approval state for an order detail, or retires the
 * stale audit request relay when the detail no longer exists.
 */
internal suspend fun publishTerminalApproval(
    source: BackendOrderRecoverySource,
    database: CoreRoomDatabase,
    detailId: Long,
    shopToken: ShopDataScopeToken,
    expectedOrderId: Long?,
    taskKey: String,
) {
    // The source is checked again after the read, so a source that went stale while querying never
    // leads to retiring or publishing.
    val scopedSource = source.forExecution(coroutineContext)
    scopedSource.requireCurrent()
    val dao = database.orderInfoDetailDao()
    val shopId = shopToken.shopId
    val detail = dao.getByIdForPublication(detailId, shopId)
    scopedSource.requireCurrent()
    if (detail == null) {
        OrderSyncTaskService.retireStaleOrderAuditRequestRelay(
            database, shopToken, shopToken.shopId, detailId, expectedOrderId
        )
        return
    }
    val approveStatus = detail.approveStatus
    val orderId = detail.orderId
    // Throws IllegalArgumentException if the detail belongs to another shop or lacks an order. A
    // null expectedOrderId accepts any order.
    require(detail.deptId == shopId && orderId != null && (expectedOrderId == null || orderId == expectedOrderId))
    val status = OrderApprovalStatus.fromValue(approveStatus)
    require(status != null && status.isTerminal)
    // Already published means nothing is queued again.
    if (dao.isApprovalTerminalPublished(detailId, shopId)) {
        return
    }
    // Cancellations always carry the parent revision; other states only while the order still awaits sync.
    val parentRevision: Int? =
        if (approveStatus == "CANCEL" || isOrderSyncRequired(database, detailId, shopId)) {
            dao.getApprovalParentRevision(detailId, shopId)
        } else {
            null
        }
    scopedSource.requireCurrent()
    OrderApprovalPublicationCoordinator.tasks.launch(
        taskKey,
        listOf(database, source.identity, detail, parentRevision),
        source::requireCurrent,
        { source.requireCurrentFor(detail) },
        { OrderApprovalPublicationCoordinator.publish(source, database, detail, shopToken, parentRevision) },
    )
}

/**
 * True only when the key 'order_sync_required:<shopId>:<order_id>' exists, so shop 7 and order 42
 * look for 'order_sync_required:7:42'.
 */
private fun isOrderSyncRequired(database: RoomDatabase, detailId: Long, shopId: Long): Boolean {
    val query = RoomSQLiteQuery.acquire(
        "SELECT EXISTS(SELECT 1 FROM order_info_detail d JOIN core_key_value k ON k.key = 'order_sync_required:' || ? || ':' || d.order_id WHERE d.id = ? AND d.dept_id = ?)",
        3
    )
    query.bindLong(1, shopId)
    query.bindLong(2, detailId)
    query.bindLong(3, shopId)
    // Room rejects this blocking query inside a suspending transaction.
    database.assertNotSuspendingTransaction()
    val cursor: Cursor = database.query(query, null)
    try {
        return cursor.moveToFirst() && cursor.getInt(0) != 0
    } finally {
        // Runs even when reading fails, so the cursor is closed and the query goes back to Room's
        // pool.
        cursor.close()
        query.release()
    }
}
