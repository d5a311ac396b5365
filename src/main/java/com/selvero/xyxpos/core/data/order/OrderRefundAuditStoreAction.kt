package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.ordersystem.device.DeviceAssignmentPostRouteCoordinator
import java.math.BigDecimal
import java.util.concurrent.CancellationException

/**
 * Shared action over an id and a shop scope token, chosen by [kind]:
 * 0 loads or creates the refund audit snapshot of an order in a transaction,
 * 1 drops the cached discount and payment lines of an order,
 * 2 tells whether an accepted order can be settled automatically,
 * 3 resolves the order id of an approval continuation by detail id,
 * else checks that the device assignment generation is still current.
 */
class OrderRefundAuditStoreAction(
    @JvmField val orderId: Long,
    @JvmField val token: ShopDataScopeToken,
    @JvmField val kind: Int,
) : () -> Any? {

    /**
     * Same fields as the primary constructor, with the token and id taken in the other order.
     */
    constructor(token: ShopDataScopeToken, orderId: Long, kind: Int) : this(orderId, token, kind)

    override fun invoke(): Any? {
        return when (kind) {
            0 -> CoreDatabaseManager.database.runInTransaction(
                OrderRefundAuditSnapshotCallable(orderId, token)
            ) as OrderRefundAuditSnapshot?
            1 -> {
                // The discount and payment caches are dropped only when they belong to the token's
                // shop; another shop's cache is left as is.
                if (OrderUtil.cachedShopId == token.shopId) {
                    OrderUtil.orderDiscountMap = OrderUtil.orderDiscountMap - orderId
                    OrderUtil.completedPaymentLineMap = OrderUtil.completedPaymentLineMap - orderId
                }
                Unit
            }
            2 -> {
                val database = CoreDatabaseManager.database
                val shopId = token.shopId
                // A missing order throws IllegalStateException rather than returning false.
                val order = checkNotNull(database.orderInfoDao().getByIdForShop(orderId, shopId)) {
                    "接单后订单不存在 orderId=$orderId"
                }
                // The first non-null of pay, settle and total amount is used, and zero when all
                // three are null.
                val payAmount = order.payAmount ?: order.settleAmount ?: order.totalAmount ?: BigDecimal.ZERO
                var canSettle = false
                // Only self-source orders outside a final status are checked; all others yield
                // false.
                if (order.orderSource == "SELF" &&
                    order.orderStatus !in setOf("SETTLE", "CANCEL", "REFUSE", "RETURN", "VOID")
                ) {
                    val autoSettle = database.orderFlowConfigDao().getById(orderId, shopId)?.autoSettle
                    val receptionPay = order.receptionPay
                    // A zero amount counts as fully paid without reading any payments.
                    val fullyPaid = if (payAmount.signum() != 0) {
                        OrderPaymentSummaryPolicy.summarize(
                            database.orderPaymentDao().getByOrderId(orderId, shopId),
                            payAmount,
                            OrderPaymentSummaryPolicy.DEFAULT_EPSILON,
                        ).status == OrderAggregatePaymentStatus.PAID
                    } else {
                        true
                    }
                    val approveStatuses = database.orderInfoDetailDao()
                        .getByOrderId(orderId, shopId)
                        .map { it.approveStatus }
                    if (CursorUtil.canAutomaticallySettle(autoSettle, receptionPay, fullyPaid, approveStatuses)) {
                        canSettle = true
                    }
                }
                canSettle
            }
            // Here the id is an order detail id.
            3 -> CoreDatabaseManager.database.orderApprovalContinuationDao()
                .getByDetailId(orderId, token.shopId)
                ?.orderId
            // Here the id is the expected device assignment generation.
            else -> {
                // The scope check runs first, so a changed shop scope fails before the generation
                // is compared.
                ShopDataScope.requireUnchanged(token)
                // A different current generation means this task was replaced, so it ends with
                // CancellationException.
                if (DeviceAssignmentPostRouteCoordinator.generation.get() != orderId) {
                    throw CancellationException("设备分配任务已被替换")
                }
                Unit
            }
        }
    }
}
