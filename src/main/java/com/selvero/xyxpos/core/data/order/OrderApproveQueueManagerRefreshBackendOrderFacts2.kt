/*
 * Re-checks one local order against the backend and, when the backend holds facts the device
 * lacks, applies them in a transaction. The flow checks the recovery source and shop scope, gets
 * the projection authority, loads the local order, fetches the remote data and then decides
 * whether to project. Every early exit returns a result with a reason code and writes nothing to
 * the database. The final write runs exclusively per shop and order.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource
import com.selvero.xyxpos.core.log.CoreLogger

class OrderApproveQueueManagerRefreshBackendOrderFacts2(
    private val recoverySource: BackendOrderRecoverySource,
    private val database: CoreRoomDatabase,
    private val orderId: Long,
    private val knownBackendOrder: Boolean,
    private val recoverOpenH5Facts: Boolean,
) {
    suspend fun invokeSuspend(): BackendOrderProjectionResult {
        val token = recoverySource.identity.token
        // Both checks come before any read, so everything after them works on a current source and
        // an unchanged shop scope.
        recoverySource.requireCurrent()
        ShopDataScope.requireUnchanged(token)
        val authority = OrderApproveQueueManager.currentBackendProjectionAuthorityOrNull(token) ?: return BackendOrderProjectionResult(
            BackendOrderProjectionDisposition.IGNORED,
            "BACKEND_PROJECTION_AUTHORITY_UNAVAILABLE"
        )
        val local = database.orderInfoDao().getByIdForShop(orderId, token.shopId)
            ?: return BackendOrderProjectionResult(BackendOrderProjectionDisposition.UNCHANGED, "LOCAL_ORDER_MISSING")
        // Offline orders are always skipped. An order not known to the backend is skipped only
        // while it is unreported, so a knownBackendOrder of true bypasses the reported flag.
        if (local.orderMode == "OFFLINE" || !knownBackendOrder && !local.reported) {
            return BackendOrderProjectionResult(BackendOrderProjectionDisposition.UNCHANGED, "LOCAL_ORDER_NOT_ONLINE")
        }
        val orderData = OrderApproveQueueManager.fetchRemoteOrderData(orderId, token, authority, recoverySource)
        val backendStatus = OrderLifecycleStatus.requireFromStorageValue(orderData.getString("orderStatus"))
        if (backendStatus !in OrderLifecycleStatus.terminalStatuses) {
            // An open backend order goes further only when open H5 recovery is requested and the
            // local order is not already terminal; otherwise the result is UNCHANGED.
            if (!recoverOpenH5Facts || OrderLifecycleStatus.requireFromStorageValue(local.orderStatus) in OrderLifecycleStatus.terminalStatuses) {
                return BackendOrderProjectionResult(BackendOrderProjectionDisposition.UNCHANGED, "BACKEND_ORDER_STILL_OPEN")
            }
            val localDetails = database.orderInfoDetailDao().getByOrderId(orderId, token.shopId).associateBy { it.id }
            val backendDetails = OrderRemoteSnapshotItems.details(orderData, orderId, token.shopId)
            // An open order is only re-projected when a scanned H5 item lacks its batch or approval fact locally.
            val missingH5Facts = backendDetails.any { detail ->
                val fact = localDetails[detail.id]
                // For example, a SCAN detail with a blank sourceSn counts when no local row has
                // its id. It also counts when the backend's approveStatus is terminal and differs
                // from the local row's approveStatus.
                ShopScanConfigSource.fromValue(detail.source) == ShopScanConfigSource.SCAN &&
                    detail.sourceSn.isNullOrBlank() &&
                    (
                        fact == null ||
                            OrderApprovalStatus.fromValue(detail.approveStatus)?.isTerminal == true &&
                            fact.approveStatus != detail.approveStatus
                        )
            }
            if (!missingH5Facts) {
                return BackendOrderProjectionResult(BackendOrderProjectionDisposition.UNCHANGED, "BACKEND_ORDER_STILL_OPEN")
            }
            CoreLogger.i("ApproveQueue", "\u6062\u590d\u672a\u7ed3\u5355\u7f3a\u5931H5\u6279\u6b21/\u5ba1\u6838\u4e8b\u5b9e orderId=$orderId source=${recoverySource.identity}")
        }
        CoreLogger.i("ApproveQueue", "\u8865\u67e5\u540e\u53f0\u8ba2\u5355\u4e8b\u5b9e orderId=$orderId localStatus=${local.orderStatus} localRevision=${local.revision} backendStatus=${backendStatus.storageValue} backendRevision=${orderData.getInteger("revision")}")
        // orderRefreshGate runs the projection exclusively per (shopId, orderId) pair, and the
        // fetched order is projected as the gate holder.
        return OrderApproveQueueManager.orderRefreshGate.runExclusive(Pair(token.shopId, orderId)) {
            OrderApproveQueueManager.fetchAndSaveOrderDetailLocked(
                database, orderId, orderData.toJSONString(), false, authority, recoverySource = recoverySource
            )
        }
    }
}
