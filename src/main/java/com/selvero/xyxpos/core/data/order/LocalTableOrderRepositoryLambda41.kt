/*
 * Commits an order detail that awaits approval. It inserts the detail, registers a pending
 * approval continuation for the order, and records a commit result marked pendingApproval in the
 * current transaction.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * Holds every value the commit needs, so it can run later as a no-argument function.
 */
class LocalTableOrderRepositoryLambda41(
    private val repository: LocalTableOrderRepository,
    private val entity: OrderInfoDetailEntity,
    private val continuationId: Long,
    private val token: ShopDataScopeToken,
    private val orderId: Long,
    private val continuationType: String,
    private val requestId: String,
    private val revision: Long,
    private val context: OrderMutationCommitContext,
) : () -> Unit {
    /** 写入明细，登记待处理的审批续作，并记录本次提交结果。*/
    override fun invoke() {
        repository.orderInfoDetailDao.insert(entity)
        // The new continuation starts as PENDING and holds the approval's snapshot context
        // ([requestId] is the raw continuation context). Its createdAt reuses the revision value,
        // and updatedAt starts at 0.
        repository.orderApprovalContinuationDao.upsert(
            OrderApprovalContinuationEntity(
                detailId = continuationId,
                shopId = token.shopId,
                orderId = orderId,
                actionType = continuationType,
                contextJson = requestId,
                state = "PENDING",
                createdAt = revision,
                updatedAt = 0L,
                isDeleted = false,
                deletedAt = 0L,
            ),
        )
        // The recorded orderRevision is read back from this shop's order row, and a missing order
        // records 0. detailId reuses continuationId, which ties the result to the continuation
        // row.
        HandlerCompat.recordCommittedInCurrentTransaction(
            repository.database,
            token,
            context,
            OrderMutationCommitResult(
                commandId = context.commandId,
                orderId = orderId,
                orderRevision = repository.orderInfoDao.getByIdForShop(orderId, token.shopId)?.revision ?: 0,
                detailId = continuationId,
                pendingApproval = true,
            ),
            token.shopId,
        )
    }

}
