package com.selvero.xyxpos.core.data.order

import androidx.core.view.WindowInsetsControllerCompat
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.hjq.toast.Toaster
import kotlin.ranges.ClosedDoubleRange

object OrderApproveQueueManager {

    /**
     * Projects a remote approval detail into the local manual approval queue, or hands the order
     * to H5 automatic approval, then registers a reliable audit-request message.
     */
    private suspend fun processRemoteApprovalDetailLocked(
        database: CoreRoomDatabase,
        detail: OrderInfoDetailEntity,
        token: ShopDataScopeToken,
        authority: GoodsInventoryWriteAuthority,
        source: BackendOrderRecoverySource?
    ): BackendOrderProjectionResult {
        // With a null source, all requireCurrent checks in this method are skipped.
        source?.requireCurrent()
        val createdAtMillis = CoreTimeManager.parseStorageDateTimeMillis(detail.createTime)
        val detailId = detail.id
            ?: throw IllegalStateException("\u5ba1\u6838\u8be6\u60c5\u7f3a\u5c11\u6709\u6548\u6279\u6b21\u7f16\u53f7")
        val orderId = checkNotNull(detail.orderId) {
            "\u5ba1\u6838\u8be6\u60c5\u7f3a\u5c11\u7236\u8ba2\u5355 detailId=$detailId"
        }
        val deptId = detail.deptId
        val shopId = token.shopId
        // The detail must belong to the token's shop, and that shop must still be in the data
        // scope, before any local row is read.
        check(deptId != null && deptId == shopId && ShopDataScope.contains(deptId)) {
            "\u5ba1\u6838\u8be6\u60c5\u4e0d\u5c5e\u4e8e\u5f53\u524d\u5e97\u94fa detailId=$detailId deptId=$deptId"
        }

        val detailDao = database.orderInfoDetailDao()
        val existing = detailDao.getById(detailId, shopId)
        // A local detail already bound to another parent order wins; the queued entry is dropped
        // and the remote detail is ignored.
        if (existing != null && existing.orderId != orderId) {
            remove(detailId)
            return logBackendProjectionIgnored(shopId, orderId, "BACKEND_PROCESS_DETAIL_PARENT_CONFLICT")
        }
        // Only a detail still in INIT may be projected again; any other status is treated as
        // terminal.
        if (existing != null && existing.approveStatus != "INIT") {
            remove(detailId)
            return BackendOrderProjectionResult(
                BackendOrderProjectionDisposition.UNCHANGED,
                "BACKEND_PROCESS_ALREADY_TERMINAL"
            )
        }
        // Deleted rows are read on purpose: a soft-deleted request snapshot also ends processing
        // for this detail.
        val requestSnapshot = database.orderAuditRequestSnapshotDao().getIncludingDeleted(detailId, shopId)
        if (requestSnapshot != null && requestSnapshot.isDeleted) {
            remove(detailId)
            return BackendOrderProjectionResult(
                BackendOrderProjectionDisposition.UNCHANGED,
                "BACKEND_PROCESS_ALREADY_DELETED"
            )
        }

        // The scope is checked once more right before the first write transaction.
        ShopDataScope.requireUnchanged(token)
        var decision: BackendProcessManualQueueDecision? = null
        // decision is set inside the Runnable; the requireNotNull below throws if the transaction
        // block returns without setting it.
        database.runInTransaction(Runnable {
            decision = decideBackendManualQueueInTransaction(
                token, source, detailDao, detailId, orderId, detail, authority
            )
        })
        when (requireNotNull(decision)) {
            BackendProcessManualQueueDecision.PERSISTED -> Unit
            BackendProcessManualQueueDecision.ALREADY_TERMINAL -> {
                remove(detailId)
                return BackendOrderProjectionResult(
                    BackendOrderProjectionDisposition.UNCHANGED,
                    "BACKEND_PROCESS_MANUAL_ALREADY_TERMINAL"
                )
            }
            BackendProcessManualQueueDecision.QUEUE_CONFLICT -> {
                remove(detailId)
                return logBackendProjectionIgnored(shopId, orderId, "BACKEND_PROCESS_MANUAL_QUEUE_CONFLICT")
            }
        }

        // Orders that qualify for automatic approval skip the manual queue.
        val order = database.orderInfoDao().getByIdForShop(orderId, shopId)
        val flowConfig = database.orderFlowConfigDao().getById(orderId, shopId)
        val payments = database.orderPaymentDao().getByOrderId(orderId, shopId)
        // Automatic approval returns APPLIED here without building a payload or registering a
        // message.
        if (order != null && ClosedDoubleRange.shouldApprove(order, detail, flowConfig, payments, token.shopId)) {
            H5AutomaticApprovalCoordinator.schedule(database, orderId, token, authority, source)
            return BackendOrderProjectionResult(
                BackendOrderProjectionDisposition.APPLIED,
                "BACKEND_ORDER_PROJECTION_APPLIED"
            )
        }

        val goodsJson = JSON.toJSONString(
            database.orderGoodsItemDao().getByOrderId(orderId, shopId).filter { it.detailId == detailId }
        )
        val packageJson = JSON.toJSONString(
            database.orderPackageItemDao().getByOrderId(orderId, shopId).filter { it.detailId == detailId }
        )
        // A batch with neither goods nor package lines for this detail fails the projection.
        if (JSON.parseArray(goodsJson).isEmpty() && JSON.parseArray(packageJson).isEmpty()) {
            error("H5\u4eba\u5de5\u5ba1\u6838\u7f3a\u5c11\u53ef\u4fe1\u83dc\u54c1 detailId=$detailId")
        }
        val presentation = WindowInsetsControllerCompat.Impl23.resolveOrderAuditPresentation(
            database, orderId, detailId, token.shopId, null
        )
        database.runInTransaction(Runnable {
            persistManualAuditRequestInTransaction(
                token, source, database, detailId, orderId, goodsJson, packageJson, presentation, authority
            )
        })
        val payload = OrderApprovalManager.encodeDetailToJson(
            detail, goodsJson, packageJson, detail.createTime, createdAtMillis, presentation
        )
        // The order is read again after the transaction; if it is absent, orderType is null.
        val orderType = database.orderInfoDao().getByIdForShop(orderId, shopId)?.orderType
        ShopDataScope.withUnchanged(token) {
            recordManualAuditPending(source, detail, orderType, database, token, orderId)
        }
        CoreLogger.i(
            "ApproveQueue",
            "H5\u6279\u6b21\u8fdb\u5165\u4eba\u5de5\u5ba1\u6838 detailId=$detailId orderId=$orderId"
        )

        // A stale source, a blank messageId or a failed dispatch is logged with the full payload
        // and rethrown, so this batch is never reported as APPLIED without a registered
        // audit-request message.
        try {
            source?.requireCurrent()
            // The dedupe key depends only on detailId, so repeated dispatches for the same batch
            // share one key.
            val result = OrderSyncBridge.dispatchBusinessMessage(
                type = BusinessMessageType.ORDER_AUDIT_REQUEST,
                payload = payload,
                orderId = orderId,
                dedupeKey = "approval_$detailId",
                shopId = token.shopId,
                token = token
            )
            // Checked again after dispatch so that a source superseded during the send still fails
            // this projection.
            source?.requireCurrent()
            check(!result.messageId.isBlank()) {
                "H5\u4eba\u5de5\u5ba1\u6838\u53ef\u9760\u6d88\u606f\u672a\u88c5\u914d detailId=$detailId orderId=$orderId"
            }
            CoreLogger.i(
                "ApproveQueue",
                "H5\u4eba\u5de5\u5ba1\u6838\u5df2\u5199\u53ef\u9760\u6d88\u606f detailId=$detailId messageId=${result.messageId}"
            )
        } catch (e: Exception) {
            Toaster.logSyncFailure(
                "ApproveQueue",
                "H5\u4eba\u5de5\u5ba1\u6838\u53ef\u9760\u6d88\u606f\u767b\u8bb0\u5931\u8d25 scope=$token detailId=$detailId orderId=$orderId",
                payload,
                e
            )
            throw e
        }
        return BackendOrderProjectionResult(
            BackendOrderProjectionDisposition.APPLIED,
            "BACKEND_ORDER_PROJECTION_APPLIED"
        )
    }
}
