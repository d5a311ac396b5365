/*
 * Decides whether a paid self-service order's first creation batch should go out for manual
 * approval, and publishes it if so. It first checks that the source is current and authoritative.
 * On the IO dispatcher it then loads the order, its one matching batch, that batch's continuation
 * ledger and the payments, and builds a prepared request only when the payment, the batch and the
 * ledger all agree. The source is checked again before publishInternal runs, and the call returns
 * true only when publishing yields a non-blank message ID.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.util.CoreTimeManager
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.math.BigDecimal

suspend fun DeferredSelfApprovalDispatchCoordinator.enqueueIfPaid(
    orderId: Long,
    source: CommittedOrderPublicationSource,
    notifyNewApproval: Boolean
): Boolean {
    // A zero or negative order ID throws instead of returning false.
    if (orderId <= 0L) {
        throw IllegalArgumentException("自助人工接单派发缺少有效订单 ID")
    }
    source.requireCurrent()
    // A current source that is not authoritative returns false without reading the database.
    if (!source.isAuthoritative) {
        return false
    }
    val shopId = source.token.shopId
    val request = withContext(Dispatchers.IO) {
        val order = source.database.orderInfoDao().getByIdForShop(orderId, shopId) ?: return@withContext null
        // Exactly one batch may match lot 1, action CREATE and a self source; zero matches or
        // several matches make singleOrNull give null, and the call returns false.
        val detail = source.database.orderInfoDetailDao().getByOrderId(orderId, shopId).filter {
            it.lotNum == 1 && it.action == "CREATE" &&
                ShopScanConfigSource.fromValue(it.source) == ShopScanConfigSource.SELF
        }.singleOrNull() ?: return@withContext null
        val detailCommandId = requireNotNull(detail.id)
        val ledger = source.database.orderApprovalContinuationDao().getByDetailId(
            detailCommandId,
            shopId
        )
        val payments = source.database.orderPaymentDao().getByOrderId(orderId, shopId)
        // The amount due falls back from payAmount to settleAmount, then totalAmount, then zero.
        // For example, a null payAmount with a settleAmount of 30 gives 30.
        val dueAmount = order.payAmount ?: order.settleAmount ?: order.totalAmount ?: BigDecimal.ZERO
        val aggregate = OrderPaymentSummaryPolicy.summarize(
            payments,
            dueAmount,
            OrderPaymentSummaryPolicy.DEFAULT_EPSILON
        )
        // The aggregate status alone is not enough: at least one paid row must also have an amount
        // above zero.
        val hasPositivePaidPayment = payments.any {
            PayStatus.fromValue(it.payStatus) == PayStatus.PAID && (it.totalAmount?.signum() ?: 0) > 0
        }
        val deptId = order.deptId
        val orderRowId = order.id ?: return@withContext null
        if (ledger == null) {
            return@withContext null
        }
        val lifecycleStatus = OrderLifecycleStatus.requireFromStorageValue(order.orderStatus)
        val paidSelfOrder =
            ShopScanConfigSource.fromValue(order.orderSource) == ShopScanConfigSource.SELF &&
                lifecycleStatus in setOf(OrderLifecycleStatus.PAY, OrderLifecycleStatus.SETTLE) &&
                aggregate.status == OrderAggregatePaymentStatus.PAID &&
                hasPositivePaidPayment
        val compatibleOrder = detail.orderId == orderRowId &&
            detail.deptId == deptId &&
            ShopScanConfigSource.fromValue(detail.source) == ShopScanConfigSource.SELF &&
            detail.lotNum == 1 &&
            detail.action == "CREATE" &&
            OrderApprovalStatus.fromValue(detail.approveStatus) == OrderApprovalStatus.INIT
        // The ledger must point back to this batch, order and dept, and must be a committed
        // createQuickOrder entry.
        val compatibleLedger = source.isAuthoritative &&
            ledger.detailId == detailCommandId &&
            deptId != null &&
            ledger.shopId == deptId &&
            ledger.orderId == orderRowId &&
            ledger.actionType == "createQuickOrder" &&
            ledger.state == "COMMITTED"
        if (!paidSelfOrder || !compatibleOrder || !compatibleLedger) {
            return@withContext null
        }
        val paidTimes = payments.asSequence()
            .filter { PayStatus.fromValue(it.payStatus) == PayStatus.PAID }
            .map { CoreTimeManager.parseStorageDateTimeMillis(it.payTime) }
            .toList()
        // 任一已支付记录缺少时间时回退到当前时间
        val paidAt = if (paidTimes.any { it == null }) null else paidTimes.filterNotNull().maxOrNull()
        // When every paid time parses, the latest one wins: payments at 10:00 and 10:05 give
        // 10:05.
        val approvalCreatedAtMillis = paidAt ?: System.currentTimeMillis()
        val items = source.database.orderGoodsItemDao().getByOrderId(orderId, shopId)
            .filter { it.detailId == detailCommandId }
        val packages = source.database.orderPackageItemDao().getByOrderId(orderId, shopId)
            .filter { it.detailId == detailCommandId }
        // A batch with neither goods items nor package items throws rather than publishing an
        // empty approval.
        require(items.isNotEmpty() || packages.isNotEmpty()) { "自助人工接单正式批次缺少菜品 detailId=$detailCommandId" }
        PreparedDeferredSelfApprovalRequest(
            detail = detail,
            goodsItemsJson = JSON.toJSONString(items),
            packageItemsJson = JSON.toJSONString(packages),
            presentation = OrderAuditPresentationSnapshot(
                orderType = order.orderType,
                tableName = null,
                takeNo = order.takeNo
            ),
            approvalCreatedAtMillis = approvalCreatedAtMillis
        )
    } ?: return false
    // Checked again after the database reads, so publishing happens only while the source is still
    // current.
    source.requireCurrent()

    val published = withContext(Dispatchers.IO) {
        publishInternal(
            source = source,
            batch = request.detail,
            goodsItemsJson = request.goodsItemsJson,
            packageItemsJson = request.packageItemsJson,
            approvalCreatedAtMillis = request.approvalCreatedAtMillis,
            presentation = request.presentation,
            notifyNewApproval = notifyNewApproval
        )
    }
    // A null result and a blank message ID both count as not enqueued.
    return !published?.messageId.isNullOrBlank()
}
