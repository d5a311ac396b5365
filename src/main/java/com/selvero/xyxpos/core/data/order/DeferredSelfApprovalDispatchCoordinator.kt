/*
 * Publishes one self-order approval batch only while the source is current, the batch belongs to
 * the token's shop and its status is still INIT. The outbound body is encoded first, then a
 * transaction rechecks the stored detail and saves the presentation, and the batch is queued
 * outside that transaction. The audit request message is sent even when the local step failed;
 * that failure is thrown only after the dispatch succeeds. The source is rechecked between each
 * step, so a scope that stops being current aborts the rest.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException

/**
 * Publishes a deferred self-order approval batch; enqueueIfPaid (its own file) decides when.
 */
object DeferredSelfApprovalDispatchCoordinator

/** 审核详情先在本地事务中发布并入队，再派发审核请求业务消息。 */
internal suspend fun DeferredSelfApprovalDispatchCoordinator.publishInternal(
    source: CommittedOrderPublicationSource,
    batch: OrderInfoDetailEntity,
    goodsItemsJson: String?,
    packageItemsJson: String?,
    approvalCreatedAtMillis: Long?,
    presentation: OrderAuditPresentationSnapshot,
    notifyNewApproval: Boolean
): CoreBusinessMessageDispatchResult? {
    source.requireCurrent()
    val db = source.database
    val token = source.token
    val detailId = requireNotNull(batch.id)
    // A batch from another shop is rejected before anything is encoded, written or sent.
    if (batch.deptId != token.shopId) {
        throw IllegalArgumentException(
            "审核发布批次不属于当前店铺 detail=$batch token=$token"
        )
    }
    // A batch that is already past INIT returns null with no local write and no dispatch.
    if (
        KdsStateStore.fromValue(batch.approveStatus) !=
        OrderApprovalStatus.INIT
    ) {
        return null
    }
    val outboundBody = OrderApprovalManager.encodeDetailToJson(
        detail = batch,
        orderGoodsItems = goodsItemsJson,
        orderPackageItems = packageItemsJson,
        originalCreateTime = batch.createTime,
        approvalCreatedAtMillis = approvalCreatedAtMillis,
        snapshot = presentation
    )
    // Both are set inside the lambdas below and read after the try; skipped means the transaction
    // found the detail gone or no longer INIT.
    var skipped = false
    var localFailure: Throwable? = null
    try {
        val published = CoreAppUpdateBusinessWork.track(
            "shop-transaction token=$token database=${System.identityHashCode(db)}"
        ) {
            source.requireCurrent()
            db.runInTransaction(Callable {
                source.requireCurrent()
                // 事务内重新读取状态，已被处理的详情不再发布
                val current = OrderApprovalManager.findDetail(db, detailId, token)
                if (
                    current == null ||
                    KdsStateStore.fromValue(current.approveStatus) != OrderApprovalStatus.INIT
                ) {
                    skipped = true
                    null
                } else {
                    OrderApprovalManager.savePresentation(
                        db,
                        batch,
                        presentation,
                        goodsItemsJson,
                        packageItemsJson
                    )
                    batch
                }
            })
        }
        // The queue entry is added only when the transaction returned the batch; it runs after
        // commit and gets requireCurrent so the queue can check the scope too.
        if (published != null) {
            OrderApproveQueueManager.addFromBusinessMessage(
                db,
                published,
                token,
                notifyNewApproval,
                presentation.orderType,
                source::requireCurrent
            )
        }
    } catch (error: Throwable) {
        // Cancellation is rethrown so it is not recorded as a local failure; any other error is
        // logged and the dispatch below still runs.
        if (error is CancellationException) throw error
        localFailure = error
        CoreLogger.e(
            "OrderApproval",
            "本地审核展示发布失败 detail=$batch token=$token body=$outboundBody",
            error
        )
    }
    // A detail that was skipped inside the transaction is not dispatched.
    if (skipped) return null
    source.requireCurrent()
    val result = try {
        // uniqueSyncId comes from the batch id. For example, id 42 gives approval_42, so repeated
        // dispatches for one batch share an id.
        OrderSyncBridge.dispatchBusinessMessage(
            type = BusinessMessageType.ORDER_AUDIT_REQUEST,
            payload = outboundBody,
            orderId = batch.orderId,
            businessKey = "approval_$detailId",
            shopId = token.shopId,
            scopeToken = token,
            database = db,
            validateExecution = source::requireCurrent
        )
    } catch (error: Throwable) {
        // 派发失败时附带本地发布的失败原因
        val failure = localFailure
        // The identity check is needed because addSuppressed throws when an exception is added to
        // itself.
        if (failure != null && failure !== error) {
            error.addSuppressed(failure)
        }
        throw error
    }
    source.requireCurrent()
    // The message has already been sent here, so the caller sees the local failure and the
    // dispatch together.
    localFailure?.let { throw it }
    return result
}
