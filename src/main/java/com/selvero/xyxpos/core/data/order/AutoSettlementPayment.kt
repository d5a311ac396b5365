package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.core.util.completeOrderSettlement
import java.math.BigDecimal

/**
 * Settles an approved H5 order by itself when its flow allows it (CursorUtil.canAutomaticallySettle:
 * auto settlement on, not paid at the reception, fully paid, every batch approved), through the
 * same local settlement the self-service orders use.
 */
internal object AutoSettlementPayment {
    /** True when the order is settled now or already was; false when it may not settle by itself. */
    suspend fun completeIfEligible(
        database: CoreRoomDatabase,
        orderId: Long,
        token: ShopDataScopeToken,
        source: BackendOrderRecoverySource,
    ): Boolean {
        source.requireCurrent()
        val shopId = token.shopId
        val order = database.orderInfoDao().getByIdForShop(orderId, shopId) ?: return false
        val status = OrderLifecycleStatus.requireFromStorageValue(order.orderStatus)
        if (status in OrderLifecycleStatus.terminalStatuses) {
            return status == OrderLifecycleStatus.SETTLE
        }
        if (ShopScanConfigSource.fromValue(order.orderSource) != ShopScanConfigSource.SCAN) return false
        val autoSettle = database.orderFlowConfigDao().getById(orderId, shopId)?.autoSettle
        // The first of pay, settle and total amount is due; nothing due counts as fully paid.
        val payAmount = order.payAmount ?: order.settleAmount ?: order.totalAmount ?: BigDecimal.ZERO
        val fullyPaid = payAmount.signum() == 0 ||
            OrderPaymentSummaryPolicy.summarize(
                database.orderPaymentDao().getByOrderId(orderId, shopId),
                payAmount,
                OrderPaymentSummaryPolicy.DEFAULT_EPSILON,
            ).status == OrderAggregatePaymentStatus.PAID
        val approveStatuses = database.orderInfoDetailDao().getByOrderId(orderId, shopId).map { it.approveStatus }
        if (!CursorUtil.canAutomaticallySettle(autoSettle, order.receptionPay, fullyPaid, approveStatuses)) {
            return false
        }
        source.requireCurrent()
        val settled = OrderUtil.completeOrderSettlement(database, orderId, PaymentRequestSource.SELF, token)
        source.requireCurrent()
        return settled
    }
}
