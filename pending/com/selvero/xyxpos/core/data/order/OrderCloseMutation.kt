/*
 * Builds the local row changes and the upload plan that close one order, as either a cancel or a
 * return. Calling the object with the shop token and a row builder reloads the stored order state
 * and checks that the items, payments and prepared order still match what was captured. It then
 * refuses pending approvals, marks paid payments as refunded, may recompute pricing, frees the
 * desk record, may release inventory, appends a process record and stamps the operator. All of
 * these changes are made by replacing state.next with edited copies, and the resulting rows, sync
 * plan and receipt are returned together as one PreparedLocalMutation. Order matters: later steps
 * read the state.next fields that earlier steps have already rewritten.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.shop.isSelfService
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.desk.DeskLifecycleStatus
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.payment.PaymentChannelCode
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.ordersystem.advertisement.R
import java.math.BigDecimal.ZERO
import kotlin.Pair

/**
 * Holds every input captured when the close was requested and acts as a function from token and
 * rows to a prepared mutation. invoke checks these inputs against freshly loaded data before it
 * writes anything.
 */
class OrderCloseMutation(
    private val token: ShopDataScopeToken,
    private val cancelling: Boolean,
    private val repository: LocalTableOrderRepository,
    private val orderId: Long,
    private val entity: OrderInfoEntity,
    private val items: List<OrderItemsInfoEntity>,
    private val packageItems: List<PakageItemsInfoEntity>,
    private val fallbackCloseTime: String,
    private val status: OrderLifecycleStatus,
    private val snapshot: OrderRefundAuditSnapshot?,
    private val deskStatus: DeskLifecycleStatus?,
    private val currentOrder: OrderInfoEntity?,
    private val context: OrderMutationCommitContext,
    private val releaseInventory: Boolean,
    private val authority: GoodsInventoryWriteAuthority,
    private val reasonOverride: String?,
    private val orderSourceFallback: String,
    private val type: OrderProcessType,
    private val request: OrderCloseRequest
) : (ShopDataScopeToken, PreparedMutationRows) -> PreparedLocalMutation<*> {
    override fun invoke(
        token: ShopDataScopeToken,
        rows: PreparedMutationRows
    ): PreparedLocalMutation<*> {
        // The token passed in must equal the one captured at construction, or an
        // IllegalArgumentException aborts the call before any row is marked.
        require(token == this.token)
        // Only a cancel asks the repository again whether the order may still be cancelled. A
        // false answer throws IllegalStateException and no rows are prepared.
        if (cancelling) {
        check(repository.canCancelOrder(orderId)) {
            "撤单前支付或关联订单状态已变化"
        }
        }
        // state.before is the stored baseline. state.next is the working copy that every later
        // step replaces with an edited copy.
        val state = KdsStateStore.load(
            repository.database,
            entity,
            token
        )
        // List equality compares each element in order, so a reordered, added or changed item or
        // package item rejects the close.
        check(
            state.before.items == items && state.before.packageItems == packageItems
        ) {
            "关闭订单的菜品基线已变化"
        }
        // Collects pairs of desk rows (stored desk, updated desk), which are handed to
        // KdsStateStore.prepare.
        val freshDeskPairs = mutableListOf<Pair<DeskInfoEntity, DeskInfoEntity>>()
        repository.requirePreparedOrderUnchanged(entity)
        val payments = state.before.payments
        // Every loaded payment must belong to this order and shop. An empty payment list passes,
        // because all is true on an empty list.
        require(
            payments.all {
                it.orderId == orderId && it.deptId == this.token.shopId
            }
        )
        val shopId = token.shopId
        ShopDataScope.requireUnchanged(token)
        // Detail ids that already have an audit request snapshot for this order in this shop.
        val auditDetailIds =
            state.database.orderAuditRequestSnapshotDao()
                .getByOrderId(requireNotNull(state.next.order.id), shopId)
                .map { it.detailId }
        // Details still waiting for approval; details without an id are skipped.
        val pendingDetailIds =
            state.next.details
                .filter { it.approveStatus == "INIT" }
                .mapNotNull { it.id }
        // Pending approvals are refused, so their audit snapshots and continuations are retired.
        (auditDetailIds + pendingDetailIds).distinct().forEach {
            // distinct gives one delete per detail id. For example, audit ids [5, 7] and pending
            // ids [7, 9] delete snapshots 5, 7 and 9.
            rows.markDeleted(
                "order_audit_request_snapshot",
                mapOf("detail_id" to it, "shop_id" to shopId)
            )
        }
        // Continuations are deleted only for details that were pending, not for every audited
        // detail.
        pendingDetailIds.forEach {
            rows.markDeleted(
                "order_approval_continuation",
                mapOf("detail_id" to it, "shop_id" to shopId)
            )
        }
        // Pending details are refused and given the close time, so the pricing correction below
        // already sees them as refused.
        state.next =
            state.next.copy(
                details =
                    state.next.details.map {
                        if (it.approveStatus == "INIT") {
                            it.copy(
                                approveStatus = "REFUSE",
                                closeTime = fallbackCloseTime
                            )
                        } else {
                            it
                        }
                    }
            )
        // A pricing correction is computed only for a cancel that has no payment history lines. A
        // return, or any paid or refunded payment, leaves it null.
        val pricingCorrection =
            if (status == OrderLifecycleStatus.CANCEL) {
                // Both ids must be positive, or an IllegalArgumentException is thrown.
                require(orderId > 0L && token.shopId > 0L)
                val detailedPayments = payments
                val effectivePayments =
                    detailedPayments
                        .filter {
                            it.orderId == orderId && it.deptId == token.shopId
                        }
                        .flatMap { payment ->
                            val paid = payment.totalAmount ?: return@flatMap emptyList()
                            // PAID gives one positive line. REFUND, and CANCEL that has a pay
                            // time, give a positive line and a negative refund line. CANCEL
                            // without a pay time, and any other status, give no line.
                            when (payment.payStatus) {
                                "PAID" -> listOf(payment.historyLine(paid.abs(), refund = false, resultDuplicate = false))
                                "REFUND", "CANCEL" -> {
                                    if (payment.payStatus != "CANCEL" ||
                                        !payment.payTime.isNullOrBlank()
                                    ) {
                                        // If refundedAmount is null, the refund line is derived
                                        // from the payment. For example, total 100 and confirmed
                                        // change 30 give max(100, 0) − 30 = 70, which is negated
                                        // to −70.
                                        listOf(
                                            payment.historyLine(paid.abs(), refund = false, resultDuplicate = false),
                                            payment.historyLine(
                                                (
                                                    payment.refundedAmount
                                                        ?: (
                                                            (payment.totalAmount ?: ZERO).max(
                                                                ZERO
                                                            ) -
                                                                payment.confirmedChangeAmount
                                                            ).max(
                                                            ZERO
                                                        )
                                                ).negate(),
                                                refund = true,
                                                resultDuplicate = true
                                            )
                                        )
                                    } else {
                                        emptyList()
                                    }
                                }
                                else -> emptyList()
                            }
                        }.sortedBy(OrderPaymentHistoryMapper::stableIdentityKey)
                // With no payment lines, pricing is recomputed from the next items, package items
                // and refused details, using the settlement discount recorded on the order.
                if (effectivePayments.isEmpty()) {
                    OrderUtil.resolveExcludedItemPricingCorrection(
                        order = entity,
                        items = state.next.items,
                        packageItems = state.next.packageItems,
                        details = state.next.details,
                        dinerNumber = state.next.deskRecord?.dinerNumber,
                        originalDiscount =
                            BigDecimalUtils.recordedSettlementDiscount(entity),
                        additionalRecords = state.next.additionalRecords
                    )
                } else {
                    null
                }
            } else {
                null
            }
        // Any paid member payment with a positive confirmed change rejects the whole close.
        // Building the message needs CoreDatabaseManager.applicationContext; if it is missing, an
        // IllegalStateException is thrown instead.
        payments.forEach {
            if (PayStatus.fromValue(it.payStatus) == PayStatus.PAID &&
                PaymentChannelCode.fromValue(it.payType) == PaymentChannelCode.MEMBER_PAY &&
                it.confirmedChangeAmount > ZERO
            ) {
                val applicationContext =
                    checkNotNull(CoreDatabaseManager.applicationContext) {
                        "CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)"
                    }
                throw OrderMutationRejectedException(
                    "MEMBER_NET_REFUND_UNSUPPORTED",
                    applicationContext.getString(
                        R.string.core_member_net_refund_unsupported
                    ),
                    false
                )
            }
        }
        // Each paid record becomes REFUND with refundAmount = max(total, 0) − confirmed change,
        // floored at zero. For example, total 50 and change 0 give 50, while total 20 and change
        // 25 give 0.
        state.next =
            state.next.copy(
                payments = payments.map { payment ->
                    if (LocalTableOrderRepository.isPaidRecord(payment)) {
                        val paid = payment.totalAmount ?: ZERO
                        val refunded =
                            (paid.max(ZERO) -
                                payment.confirmedChangeAmount).max(ZERO)
                        payment.copy(
                            payStatus = "REFUND",
                            remark = reasonOverride ?: payment.remark,
                            refundTime = fallbackCloseTime,
                            refundAmount = refunded
                        )
                    } else {
                        payment
                    }
                }
            )
        // The base amount falls back from payAmount to settleAmount to totalAmount, and then to
        // zero. Only the summary's payTypes is used later.
        val paymentSummary =
            OrderPaymentSummaryPolicy.summarize(
                state.next.payments,
                entity.payAmount ?: entity.settleAmount ?: entity.totalAmount ?: ZERO,
                LocalTableOrderRepository.PAYMENT_AMOUNT_EPSILON
            )
        // A refund snapshot is kept only for a return, and only if it matches this shop and order
        // and the refunded payments pass requireCompletedPayments. On failure, a warning with the
        // message cut to 180 characters is logged and the close goes on without a snapshot.
        val refundSnapshot =
            if (status == OrderLifecycleStatus.RETURN && snapshot != null) {
                runCatching {
                    require(
                        snapshot.shopId == this.token.shopId &&
                            snapshot.orderId == orderId
                    )
                    requireCompletedPayments(snapshot, state.next.payments)
                    snapshot
                }.onFailure {
                    CoreLogger.w(
                        "mDeskClear",
                        "整单退款净额凭据不能确认 orderId=$orderId error=${(
                            it.message
                                ?: ""
                        ).take(180)}"
                    )
                }.getOrNull()
            } else {
                null
            }
        // The desk record is changed only when canUpdateRecord allows it for this shop. A missing
        // record, or a false answer, leaves desk data untouched.
        val currentDeskRecord =
            entity.deskRecordId?.let { repository.deskRecordDao.getById(it) }
        if (currentDeskRecord?.canUpdateRecord(
                repository.database,
                token.shopId
            ) == true
        ) {
            val deskRecord: DeskRecordEntity = currentDeskRecord
            // The desk row takes the remote value of the target lifecycle status. It falls back to
            // EMPTY when deskStatus is null or has no mapping.
            deskRecord.deskId?.let { repository.deskInfoDao.getById(it) }?.let { desk ->
                freshDeskPairs +=
                    desk to
                        desk.copy(
                            deskStatus =
                                deskStatus?.let {
                                    DeskStatusEnum.fromLifecycleStatus(it)?.remoteValue
                                } ?: DeskStatusEnum.EMPTY.remoteValue
                        )
            }
            // Only when the record points at this order is its orderId moved to currentOrder's id,
            // which is null when there is no current order. Otherwise the record keeps its
            // orderId.
            val deskOrder = deskRecord.orderId == orderId
            // dirtyRecord is true only for a non-null status other than EMPTY. The close time is
            // set only when there is no current order or the desk is TO_BE_CLEANED, and an
            // existing non-blank close time is kept.
            state.next =
                state.next
                    .copy(
                        deskRecord =
                            deskRecord.copy(
                                dirtyRecord =
                                    deskStatus != null &&
                                        deskStatus !=
                                        DeskLifecycleStatus.EMPTY,
                                orderStatus = currentOrder?.orderStatus ?: "SETTLE",
                                deskStatus = deskStatus?.storageValue ?: "EMPTY",
                                closeTime =
                                    if (currentOrder ==
                                        null ||
                                        deskStatus ==
                                        DeskLifecycleStatus
                                            .TO_BE_CLEANED
                                    ) {
                                        deskRecord.closeTime?.takeIf { it.isNotBlank() } ?: fallbackCloseTime
                                    } else {
                                        deskRecord.closeTime
                                    },
                                orderId =
                                    if (deskOrder) {
                                        currentOrder?.id
                                    } else {
                                        deskRecord.orderId
                                    },
                                updateTime = fallbackCloseTime,
                                updateBy = context.processOperatorName
                            )
                    )
        }
        // Inventory is released for the items captured at request time. ignoreCurrentOrderDetails
        // is set to true, so the order's current details do not hold stock back.
        val inventoryPlan =
            if (releaseInventory) {
                repository.prepareRemovedItemsInventory(
                    itemEntities = items,
                    packageEntities = packageItems,
                    token = token,
                    authority = authority,
                    ignoreCurrentOrderDetails = true
                )
            } else {
                emptyList()
            }
        // When there is a correction, settleAmount and totalAmount both take totalDueAmount, and
        // incorrectExclusion is set to mark the repriced order.
        val pricedOrder =
            if (pricingCorrection != null) {
                entity.copy(
                    allOriginalAmount = pricingCorrection.originalAmount,
                    allGoodsAmount = pricingCorrection.discountedGoodsAmount,
                    totalAmount = pricingCorrection.totalDueAmount,
                    eraseAmount = pricingCorrection.eraseAmount,
                    orderDiscount = pricingCorrection.orderDiscountAmount,
                    serviceFeeAmount = pricingCorrection.serviceFeeAmount,
                    settleAmount = pricingCorrection.totalDueAmount,
                    otherFees = pricingCorrection.additionalFeeAmount,
                    tax = pricingCorrection.taxAmount,
                    fixedDiscount = pricingCorrection.discountedAmount,
                    incorrectExclusion = true
                )
            } else {
                entity
            }
        // Actual and refund amounts are zeroed. Settle time, device, auto-settle and settle user
        // and source are kept only for a return and cleared for a cancel. The revision is advanced
        // from the stored one.
        state.next =
            state.next.copy(
                order =
                    pricedOrder.copy(
                        orderStatus = status.storageValue,
                        actualAmount = ZERO,
                        refundAmount = ZERO,
                        payTypes = paymentSummary.payTypes,
                        reason = reasonOverride ?: entity.reason,
                        settleTime =
                            if (status == OrderLifecycleStatus.RETURN) {
                                entity.settleTime
                            } else {
                                null
                            },
                        revision = nextOrderRevision(entity.revision),
                        updateBy = context.processOperatorName,
                        updateTime = fallbackCloseTime,
                        deviceSn =
                            if (status == OrderLifecycleStatus.RETURN) {
                                entity.deviceSn
                            } else {
                                null
                            },
                        autoSettle =
                            if (status == OrderLifecycleStatus.RETURN) {
                                entity.autoSettle
                            } else {
                                null
                            },
                        settleUserId =
                            if (status == OrderLifecycleStatus.RETURN) {
                                entity.settleUserId
                            } else {
                                null
                            },
                        settleSource =
                            if (status == OrderLifecycleStatus.RETURN) {
                                entity.settleSource
                            } else {
                                null
                            }
                    )
            )
        // Fee records are prepared only together with a correction. They use updateBy from the
        // order that was just rewritten.
        pricingCorrection?.let {
            state.fees(
                repository.prepareSettlementFeeRecords(
                    orderId = orderId,
                    shopId = token.shopId,
                    correction = it,
                    recordTime = fallbackCloseTime,
                    recordBy = state.next.order.updateBy
                )
            )
        }
        // The order source defaults to CASHIER. The reason, or else the fallback text, becomes the
        // process's toSource.
        val closeSource = entity.orderSource ?: "CASHIER"
        val closeRemark = reasonOverride ?: orderSourceFallback
        // For a return, both amounts come from the refund snapshot and are null without one. For a
        // cancel, they come from the rewritten payAmount and the original actualAmount.
        val closedAmount =
            if (status == OrderLifecycleStatus.RETURN) {
                refundSnapshot?.refundAmount
            } else {
                state.next.order.payAmount
            }
        val refundedAmount =
            if (status == OrderLifecycleStatus.RETURN) {
                refundSnapshot?.refundAmount
            } else {
                entity.actualAmount
            }
        // The process is built from state.next.order, so it carries the new status and revision.
        val cashierProcess =
            repository.buildOrderProcess(
                token = token,
                recordId = entity.deskRecordId,
                type = type,
                fromSource = closeSource,
                toSource = closeRemark,
                processTime = fallbackCloseTime,
                orderId = orderId,
                amount = closedAmount,
                actualAmount = refundedAmount,
                serviceFee = ZERO,
                reason = reasonOverride,
                context = context,
                order = state.next.order
            )
        // The appended process's id is reused later by the upload boundary and by the refund audit
        // completion.
        state.next =
            state.next.copy(
                processes = state.next.processes + cashierProcess
            )
        // The operator comes from the context when it is set. Otherwise it comes from the staff
        // session, except in self-service scope where it is null. The scope is checked before and
        // after that read.
        val processOperatorId = context.processOperatorId
        val currentIdentity =
            if (processOperatorId != null) {
                processOperatorId.toLong() to (context.processOperatorName ?: "")
            } else {
                val database = repository.database
                ShopDataScope.requireUnchanged(token)
                val staffIdentity =
                    if (ShopDataScope.isSelfService(token)) {
                        null
                    } else {
                        PosStaffSession
                            .loadCurrentStaffIdentitySnapshot(database, token)
                    }
                ShopDataScope.requireUnchanged(token)
                staffIdentity
            }
        val operatorId = currentIdentity?.first
        val operatorName =
            currentIdentity
                ?.second
                ?.takeIf(String::isNotBlank)
        // Payment ids are taken from the original payments, because the payments in state.next are
        // already REFUND. Stamping happens only for a positive operator id, and posSn falls back
        // to the local serial, or to null if that is blank.
        if (operatorId != null && operatorId > 0L) {
            val paymentIds =
                payments
                    .filter { LocalTableOrderRepository.isPaidRecord(it) }
                    .mapNotNull { it.id }
                    .toSet()
            state.next =
                state.next.copy(
                    payments =
                        state.next.payments.map { payment ->
                            if (payment.id in paymentIds) {
                                payment.copy(
                                    updateBy = operatorName,
                                    beCashierId = operatorId,
                                    beCashierName = operatorName,
                                    posSn = context.sourceSn ?: LocalTableOrderRepository.localSn().ifBlank { null }
                                )
                            } else {
                                payment
                            }
                        }
                )
        }
        // Any status other than CANCEL is uploaded as a return.
        val processType =
            if (status == OrderLifecycleStatus.CANCEL) {
                OrderProcessUploadBoundaryType.CANCEL_ORDER
            } else {
                OrderProcessUploadBoundaryType.RETURN_ORDER
            }
        // Combines the order state, desk pairs and inventory plan into one sync plan, limited to
        // this order and this process.
        val syncPlan =
            KdsStateStore.prepare(
                database = repository.database,
                rows = rows,
                token = token,
                mutations = listOf(state),
                freshDeskPairs = freshDeskPairs,
                audits = null,
                sn = LocalTableOrderRepository.localSn(),
                processBoundary =
                    PreparedProcessBoundary(
                        type = processType,
                        localProcessId = cashierProcess.id,
                        scopeLocalOrderIds = listOf(orderId)
                    ),
                inventoryPlan = inventoryPlan,
                businessReceipt = request
            )
        // The receipt records the command against the new revision, or 0 if the revision is null.
        KdsStateStore.prepareReceipt(
            database = repository.database,
            rows = rows,
            token = token,
            context = context,
            result =
                OrderMutationCommitResult(
                    commandId = context.commandId,
                    orderId = orderId,
                    revision = state.next.order.revision ?: 0
                )
        )
        // Completing the refund audit is not fatal. A failure is logged with the message cut to
        // 180 characters, and no audit rows are written.
        val historicalRefundAudit =
            if (
                status == OrderLifecycleStatus.RETURN &&
                refundSnapshot != null
            ) {
                runCatching {
                    refundSnapshot.prepareCompletion(
                        completedPayments = state.next.payments,
                        refundProcessLocalId = cashierProcess.id
                    )
                }.onFailure {
                    CoreLogger.w(
                        "mDeskClear",
                        "整单退款凭据确认待补 orderId=$orderId error=${(
                            it.message
                                ?: ""
                        ).take(180)}"
                    )
                }.getOrNull()
            } else {
                null
            }
        // Writes the prepared audit completion into the same row set, so it is saved together with
        // the close.
        historicalRefundAudit?.let { prepared ->
            KdsStateStore.put(
                rows,
                prepared.second,
                prepared.first
            )
        }
        // Returns the collected rows, the sync plan and a Unit command receipt as one mutation.
        return PreparedLocalMutation(
            keyValueWrite = rows.build(),
            remoteUpload = syncPlan,
            commandReceipt = Unit
        )
    }
}
