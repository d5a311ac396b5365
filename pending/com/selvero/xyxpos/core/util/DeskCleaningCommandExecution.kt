/*
 * Commits a desk cleaning command locally and queues publication of a terminal order approval,
 * both against the same CoreRoomDatabase and shop scope. The cleaning path checks coroutine
 * cancellation and a caller-supplied check before, during and after the commit. The approval path
 * reads the order detail, drops the stale relay if the detail is gone, and otherwise decides a
 * parent revision, using the key-value lookup below, before launching a keyed publication task.
 */
package com.selvero.xyxpos.core.util

import android.database.Cursor
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource
import com.selvero.xyxpos.core.data.order.DeskCleaningCommand
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderApprovalStatus
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.order.OrderApprovalPublicationCoordinator
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Commits a desk cleaning command to the local store, checking that the execution
 * is still valid before and after the commit.
 */
internal class DeskCleaningCommandExecution(
    val command: DeskCleaningCommand,
    val shopToken: ShopDataScopeToken,
    val cleaningStartedAt: Long,
    val execution: CoroutineContext,
    val validateExecution: () -> Unit,
    val database: CoreRoomDatabase,
) {
    /**
     * Throws if either the coroutine has been cancelled or the caller's check fails, so every call
     * site stops on whichever fails first.
     */
    private fun validate() {
        execution.ensureActive()
        validateExecution()
    }

    /**
     * The commit gets validate as a callback too. The log turns nanoseconds into whole
     * milliseconds, so 2,500,000 ns logs 2ms.
     */
    suspend operator fun invoke() {
        validate()
        LocalTableOrderRepository({ database }).completeDeskCleaning(command, shopToken) { validate() }
        validate()
        CoreLogger.d(
            "desk_clean stage=local_commit cost=${(System.nanoTime() - cleaningStartedAt) / 1000000}ms success=true"
        )
    }
}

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
