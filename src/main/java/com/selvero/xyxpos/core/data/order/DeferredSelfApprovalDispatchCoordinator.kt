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
    val publicationSource = source
    val detailEntity = batch
    val orderDetailRemote = goodsItemsJson
    val details = packageItemsJson
    val presentationSnapshot = presentation
    // requireCurrent is called again before every database step and before dispatch.
    publicationSource.requireCurrent()
    val db = publicationSource.database
    val tokenStore = publicationSource.token
    val requiredOrderId = requireNotNull(detailEntity.id).toLong()
    if (detailEntity.deptId != tokenStore.shopId) {
        throw IllegalArgumentException(
            "审核发布批次不属于当前店铺 detail=$detailEntity token=$tokenStore"
        )
    }
    val orderDetailEntity = detailEntity
    // An early check on the caller's entity. The transaction checks again against the stored row.
    if (
        KdsStateStore.fromValue(orderDetailEntity.approveStatus) !=
        OrderApprovalStatus.INIT
    ) {
        return null
    }
    val outboundBody = OrderApprovalManager.encodeDetailToJson(
        detail = detailEntity,
        orderGoodsItems = orderDetailRemote,
        orderPackageItems = details,
        originalCreateTime = detailEntity.createTime,
        approvalCreatedAtMillis = approvalCreatedAtMillis,
        snapshot = presentationSnapshot
    )
    var skipped = false
    // A local failure does not stop dispatch. It is thrown only after dispatch returns, so the
    // message is still sent.
    var localFailure: Throwable? = null
    try {
        val published = CoreAppUpdateBusinessWork.track(
            "shop-transaction token=$tokenStore database=${System.identityHashCode(db)}"
        ) {
            publicationSource.requireCurrent()
            db.runInTransaction(Callable {
                publicationSource.requireCurrent()
                // 事务内重新读取状态，已被处理的详情不再发布
                val current = OrderApprovalManager.findDetail(db, requiredOrderId, tokenStore)
                if (
                    current == null ||
                    KdsStateStore.fromValue(current.approveStatus) != OrderApprovalStatus.INIT
                ) {
                    // The row is gone or already handled, so nothing is queued and nothing is
                    // dispatched.
                    skipped = true
                    null
                } else {
                    OrderApprovalManager.savePresentation(
                        db,
                        detailEntity,
                        presentationSnapshot,
                        orderDetailRemote,
                        details
                    )
                    detailEntity
                }
            })
        }
        if (published != null) {
            OrderApproveQueueManager.addFromBusinessMessage(
                db,
                published,
                tokenStore,
                notifyNewApproval,
                presentationSnapshot.orderType,
                publicationSource::requireCurrent
            )
        }
    } catch (error: Throwable) {
        // Cancellation is rethrown rather than recorded as a local failure.
        if (error is CancellationException) throw error
        localFailure = error
        CoreLogger.e(
            "OrderApproval",
            "本地审核展示发布失败 detail=$detailEntity token=$tokenStore body=$outboundBody",
            error
        )
    }
    if (skipped) return null
    publicationSource.requireCurrent()
    val result = try {
        // uniqueSyncId comes from the order id. For example, id 42 gives approval_42, so repeated
        // dispatches for one order share an id.
        OrderSyncBridge.dispatchBusinessMessage(
            type = BusinessMessageType.ORDER_AUDIT_REQUEST,
            payload = outboundBody,
            orderId = detailEntity.orderId,
            businessKey = "approval_$requiredOrderId",
            shopId = tokenStore.shopId,
            scopeToken = tokenStore,
            database = db,
            validateExecution = publicationSource::requireCurrent
        )
    } catch (error: Throwable) {
        // 派发失败时附带本地发布的失败原因
        val failure = localFailure
        // A throwable cannot suppress itself, because addSuppressed rejects self-suppression,
        // hence the identity check.
        if (failure != null && failure !== error) {
            error.addSuppressed(failure)
        }
        throw error
    }
    publicationSource.requireCurrent()
    // The caller gets the local error even though the message was dispatched.
    localFailure?.let { throw it }
    return result
}
