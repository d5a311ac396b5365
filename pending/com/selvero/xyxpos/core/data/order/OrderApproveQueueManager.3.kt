package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow

object OrderApproveQueueManager {

    /** key=detailId, value=订单明细 */
    @JvmField
    val queue = ConcurrentHashMap<Long, OrderInfoDetailEntity>()

    @JvmField
    val reliableSnapshotDetailIds = Collections.newSetFromMap(ConcurrentHashMap<Long, Boolean>())

    @JvmStatic
    fun addFromBusinessMessage(database: CoreRoomDatabase, detail: OrderInfoDetailEntity, tokenSnapshot: ShopDataScopeToken, approve: Boolean = false, approveStatus: String? = null, requirePublishedBinding: () -> Unit) {
        val orderIdSnapshot = detail.orderId
        val scopedShopId = tokenSnapshot.shopId
        // Bindings are checked before the reads and again after them, so a stale token stops
        // before any queue work.
        ShopDataScope.requirePublishedBinding(tokenSnapshot)
        requirePublishedBinding()
        val scopedDetailId = detail.id
        // A soft-deleted audit request snapshot keeps the detail out of the queue, so lookups must
        // include deleted rows.
        var deletedSnapshot = false
        if (scopedDetailId != null) {
            val requestSnapshot = database.orderAuditRequestSnapshotDao().getIncludingDeleted(scopedDetailId, scopedShopId)
            if (requestSnapshot != null && requestSnapshot.isDeleted) {
                deletedSnapshot = true
            }
        }
        val latestOrder = if (orderIdSnapshot != null) {
            database.orderInfoDao().getByIdForShop(orderIdSnapshot, scopedShopId)
        } else {
            null
        }
        val configuredReceiveSources = readConfiguredReceiveSources(scopedShopId)
        // An explicit approveStatus takes precedence over the stored order's type when judging
        // visibility.
        val displayType = approveStatus ?: latestOrder?.orderType
        val approvalVisible = isApprovalAreaVisible(detail, latestOrder, displayType)
        requirePublishedBinding()
        // Guarded by the token so a switch of the bound shop while this runs keeps the detail out
        // of the queue.
        val added = ShopDataScope.withUnchanged(tokenSnapshot) {
            // 在作用域内再次验证绑定，确保旧 token 的任务即使延迟执行也不会入队。
            ShopDataScope.requirePublishedBinding(tokenSnapshot)
            requirePublishedBinding()
            val detailId = scopedDetailId
            // A missing id, a deleted snapshot or a hidden approval area adds nothing and returns
            // false.
            if (detailId == null || deletedSnapshot || !approvalVisible) {
                false
            } else {
                // Keyed by detailId, so a repeat message for the same detail replaces the earlier
                // entry.
                queue[detailId] = detail
                refreshCurrentAndCount()
                true
            }
        }
        // Logged only when the caller marks this as an approval and the detail was actually
        // enqueued.
        if (approve && added) {
            CoreLogger.i("ApproveQueue", "新审核到达 detailId=$scopedDetailId orderId=$orderIdSnapshot")
        }
    }

    @JvmStatic
    fun backendSnapshotDigestKey(shopId: Long, orderId: Long): String = buildString {
        append("backend_order_snapshot_digest:v1:")
        append(shopId)
        append(':')
        append(orderId)
    }

    /**
     * 用已提交的完整订单回写审核快照的展示字段，并清理队列中已不属于该订单有效明细的审核项。
     */
    @JvmStatic
    fun backfillPendingApprovalSnapshotsFromCommittedOrder(database: CoreRoomDatabase, orderId: Long, tokenSnapshot: ShopDataScopeToken, requirePublishedBinding: () -> Unit): Boolean {
        val scopedShopId = tokenSnapshot.shopId
        ShopDataScope.requirePublishedBinding(tokenSnapshot)
        requirePublishedBinding()
        // Works on a copy so the concurrent queue can change while candidates are computed.
        val queueSnapshot = queue.toMap()
        val candidates = queueSnapshot.map { (detailId, detail) ->
            QueuedOrderApprovalIdentity(detailId, detail.orderId, detail.deptId)
        }
        val orderDetails = database.orderInfoDetailDao().getByOrderId(orderId, scopedShopId)
        val activeOrderDetailIds = orderDetails
            .asSequence()
            .filter { it.isDeleted != true }
            .mapNotNullTo(HashSet()) { it.id }
        // 队列中属于本订单、但已不在订单有效明细里的审核项
        val stageDetailIds = candidates
            .asSequence()
            .filter { identity -> identity.orderId == orderId && identity.detailId !in activeOrderDetailIds }
            .mapTo(LinkedHashSet()) { identity -> identity.detailId }
        val snapshotDao = database.orderAuditRequestSnapshotDao()
        val snapshots = snapshotDao.getByOrderId(orderId, scopedShopId)
        // The order row is loaded only when there are snapshots to backfill.
        val order = if (snapshots.isEmpty()) {
            null
        } else {
            database.orderInfoDao().getByIdForShop(orderId, scopedShopId)
        }
        val ordersById = if (order != null) mapOf(orderId to order) else emptyMap()
        val snapshotDetailIds = snapshots.mapTo(HashSet()) { it.detailId }
        // Only INIT details that still have an audit request snapshot can be re-added to the
        // queue.
        val initApprovalDetails = orderDetails.filter { detail ->
            detail.id in snapshotDetailIds && detail.approveStatus == "INIT"
        }
        val configuredReceiveSources = if (initApprovalDetails.isEmpty()) {
            emptySet()
        } else {
            readConfiguredReceiveSources(scopedShopId)
        }
        val approvalVisibleByDetailId = initApprovalDetails.associate { detail ->
            detail.id to isApprovalAreaVisible(detail, order, order?.orderType)
        }
        val presentationUpdates = snapshots
            .mapNotNull { snapshot ->
                val resolvedPresentation = resolveOrderAuditPresentation(
                    database,
                    orderId,
                    snapshot.detailId,
                    tokenSnapshot.shopId,
                    OrderAuditPresentationSnapshot(snapshot.displayOrderType, snapshot.displayTableName, snapshot.displayTakeNo),
                )
                val updated = snapshot.copy(
                    displayOrderType = resolvedPresentation.orderType,
                    displayTableName = resolvedPresentation.tableName,
                    displayTakeNo = resolvedPresentation.takeNo,
                )
                // Unchanged snapshots are dropped, so no transaction runs when nothing differs.
                if (updated != snapshot) snapshot to updated else null
            }
        ShopDataScope.requirePublishedBinding(tokenSnapshot)
        requirePublishedBinding()
        var backfilledSnapshots = false
        if (presentationUpdates.isNotEmpty()) {
            backfilledSnapshots = CoreAppUpdateBusinessWork.track(
                "shop-transaction token=$tokenSnapshot database=${System.identityHashCode(database)}",
            ) {
                // Bindings are re-checked inside the transaction so a stale token aborts before
                // any snapshot write.
                database.runInTransaction<Boolean> {
                    ShopDataScope.requirePublishedBinding(tokenSnapshot)
                    requirePublishedBinding()
                    presentationUpdates.forEach { (_, updated) -> snapshotDao.update(updated) }
                    true
                }
            } as Boolean
        }
        val removedDetailIds = ArrayList<Long>()
        val queueChanged = ShopDataScope.withUnchanged(tokenSnapshot) {
            requirePublishedBinding()
            // Starts from the backfill result so updated snapshots also trigger a refresh.
            var changed = backfilledSnapshots
            for (detailId in stageDetailIds) {
                // Counts only entries that were really present, and keeps
                // reliableSnapshotDetailIds in step with the queue.
                if (queue.remove(detailId) != null) {
                    reliableSnapshotDetailIds.remove(detailId)
                    removedDetailIds.add(detailId)
                    changed = true
                }
            }
            for (detail in initApprovalDetails) {
                val detailId = detail.id ?: continue
                // Entries already queued when the copy was taken are not overwritten.
                if (detailId in queueSnapshot) continue
                val visible = approvalVisibleByDetailId[detailId]
                    ?: isApprovalAreaVisible(detail, ordersById[orderId], ordersById[orderId]?.orderType)
                if (visible) {
                    queue[detailId] = detail
                    changed = true
                }
            }
            if (changed) {
                refreshCurrentAndCount()
            }
            changed
        }
        if (removedDetailIds.isNotEmpty()) {
            CoreLogger.i(
                "ApproveQueue",
                "完整订单终态清理审核队列 orderId=$orderId count=${removedDetailIds.size} detailIds=${removedDetailIds.joinToString()}",
            )
        }
        if (backfilledSnapshots) {
            CoreLogger.i(
                "ApproveQueue",
                "完整订单已回写审核展示 orderId=$orderId count=${snapshots.size}",
            )
        }
        // True when snapshots were backfilled or queue entries were removed or added.
        return queueChanged
    }

    /**
     * 将后端投影失败归类为重试或忽略，并给出稳定的分类码。
     */
    @JvmStatic
    fun classifyBackendProjectionFailure(error: Throwable): BackendOrderProjectionResult {
        // Typed projection exceptions carry their own code; any other error is mapped to a fixed
        // code by whether it can be retried.
        return when (error) {
            is BackendProjectionRetryException -> BackendOrderProjectionResult(BackendOrderProjectionDisposition.RETRY, error.code)
            is BackendProjectionIgnoredException -> BackendOrderProjectionResult(BackendOrderProjectionDisposition.IGNORED, error.code)
            else -> if (error.canRetryBackendProjectionFailure()) {
                BackendOrderProjectionResult(
                    BackendOrderProjectionDisposition.RETRY,
                    "BACKEND_ORDER_TRANSIENT_FAILURE",
                )
            } else {
                BackendOrderProjectionResult(
                    BackendOrderProjectionDisposition.IGNORED,
                    "BACKEND_ORDER_SNAPSHOT_INVALID",
                )
            }
        }
    }

    @JvmStatic
    fun clearQueue() {
        // Both collections are cleared together so no reliable-snapshot id outlives its queue
        // entry.
        queue.clear()
        reliableSnapshotDetailIds.clear()
        // 清空待处理的自动打开事件并重置当前事件
        synchronized(autoOpenEventStore) {
            (autoOpenEventStore.readyAsyncCalls as HashSet<*>).clear()
            @Suppress("UNCHECKED_CAST")
            (autoOpenEventStore.runningAsyncCalls as MutableStateFlow<Any?>).value = null
        }
        // Refreshed last so the current item and count reflect the empty queue.
        refreshCurrentAndCount()
    }
}
