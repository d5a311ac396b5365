/*
 * Rebuilds missing ORDER_AUDIT_REQUEST outbox entries for the current shop's pending approval
 * details, but only when this device is host. recoverAuditRequestOutboxGaps walks the pending
 * approvals twice. The first pass rebuilds scan-sourced requests from the stored goods and package
 * rows. The second rebuilds the rest from a PENDING continuation snapshot, or hands committed
 * self-service approvals to the deferred dispatch. In both passes,
 * retainExistingAuditRequestOutbox skips details whose request is already in the outbox, and
 * enqueueAuditRequestOutbox encodes and dispatches the payload, with the shared NodeChain scope
 * validated around each database step and before dispatch.
 */
package com.selvero.xyxpos.sync.order

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.DeferredSelfApprovalDispatchCoordinator
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.OrderApprovalManager
import com.selvero.xyxpos.core.data.order.enqueueIfPaid
import com.selvero.xyxpos.core.data.order.Impl23
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.core.data.order.OrderApprovalContinuationPolicy
import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncRoleDecision
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun OrderSyncTaskService.recoverAuditRequestOutboxGaps(
    originalRole: SyncRoleDecision,
    database: CoreRoomDatabase,
    context: DeviceControlRequestContext,
) {
    // A null isHost counts as not host, so recovery runs only when the profile says true.
    if (originalRole.localProfile.isHost != true) return
    // Every later read uses the shop id from scope.tail, and the scope is validated again between
    // steps rather than only once here.
    val scope = NodeChain(database, context, originalRole)
    scope.validate()
    val scopeToken = scope.tail
    val orderInfoDetailDao = database.orderInfoDetailDao()
    val orderApprovalContinuationDao = database.orderApprovalContinuationDao()
    val h5PendingApprovals = orderInfoDetailDao.getPendingApprovals(scopeToken.shopId)
    for (detail in h5PendingApprovals) {
        try {
            // Only scan-sourced details without a source serial are rebuilt here.
            if (ShopScanConfigSource.fromValue(detail.source) != ShopScanConfigSource.SCAN ||
                !detail.sourceSn.isNullOrBlank()
            ) {
                continue
            }
            // Details without an id or order id cannot key an outbox entry or their item rows, so
            // they are passed over.
            val detailId = detail.id ?: continue
            val orderId = detail.orderId ?: continue
            scope.validate()
            val orderFlowConfig = database.orderFlowConfigDao().getById(orderId, scopeToken.shopId)
            // An order whose flow config auto-receives needs no audit request, while a missing
            // config does not skip the detail.
            if (orderFlowConfig?.autoReceiving == true) continue
            if (retainExistingAuditRequestOutbox(scope, detailId)) continue
            // Rows are read per order and then narrowed to this detail, so an order with rows for
            // details 7 and 8 yields only the detail 8 rows when detailId is 8.
            val orderGoodsItems = database.orderGoodsItemDao()
                .getByOrderId(orderId, scopeToken.shopId)
                .filter { it.detailId == detailId }
            val orderPackageItems = database.orderPackageItemDao()
                .getByOrderId(orderId, scopeToken.shopId)
                .filter { it.detailId == detailId }
            // With neither goods nor package rows there is nothing to audit, so the detail is
            // logged and left for a later run.
            if (orderGoodsItems.isEmpty() && orderPackageItems.isEmpty()) {
                CoreLogger.e(
                    "OrderSyncTaskService",
                    "H5审核缺少可信菜品，暂不补建请求 detailId=$detailId",
                    null,
                )
                continue
            }
            // Serialization and dispatch failures are logged per detail so that one bad detail
            // does not stop the loop, and cancellation is rethrown so the coroutine still stops.
            runCatching {
                val detailJson = JSON.toJSONString(orderGoodsItems)
                val packageJson = JSON.toJSONString(orderPackageItems)
                withContext(Dispatchers.IO) {
                    enqueueAuditRequestOutbox(scope, detailId, orderId, detailJson, packageJson)
                }
            }.onFailure { e ->
                if (e is CancellationException) throw e
                CoreLogger.e(
                    "OrderSyncTaskService",
                    "补建 H5 审核请求 outbox 失败 detailId=$detailId",
                    e,
                )
            }
        } catch (e: CancellationException) {
            // Cancellation has to escape before the generic Exception branch, which would
            // otherwise swallow it.
            throw e
        } catch (e: Exception) {
            CoreLogger.e(
                "OrderSyncTaskService", "恢复 H5 审核准备失败 shopId=${scopeToken.shopId} detail=${
                    JSON.toJSONString(
                        detail
                    )
                }", e
            )
            // This call sits outside the try, so anything it throws leaves the loop and ends the
            // recovery.
            scope.validate()
        }
    }
    scope.validate()
    // Pending approvals are read again, so details whose request the first pass just enqueued are
    // caught by the outbox check and skipped.
    val localPendingApprovals = orderInfoDetailDao.getPendingApprovals(scopeToken.shopId)
    for (detail in localPendingApprovals) {
        try {
            val detailId = detail.id ?: continue
            val orderId = detail.orderId
            scope.validate()
            if (retainExistingAuditRequestOutbox(scope, detailId)) continue
            // Without a continuation snapshot there is no stored item list to rebuild from.
            val snapshot = orderApprovalContinuationDao
                .getByDetailId(detailId, scopeToken.shopId) ?: continue
            // Committed self-service approvals are handed to the deferred dispatch once paid.
            if (snapshot.state == "COMMITTED" &&
                ShopScanConfigSource.fromValue(detail.source) == ShopScanConfigSource.SELF
            ) {
                if (orderId == null) continue
                runCatching {
                    DeferredSelfApprovalDispatchCoordinator.enqueueIfPaid(
                        orderId,
                        scope.current,
                        false,
                    )
                }.onFailure { e ->
                    if (e is CancellationException) throw e
                    CoreLogger.e(
                        "OrderSyncTaskService",
                        "补建已付款自助审核请求 outbox 失败 detailId=$detailId",
                        e,
                    )
                }
                continue
            }
            // Any other state, such as COMMITTED for a source other than SELF, is not rebuilt.
            if (snapshot.state != "PENDING") continue
            // This local shadows the request context parameter, so from here context means the
            // decoded snapshot, and a corrupt snapshot is logged and skipped.
            val context = runCatching {
                OrderApprovalContinuationPolicy.decodeAndRequireSnapshot(snapshot.contextJson)
            }.onFailure { e ->
                if (e is CancellationException) throw e
                CoreLogger.e(
                    "OrderSyncTaskService",
                    "审核续跑凭据损坏 shopId=${scopeToken.shopId} detail=$detail continuation=$snapshot",
                    e,
                )
            }.getOrNull()
                ?: continue
            if (context.actionType !in OrderApprovalContinuationPolicy.supportedActionTypes) continue
            // A blank stored action type accepts whatever the decoded context says, while a stored
            // X against a decoded Y skips the detail.
            if (snapshot.actionType.isNotBlank() && snapshot.actionType != context.actionType) continue
            // The snapshot must belong to the same non-null order as the detail.
            if (snapshot.orderId != orderId || orderId == null) continue
            runCatching {
                // Here the items come from the snapshot, not from the order's item tables as in
                // the first pass.
                val detailJson = JSON.toJSONString(context.items)
                val packageJson = JSON.toJSONString(context.packageItems)
                withContext(Dispatchers.IO) {
                    enqueueAuditRequestOutbox(scope, detailId, orderId, detailJson, packageJson)
                }
            }.onFailure { e ->
                if (e is CancellationException) throw e
                CoreLogger.e(
                    "OrderSyncTaskService",
                    "补建审核请求 outbox 失败 detailId=$detailId",
                    e,
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            CoreLogger.e(
                "OrderSyncTaskService", "恢复本机审核准备失败 shopId=${scopeToken.shopId} detail=${
                    JSON.toJSONString(
                        detail
                    )
                }", e
            )
            scope.validate()
        }
    }
}

/**
 * True when the audit request of detailId already stands in this shop's outbox (its event id is
 * the request's message id), so no second request is built for it.
 */
private fun retainExistingAuditRequestOutbox(scope: NodeChain, detailId: Long): Boolean {
    scope.validate()
    val shopId = scope.tail.shopId
    val outbox = scope.database.syncLedgerDao()
        .getOutbox(OrderSyncTaskService.orderAuditRequestEventId(shopId, detailId))
    scope.validate()
    // An outbox row under this event id that belongs to another shop counts as absent, so a
    // request is still built.
    return outbox != null && outbox.shopId == shopId
}

/**
 * Builds the audit request of detailId from its stored goods and package rows and dispatches it
 * as ORDER_AUDIT_REQUEST (persisted in the outbox under the request's event id).
 */
private suspend fun enqueueAuditRequestOutbox(
    scope: NodeChain,
    detailId: Long,
    orderId: Long,
    goodsJson: String,
    packageJson: String,
) {
    scope.validate()
    val token = scope.tail
    val database = scope.database
    // The detail is read again at dispatch time, and if it has vanished since the scan,
    // checkNotNull throws and the caller logs it.
    val detail = checkNotNull(database.orderInfoDetailDao().getById(detailId, token.shopId)) {
        "审核明细已不存在 detailId=$detailId"
    }
    val presentation = Impl23.resolveOrderAuditPresentation(database, orderId, detailId, token.shopId, null)
    val payload = OrderApprovalManager.encodeDetailToJson(
        detail,
        goodsJson,
        packageJson,
        detail.createTime,
        CoreTimeManager.parseStorageDateTimeMillis(detail.createTime),
        presentation,
    )
    scope.validate()
    // The businessKey approval_<detailId> ties the message to the detail, and scope.validate is
    // passed on so the dispatch can run the same check.
    val result = OrderSyncTaskService.dispatchBusinessMessage(
        BusinessMessageType.ORDER_AUDIT_REQUEST,
        payload,
        orderId,
        businessKey = "approval_$detailId",
        shopId = token.shopId,
        scopeToken = token,
        requestContext = scope.context,
        database = database,
        validateExecution = scope::validate,
    )
    // A blank message id means the request was not recorded, and the thrown error reaches the
    // caller's runCatching, where it is logged.
    check(result.messageId.isNotBlank()) { "审核请求未可靠入账 detailId=$detailId orderId=$orderId" }
}
