/*
 * Checks a rejected online order for a paid member payment that has no matching refund payment,
 * and re-reads backend order facts while that gap remains. needsRecovery reads the order, its
 * payments and its detail rows for one shop. recover runs it before and after each refresh, calls
 * source.requireCurrent between steps, and gives up with an error after three attempts.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay

/** Recovers the server-side refund fact emitted after an H5 order is rejected. */
internal object H5RejectedOrderRefundRecovery {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("H5RejectedRefundRecovery"))
    private val tasks = Logger(scope)

    /** True while a rejected scan item without serial still has a paid member payment that has no refund. */
    internal fun needsRecovery(
        database: CoreRoomDatabase,
        orderId: Long,
        shopId: Long,
    ): Boolean {
        // An order that is missing for this shop has nothing to recover.
        val order = database.orderInfoDao().getByIdForShop(orderId, shopId) ?: return false
        // OFFLINE orders, and any status other than REFUSE, never need recovery.
        if (order.orderMode == "OFFLINE" || order.orderStatus != "REFUSE") return false
        val payments = database.orderPaymentDao().getByOrderId(orderId, shopId)
        // Ids of payments already targeted by a REFUND payment; a paid payment whose id is in this
        // set counts as refunded.
        val refundTargets = payments
            .filter { PayStatus.fromValue(it.payStatus) == PayStatus.REFUND }
            .mapNotNull { it.targetId }
            .toSet()
        // Both halves must hold: a rejected SCAN detail row with lotNum 1 and a blank serial, and
        // a PAID MEMBER_PAY payment that is not a refund target. For example, paid payment 7 plus
        // a refund payment targeting 7 gives false.
        return database.orderInfoDetailDao().getByOrderId(orderId, shopId).any { item ->
            item.lotNum == 1 &&
                item.approveStatus == "REFUSE" &&
                ShopScanConfigSource.fromValue(item.source) == ShopScanConfigSource.SCAN &&
                item.sourceSn.isNullOrBlank()
        } && payments.any {
            it.payType == "MEMBER_PAY" &&
                PayStatus.fromValue(it.payStatus) == PayStatus.PAID &&
                it.id !in refundTargets
        }
    }

    internal suspend fun recover(
        database: CoreRoomDatabase,
        orderId: Long,
        source: BackendOrderRecoverySource,
    ) {
        val identity = source.identity
        val shopId = identity.token.shopId
        // The loop returns as soon as a check finds no gap, before or after a refresh; otherwise
        // it falls through to the error after the third attempt.
        repeat(3) { index ->
            val attempt = index + 1
            source.requireCurrent()
            if (!needsRecovery(database, orderId, shopId)) return
            try {
                val result = OrderApproveQueueManager.refreshBackendOrderFacts(
                    database,
                    orderId,
                    source,
                    true,
                    false,
                )
                source.requireCurrent()
                CoreLogger.i(
                    "H5RejectedRefundRecovery",
                    "拒单后退款回读 orderId=$orderId attempt=$attempt source=$identity result=$result",
                )
                if (!needsRecovery(database, orderId, shopId)) return
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine stops, instead of being logged and
                // retried like a failed attempt.
                throw error
            } catch (error: Exception) {
                // A failed refresh is logged and the loop moves on to the next attempt.
                CoreLogger.e(
                    "H5RejectedRefundRecovery",
                    "拒单后退款回读本次失败 orderId=$orderId attempt=$attempt source=$identity",
                    error,
                )
                source.requireCurrent()
            }
            // The pause is 500 ms after attempt 1 and 1000 ms after attempt 2, with none after the
            // last.
            if (attempt < 3) delay(attempt * 500L)
        }
        // Reached only when all three attempts left the gap in place; error throws
        // IllegalStateException.
        error("拒单后会员退款事实尚未补齐 orderId=$orderId source=$identity")
    }
}
