/*
 * Applies a backend order response to local storage. The order row is written with a revision that
 * never falls below the local one, and a backend acknowledgement is recorded with it. Before the
 * write, run captures the pending inventory projection rows and, only when withRefundTask is set,
 * a KDS baseline. After the write it stages a cancel notice against that baseline, then checks the
 * inventory rows, the backend projection fence and the shop data scope.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.kds.KdsNoticeAction
import com.selvero.xyxpos.core.kds.KdsOrderNoticeProducer

/**
 * Every constructor value is used only within run. revisionId serves as the second lookup key, the
 * first acknowledgement field and a key for clearing the terminal review.
 */
class OrderApproveQueueManagerLambda10 constructor(
    private val orderId: Long,
    private val revisionId: Long,
    private val responseObject: JSONObject,
    private val database: CoreRoomDatabase,
    private val authority: GoodsInventoryWriteAuthority,
    private val source: BackendOrderRecoverySource,
    manager: OrderApproveQueueManager,
    private val token: ShopDataScopeToken,
    private val terminalReviewId: Long?,
    private val withRefundTask: Boolean,
) : Runnable {
    override fun run() {
            // The KDS baseline must be captured before the remote apply below; the staged
            // difference is measured against it.
            val voidSnapshot =
                if (withRefundTask) {
                    KdsOrderNoticeProducer.captureBackendBaseline(
                        orderId = orderId,
                        database = database,
                        token = token,
                    )
                } else {
                    null
                }
            // Taken before the remote apply, so the check further down compares against the rows
            // as they stood before this write.
            val inventoryBaseline = ConfirmedLocalMutation.captureOrderProjectionPendingRows(database, token)
            // A missing local row gives null here and only lowers the revision floor to 0.
            val currentOrderEntity = database.orderInfoDao().getByIdForShop(orderId, revisionId)
            val backendOrderEntity = responseObject.decode<OrderInfoEntity>()
            // Revision never moves backwards: backend 3 with local 5 gives 5, and a null on either
            // side counts as 0.
            val backendRevisionId = maxOf(
                backendOrderEntity.revision ?: 0,
                currentOrderEntity?.revision ?: 0,
            )
            // The copy keeps every other backend field and replaces only the revision.
            val normalizedBackendOrderEntity =
                backendOrderEntity.copy(revision = backendRevisionId)
            // Records the normalized revision, not the raw backend one, with the current
            // wall-clock time in milliseconds.
            val orderAcknowledgement =
                listOf(
                    OrderBackendAcknowledgementEntity(
                        revisionId,
                        orderId,
                        backendRevisionId,
                        System.currentTimeMillis(),
                    ),
                )

            // The bundle has an empty details list, so only the order row and its acknowledgement
            // are applied.
            Trace.applyRemoteInCurrentTransaction(database, OrderSyncBundle(orderInfo = normalizedBackendOrderEntity, details = emptyList(), processPersistence = OrderProcessPersistenceSnapshot(
                acknowledgements = orderAcknowledgement,
            )), token)
            if (withRefundTask) {
                // The correlation key comes from the order id, e.g. order 42 gives
                // "h5_kds_void_42".
                KdsOrderNoticeProducer.stageBackendDifference(
                    database = database,
                    baseline = voidSnapshot,
                    orderId = orderId,
                    correlationKey = "h5_kds_void_$orderId",
                    token = token,
                    action = KdsNoticeAction.CANCEL_ORDER,
                )
            }
            // Runs after the KDS staging, so it also covers anything that staging wrote.
            inventoryBaseline.requireUnchanged()
            if (terminalReviewId != null) {
                // Runs only when a terminal review id was passed.
                database.orderInfoDetailDao().clearApprovalTerminalPublished(terminalReviewId, revisionId)
            }
            // The fence and scope checks come last, so they cover every write above.
            OrderApproveQueueManager.requireBackendProjectionFenceInCurrentTransaction(
                authority = authority,
                backendSource = source,
            )
            ShopDataScope.requireUnchanged(token)
    }
}
