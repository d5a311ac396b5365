/*
 * Publishes kitchen display notices after an order mutation has committed, choosing by mutation
 * type between an order-change notice and a kitchen-ticket notice. The envelope supplies the
 * request and command id, and the receipt supplies the new revision and detail id. Each publish
 * runs inside a tracked database transaction.
 */
package com.selvero.xyxpos.sync.order

import androidx.compose.ui.node.NodeChain
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderMutationCommitResult
import com.selvero.xyxpos.core.data.order.OrderMutationType
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.kds.KdsOrderNoticeProducer
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork

/*
 * Coroutine worker for OrderSyncTaskService.publishCommittedOrderMutationNotices: publishes the kitchen display notices for a committed order mutation.
 */
class OrderSyncTaskServicePublishCommittedOrderMutationNotices4(val envelope: OrderMutationEnvelope, val receipt: OrderMutationCommitResult, val shopToken: ShopDataScopeToken, val source: NodeChain, val kitchenBaseline: String, val kitchenCaptureFailed: Boolean) {
    fun invokeSuspend() {
        // Held drafts publish nothing, and this check runs before any database access.
        if (envelope.request.asHeldDraft) return
        val request = envelope.request
        val type = envelope.request.type
        val severePayment = setOf(OrderMutationType.CANCEL_ORDER, OrderMutationType.REFUND_ORDER)
        // A cancel or refund that did not advance the order revision has nothing new to announce
        if (type in severePayment && receipt.orderRevision <= request.baseOrderRevision) return
        val detailId = receipt.detailId
        // The database comes from source.layoutNode by a cast, which throws ClassCastException if
        // that node is not a CoreRoomDatabase.
        val database = source.layoutNode as CoreRoomDatabase
        @Suppress("UNCHECKED_CAST")
        val head = source.head as () -> Any?
        head.invoke()
        head.invoke()
        val commandId = envelope.commandId
        val orderId = request.orderId
        val urgeItemId = request.urgeItemId
        // Urge, remark and move changes take the order-change path, which receives urgeItemId but
        // not detailId.
        if (type in setOf(OrderMutationType.URGE_DISH, OrderMutationType.UPDATE_REMARK, OrderMutationType.MOVE_ORDER)) {
            // The tracking label carries the shop token and the database's identity hash, so runs
            // against different database instances get distinct labels.
            CoreAppUpdateBusinessWork.track("shop-transaction token=$shopToken database=${System.identityHashCode(database)}") {
                database.runInTransaction(Runnable {
                    KdsOrderNoticeProducer.publishOrderChangeNotice(database, shopToken, commandId, orderId, type, urgeItemId, kitchenBaseline, kitchenCaptureFailed)
                })
            }
        } else {
            val createsKitchenWork = type in setOf(
                OrderMutationType.CREATE_ORDER,
                OrderMutationType.CREATE_QUICK_ORDER,
                OrderMutationType.ADD_DISH,
                OrderMutationType.RETRIEVE_HELD_ORDER,
                OrderMutationType.COMPLETE_SETTLEMENT,
                OrderMutationType.PAYMENT_COMMIT,
            )
            // The two sets share no type, so exactly one flag is true inside the branch below. For
            // example, ADD_DISH gives createsKitchenWork=true and cancelsKitchenWork=false, and
            // CANCEL_ORDER only reaches here when its revision advanced.
            val cancelsKitchenWork = type in setOf(OrderMutationType.CANCEL_DISH, OrderMutationType.CANCEL_ORDER, OrderMutationType.REFUND_ORDER)
            // A type that is in neither set and not on the order-change path publishes no notice.
            if (createsKitchenWork || cancelsKitchenWork) {
                CoreAppUpdateBusinessWork.track("shop-transaction token=$shopToken database=${System.identityHashCode(database)}") {
                    database.runInTransaction(Runnable {
                        KdsOrderNoticeProducer.publishKitchenTicketNotice(database, shopToken, commandId, orderId, type, detailId, createsKitchenWork, cancelsKitchenWork, kitchenBaseline, kitchenCaptureFailed)
                    })
                }
            }
        }
    }

}
