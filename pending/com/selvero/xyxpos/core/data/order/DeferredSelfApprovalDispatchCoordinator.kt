package com.selvero.xyxpos.core.update

import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.CommittedOrderPublicationSource
import com.selvero.xyxpos.core.data.order.CoreBusinessMessageDispatchResult
import com.selvero.xyxpos.core.data.order.KdsStateStore
import com.selvero.xyxpos.core.data.order.OrderApprovalManager
import com.selvero.xyxpos.core.data.order.OrderApprovalStatus
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import com.selvero.xyxpos.core.data.order.OrderAuditPresentationSnapshot
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException

/** 审核详情先在本地事务中发布并入队，再派发审核请求业务消息。 */
internal suspend fun publishApprovalDetail(
    publicationSource: CommittedOrderPublicationSource,
    detailEntity: OrderInfoDetailEntity,
    orderDetailRemote: String?,
    details: String?,
    kdsOrder: Long?,
    presentationSnapshot: OrderAuditPresentationSnapshot,
    isIssue: Boolean
): CoreBusinessMessageDispatchResult? {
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
        orderInfoDetail = detailEntity,
        orderDetailRemote = orderDetailRemote,
        details = details,
        createTime = detailEntity.createTime,
        kdsOrder = kdsOrder,
        presentationSnapshot = presentationSnapshot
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
                isIssue,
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
            messageType = BusinessMessageType.ORDER_AUDIT_REQUEST,
            requestStr = outboundBody,
            businessId = detailEntity.orderId,
            uniqueSyncId = "approval_$requiredOrderId",
            shopId = tokenStore.shopId,
            tokenStore = tokenStore,
            database = db,
            requireCurrent = publicationSource::requireCurrent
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
