/*
 * Builds or reuses the refund audit snapshot of one order in the token's shop, and stores it in
 * the key-value table. It first loads the order, any stored snapshot and the order's payments, and
 * checks them. The active payments then become audit lines sorted by id, each with its refundable
 * amount. A stored unfinished attempt is returned when its payments still match; a new attempt is
 * written only when the result is not the loaded snapshot.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.order.confirmedChange
import com.selvero.xyxpos.core.data.order.decode
import com.selvero.xyxpos.core.data.order.encode
import com.selvero.xyxpos.core.util.XLog
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.math.BigDecimal
import java.util.UUID
import java.util.concurrent.Callable

class OrderRefundAuditSnapshotCallable(
    private val orderId: Long,
    private val token: ShopDataScopeToken,
) : Callable<OrderRefundAuditSnapshot?> {
    override fun call(): OrderRefundAuditSnapshot? {
        val shopId = token.shopId
        // Throws when the order is absent for this shop, so no snapshot is built for an order
        // outside the token's scope.
        val order = requireNotNull(CoreDatabaseManager.database.orderInfoDao().getByIdForShop(orderId, shopId))
        val existing = XLog.load(shopId, orderId)
        // A returned order gets no new attempt, and the stored snapshot, possibly null, comes back
        // unchanged.
        if (OrderLifecycleStatus.requireFromStorageValue(order.orderStatus) == OrderLifecycleStatus.RETURN) {
            return existing
        }
        val allPayments = CoreDatabaseManager.database.orderPaymentDao().getByOrderId(orderId, shopId)
        XLog.requirePaymentScope(orderId, token.shopId, allPayments)
        if (existing != null) {
            XLog.requireOriginalPaymentsPresent(existing, allPayments)
        }
        val auditShopId = token.shopId
        val activePayments = XLog.activePayments(allPayments)
        val confirmedChange = confirmedChange(allPayments)
        val attemptId = UUID.randomUUID().toString()
        val createdAt = System.currentTimeMillis()
        // Holds the ids of all payments, active or not, which become the sorted id list of a new
        // snapshot.
        val paymentIds = allPayments.mapNotNull { it.id }
        require(auditShopId > 0L && orderId > 0L && attemptId.isNotBlank())
        require(activePayments.all { it.id > 0L && it.amount.signum() >= 0 })
        // Duplicate active payment ids are rejected before the payments are keyed by id below.
        require(activePayments.map { it.id }.distinct().size == activePayments.size)
        val refundableAmounts = Impl23.refundableAmounts(activePayments, confirmedChange)
        val auditPayments = activePayments
            .sortedBy { it.id }
            .map {
                // Every active payment must have a refundable amount, or requireNotNull throws.
                OrderRefundAuditPayment(it.id, it.amount, requireNotNull(refundableAmounts[it.id]), it.isCash)
            }

        val snapshot = run {
            if (existing != null && existing.completedProcessId == null) {
                require(existing.shopId == auditShopId && existing.orderId == orderId)
                val existingById = existing.payments.associateBy { it.paymentId }
                val currentIds = auditPayments.map { it.paymentId }.toSet()
                // Example: stored ids {1, 2} and current {1} reuse the attempt after the amount
                // check, current {3} starts a new attempt, and current {1, 3} fails the next
                // check.
                if ((currentIds - existingById.keys).isEmpty()) {
                    // An unfinished attempt is reused only while its amounts are unchanged.
                    check(
                        auditPayments.all { payment ->
                            val previous = requireNotNull(existingById[payment.paymentId])
                            // compareTo ignores scale, so 5.0 and 5.00 count as equal amounts.
                            previous.isCash == payment.isCash &&
                                previous.paidAmount.compareTo(payment.paidAmount) == 0 &&
                                previous.refundAmount.compareTo(payment.refundAmount) == 0
                        },
                    ) { "整单退款期间支付金额或找零发生变化，需核对原退款范围" }
                    return@run existing
                }
                check((currentIds intersect existingById.keys).isEmpty()) {
                    "整单退款未完成时出现新的收款，需核对退款周期"
                }
            }
            val sortedPaymentIds = paymentIds.distinct().sorted()
            val refundTotal = auditPayments.fold(BigDecimal.ZERO) { total, payment ->
                total.add(payment.refundAmount)
            }
            // The snapshot is encoded and decoded, so the returned value has the form that
            // decoding the stored payload yields.
            decode(
                encode(
                    OrderRefundAuditSnapshot(
                        auditShopId,
                        orderId,
                        attemptId,
                        auditPayments,
                        sortedPaymentIds,
                        refundTotal,
                        createdAt,
                        null,
                    ),
                ),
            )
        }

        // A reused snapshot is the same object as existing, so nothing is written for it.
        if (snapshot != existing) {
            val payload = encode(snapshot)
            val activeKey = XLog.activeKey(snapshot.shopId, snapshot.orderId)
            // The active key and an attempt-specific key get the same payload in one call.
            CoreDatabaseManager.database.coreKeyValueDao().insertOrReplaceAll(
                listOf(
                    CoreKeyValueEntity(activeKey, payload),
                    CoreKeyValueEntity("$activeKey:${snapshot.attemptId}", payload),
                ),
            )
        }
        return snapshot
    }
}
