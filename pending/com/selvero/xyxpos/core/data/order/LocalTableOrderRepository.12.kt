package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.payment.PaymentChannelCode
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.CoreTimeManager
import java.math.BigDecimal
import kotlin.jvm.internal.Ref

class LocalTableOrderRepository(
    private val smartLaborRemoval: CustKdsSmartLaborRemoval = {
        AiAssistantBridge.execute(
            capability = AiAssistantCapabilityId.SMART_LABOR_REMOVAL,
            contextPoints = it
        )
    },
    private val databaseProvider: () -> CoreRoomDatabase = { CoreDatabaseManager.getDatabase() }
) {
    /**
     * 拆单前校验：相关订单须为 INIT 或 PAY 状态，且没有有效收款记录和待审核菜品。
     */
    fun requireSplitOrderGroupEligible(currentOrder: OrderInfoEntity, shopId: Long) {
        val currentIsClosed = currentOrder.isClosedWithoutSettlement()
        // A closed current order is checked alone. Otherwise every open order on the same desk
        // record is checked, and if none is left the current order is used so the list is never
        // empty.
        val relatedOrders = if (currentIsClosed) {
            listOf(currentOrder)
        } else {
            currentOrder.deskRecordId
                ?.let { orderInfoDao.getByDeskRecordId(it, shopId) }
                .orEmpty()
                .filterNot { it.isClosedWithoutSettlement() }
                .ifEmpty { listOf(currentOrder) }
        }
        // Orders without an id are left out of both lookups, so they count as having no payments
        // and no pending dishes.
        val relatedOrderIds = relatedOrders.mapNotNull { it.id }
        val paymentsByOrder = orderPaymentDao
            .getByOrderIds(ShopDataScope.requireCurrentShopId(), relatedOrderIds)
            .groupBy { it.orderId }
        val pendingApprovalOrderIds = orderInfoDetailDao
            .getByOrderIds(ShopDataScope.requireCurrentShopId(), relatedOrderIds)
            .filter {
                // A detail still in INIT approval counts as a pending dish and blocks the split.
                it.approveStatus == "INIT"
            }
            .mapNotNull { it.orderId }
            .toSet()
        val eligibilityFacts = relatedOrders.map { order ->
            val payments = order.id?.let { paymentsByOrder[it] }.orEmpty()
            SplitOrderRelatedOrderState(
                lifecycleStatus = OrderLifecycleStatus.requireFromStorageValue(order.orderStatus),
                hasActivePayment = OrderPaymentSummaryPolicy.activePaidPayments(payments).isNotEmpty(),
                hasPendingApproval = order.id in pendingApprovalOrderIds
            )
        }
        // Every related order must be INIT or PAY. One order in any other state blocks the whole
        // group.
        require(eligibilityFacts.all {
            it.lifecycleStatus in setOf(OrderLifecycleStatus.INIT, OrderLifecycleStatus.PAY)
        }) { "已支付、支付中或已完成订单不可拆单" }
        require(eligibilityFacts.none { it.hasActivePayment }) { "已有收款记录的订单不可拆单" }
        require(eligibilityFacts.none { it.hasPendingApproval }) { "订单有待审核菜品，暂不可拆单" }
    }

    /** 撤回订单上的一笔已完成支付；支付记录已冲正时只处理订单，未成功或不属于该订单的记录不予撤回。 */
    fun revokeCompletedPayment(
        orderId: Long,
        paymentId: Long,
        reason: String?,
        context: OrderMutationCommitContext,
        hasSecondaryManagerAuthorization: Boolean
    ): Boolean {
        val shopDataScopeToken = ShopDataScope.captureToken()
        requireFormalMutationAuthority(shopDataScopeToken, context)
        require(
            context.type == OrderMutationType.REVOKE_PAYMENT &&
                context.orderId == orderId
        )
        val normalizedReason = KdsStateStore.normalizeReason(reason)
        val order = loadScopedOrderEntity(orderId) ?: return false
        // A null stored revision counts as 0. A revision or desk-record mismatch throws, while a
        // missing order returns false.
        require(context.baseOrderRevision == (order.revision ?: 0).toInt())
        require(context.expectedDeskRecordId == order.deskRecordId)
        val lifecycleStatus = OrderLifecycleStatus.requireFromStorageValue(order.orderStatus)
        if (lifecycleStatus in OrderLifecycleStatus.terminalStatuses) {
            return false
        }
        val payment = orderPaymentDao.getById(paymentId, ShopDataScope.requireCurrentShopId()) ?: return false
        val paymentOrderId = payment.orderId
        val paymentStatus = payment.payStatus
        if (paymentOrderId != order.id) return false
        // This runs before the status checks, so it can throw even for a record that is already
        // reversed.
        payment.requireOriginalMemberRefund(hasSecondaryManagerAuthorization)
        val status = PayStatus.fromValue(paymentStatus)
        // An already reversed record only needs the order-side revocation. No refund amounts are
        // written and the call still returns true.
        if (status != null && status.isReversed()) {
            runPrepared(database, shopDataScopeToken) {
                applyOrderRevocation(shopDataScopeToken, order, context, orderId)
            }
            return true
        }
        if (!payment.isPaidRecord) {
            CoreLogger.w("mDeskClear", "撤回支付拒绝：原记录未成功 orderId=$orderId paymentId=$paymentId status=$paymentStatus")
            return false
        }
        val paymentType = PaymentChannelCode.fromValue(payment.payType)
        // Cash and member-pay records can be revoked directly. Any other channel needs secondary
        // manager authorization, otherwise an IllegalStateException carries the confirmation code.
        check(
            paymentType in setOf(PaymentChannelCode.CASH, PaymentChannelCode.MEMBER_PAY) ||
                hasSecondaryManagerAuthorization
        ) {
            "MANUAL_REFUND_CONFIRMATION_REQUIRED"
        }
        // Records that cannot be reversed offline go upstream, and the transaction is told it
        // needs offline jobs.
        val shouldAttemptUpstream = !payment.allowsOfflineReversal()
        val operatorId = context.processOperatorId
            ?: throw IllegalArgumentException("退款缺少实际员工身份")
        val operatorName = context.processOperatorName?.trim()?.ifBlank { null }
        val reversedAt = CoreTimeManager.currentUtcDateTime()
        // These holders collect results from inside the transaction block. They start at zero, so
        // the log shows zero if the block never sets them.
        val remainingRef = Ref.ObjectRef<BigDecimal>().apply { element = BigDecimal.ZERO }
        val refundedRef = Ref.ObjectRef<BigDecimal>().apply { element = BigDecimal.ZERO }
        val remoteDispatchRequired = Ref.BooleanRef()
        runPrepared(database, shopDataScopeToken, requiresOfflineJobs = shouldAttemptUpstream) {
            applyPaymentRevocation(
                shopDataScopeToken = shopDataScopeToken,
                context = context,
                order = order,
                hasSecondaryManagerAuthorization = hasSecondaryManagerAuthorization,
                paymentId = paymentId,
                remainingRef = remainingRef,
                refundedRef = refundedRef,
                operatorId = operatorId,
                operatorName = operatorName,
                reversedAt = reversedAt,
                normalizedReason = normalizedReason,
                orderId = orderId,
                remoteDispatchRequired = remoteDispatchRequired
            )
        }
        // Without a remote dispatch the notification and the refund log are skipped.
        if (!remoteDispatchRequired.element) return true
        // The revocation is already committed at this point. A failed notification is only logged
        // and the call still returns true.
        val syncResult = runCatching {
            OrderSyncBridge.notifyOrderChanged(
                db = database,
                expectedShopToken = shopDataScopeToken,
                orderId = orderId
            )
        }
        syncResult.exceptionOrNull()?.let { throwable ->
            CoreLogger.e(
                "mDeskClear",
                "支付撤回已提交但订单通知失败 orderId=$orderId paymentId=$paymentId shopId=${order.deptId}",
                throwable
            )
        }
        CoreLogger.i(
            "orderSync",
            "退单退款写入 orderId=$orderId paymentId=$paymentId refundAmount=${refundedRef.element} remainingAmount=${remainingRef.element}"
        )
        return true
    }

    fun saveOrder(
        orderId: Long,
        items: List<OrderItem>,
        packageItems: List<OrderItem> = emptyList(),
        expectedDeptId: Long? = null,
        orderSource: String,
        orderType: String,
        expectedStatus: String? = null,
        expectedRevision: Long? = null,
        thirdOrderNo: String? = null,
        keepCartWhitelist: Boolean = false,
        settlementSummary: OrderSettlementSummary? = null,
        preserveCashierLabel: Boolean = false,
        expectedShopToken: ShopDataScopeToken,
        orderAmountSnapshot: Long? = null,
        traceId: String? = null,
        writeContext: OrderMutationCommitContext
    ): OrderInfoEntity? {
        // Write authority is checked before the lock is taken. expectedDeptId must be non-null
        // here, because it is passed to the lock with !!.
        val writeAuthority = requireFormalMutationAuthority(expectedShopToken, writeContext)
        return withOrderWriteLock(
            expectedShopToken.shopId,
            expectedDeptId!!
        ) { saveOrderLocked(orderId, items, packageItems, orderSource, orderType, expectedStatus, expectedRevision, thirdOrderNo, keepCartWhitelist, expectedDeptId, settlementSummary, preserveCashierLabel, expectedShopToken, orderAmountSnapshot, traceId, writeContext, writeAuthority) }
    }

    fun saveQuickOrder(
        items: List<OrderItem>,
        packageItems: List<OrderItem> = emptyList(),
        existingOrderId: Long? = null,
        orderSource: String,
        orderType: String,
        deskId: Long? = null,
        deskRecordId: Long? = null,
        deskName: String? = null,
        thirdOrderNo: String? = null,
        orderPickupNumber: Int = 0,
        settlementSummary: OrderSettlementSummary? = null,
        memberId: Long? = null,
        expectedShopToken: ShopDataScopeToken,
        orderAmountSnapshot: Long? = null,
        traceId: String? = null,
        selfOrderApproval: DeferredSelfOrderApproval? = null,
        preserveCashierLabel: Boolean = false,
        writeContext: OrderMutationCommitContext,
        hasSecondaryManagerAuthorization: Boolean
    ): OrderInfoEntity? {
        // Authority is checked before locking. existingOrderId must be non-null, because it is
        // passed to the lock with !!.
        val writeAuthority = requireFormalMutationAuthority(expectedShopToken, writeContext)
        return withOrderWriteLock(
            expectedShopToken.shopId,
            existingOrderId!!
        ) { saveQuickOrderLocked(items, packageItems, existingOrderId, orderSource, orderType, deskId, deskRecordId, deskName, thirdOrderNo, orderPickupNumber, settlementSummary, memberId, expectedShopToken, orderAmountSnapshot, traceId, selfOrderApproval, preserveCashierLabel, writeContext, hasSecondaryManagerAuthorization, writeAuthority) }
    }

}

/**
 * The suspend call returns its outcome as a Result holding a string, and takes the points as a
 * JSON string.
 */
fun interface CustKdsSmartLaborRemoval {
    suspend operator fun invoke(pointsJson: String): Result<String>
}
