/*
 * Settles one table order inside a prepared local mutation. It checks that the order, its desk
 * record and its priced items still match what the settlement was computed from. It then fills the
 * order's next state through `KdsStateStore`: POS approvals, the desk record and desk status, the
 * settled order columns with change, the payments, fees and a SETTLE process. All of this is
 * staged into the shared `rows` along with an upload boundary, an optional H5 notification entry
 * and a commit receipt. Rows are only built and returned when every detail's approval is complete;
 * otherwise the call logs and throws, and `rows` is never built.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.desk.DeskLifecycleStatus
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.shop.ShopCurrencyCalculation
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.ordersystem.advertisement.R
import java.math.BigDecimal
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Ref

/**
 * Carries every settlement input that was computed before the write. It is invoked as a function
 * of the scope token and the mutation rows, and each invocation stages the writes for this one
 * order.
 */
class SettleOrderMutation(
    private val token: ShopDataScopeToken,
    private val repository: LocalTableOrderRepository,
    private val context: OrderMutationCommitContext,
    private val entity: OrderInfoEntity,
    private val items: OrderCurrentPricingItems,
    private val identity: OrderSettlementIdentity,
    private val orderId: Long,
    private val settleSeq: Long,
    private val closeTime: String,
    private val detailIdsRef: Ref.ObjectRef<List<Long>?>,
    private val deskRecord: DeskRecordEntity?,
    private val deskCleared: Boolean,
    private val deskStatus: DeskLifecycleStatus?,
    private val existingOrder: OrderInfoEntity?,
    private val paymentSummary: OrderPaymentSummary,
    private val settlementSummary: OrderSettlementSummary,
    private val paidAmount: BigDecimal,
    private val settleNote: String,
    private val operatorId: Long?,
    private val pendingDetails: Map<Long, Int>,
) : Function2<ShopDataScopeToken, PreparedMutationRows, PreparedLocalMutation<Unit>> {
    override fun invoke(
        currentToken: ShopDataScopeToken,
        rows: PreparedMutationRows,
    ): PreparedLocalMutation<Unit> {
        // The token must be the one captured with the inputs, so this mutation cannot be applied
        // under another shop scope.
        require(currentToken == token)
        repository.requireFormalMutationAuthority(currentToken, context)
        // A null revision counts as 0. The order must still be at the base revision and on the
        // desk record that the command expected, or the settlement is rejected.
        require((entity.revision ?: 0) == context.baseOrderRevision && entity.deskRecordId == context.expectedDeskRecordId)
        val state = KdsStateStore.load(repository.database, entity, currentToken)
        val boundaryDeskIds = ArrayList<Pair<DeskInfoEntity, DeskInfoEntity>>()
        // Both this check and the next one compare the stored order with the inputs used for
        // pricing. If the details changed in between, the call fails instead of settling on stale
        // totals.
        repository.requirePreparedOrderUnchanged(entity)
        check(state.before.items == items.originalItems && state.before.packageItems == items.originalPackages) {
            "结算计算期间本单明细已变化 orderId=$orderId"
        }
        // Only `next` gets the repriced items and packages. `before` keeps the loaded rows so the
        // store can see what changed.
        state.next = state.next.copy(items = items.items, packageItems = items.packages)
        if (identity.settleSource == "POS") {
            // The set holds every detail id referenced by a plain item or a package item. Items
            // without a detailId are skipped, and duplicates collapse.
            val targetDetailIds = buildSet {
                state.before.items.mapNotNullTo(this) { it.detailId }
                state.before.packageItems.mapNotNullTo(this) { it.detailId }
            }
            // The batches waiting for approval are approved by the settling user (the paid POS
            // batches' rule, ClosedDoubleRange's resolve).
            val posResult = resolve(
                state.before.details,
                targetDetailIds,
                orderId,
                currentToken.shopId,
                PaymentRequestSource.POS,
                true,
                identity.settleUserId?.toString().orEmpty(),
                identity.settleUserName.orEmpty(),
            )
            // Resolved details replace their counterparts by id. Details that `resolve` did not
            // return stay as they were.
            val posDetailsById = posResult.associateBy { it.id }
            state.next = state.next.copy(
                details = state.next.details.map { posDetailsById[it.id] ?: it },
            )
            // The id list is written into the caller's shared holder, so the caller can read the
            // touched detail ids after this call. Only the POS branch writes it.
            detailIdsRef.element = posResult.mapNotNull { it.id }
        }
        // This is computed on the `next` details, so approvals granted by the POS branch above
        // already count.
        val approvalComplete = state.next.details.map { it.approveStatus }.approvalComplete()
        if (approvalComplete) {
            val currentDesk = deskRecord
            // The desk record is only rewritten when one exists and `Trace.canUpdateRecord` allows
            // it. Otherwise the order still settles with its desk record left unchanged.
            if (currentDesk != null && Trace.canUpdateRecord(repository.database, currentDesk, currentToken.shopId)) {
                // A cleared desk becomes TO_BE_CLEANED when it has a physical desk and EMPTY when
                // it has none. If the desk is not cleared, the caller must have supplied
                // `deskStatus`.
                val requestedDeskStatus = if (deskCleared) {
                    if (currentDesk.deskId != null) DeskLifecycleStatus.TO_BE_CLEANED else DeskLifecycleStatus.EMPTY
                } else {
                    requireNotNull(deskStatus)
                }
                // This mirrors the lifecycle choice above, expressed in the enum whose
                // `remoteValue` is written to the desk info row.
                val deskStatusEnum = if (deskCleared) {
                    if (currentDesk.deskId != null) DeskStatusEnum.TO_BE_CLEANED else DeskStatusEnum.EMPTY
                } else {
                    DeskStatusEnum.fromLifecycleStatus(requestedDeskStatus)
                }
                // Each desk found by id adds a (before, after) pair with the new useStatus. The
                // pair is handed to `KdsStateStore.prepare` below, and a missing desk adds
                // nothing.
                currentDesk.deskId
                    ?.let { repository.deskInfoDao.getById(it) }
                    ?.let { deskInfo ->
                        boundaryDeskIds.add(deskInfo to deskInfo.copy(useStatus = deskStatusEnum.remoteValue))
                    }
                // This schema's record: its active flag is status, its desk and order flow states
                // deskFlowStatus and orderFlowStatus.
                state.next = state.next.copy(
                    deskRecord = currentDesk.copy(
                        orderId = existingOrder?.id ?: currentDesk.orderId,
                        closeTime = if (deskCleared) closeTime else currentDesk.closeTime,
                        status = requestedDeskStatus != DeskLifecycleStatus.EMPTY,
                        orderFlowStatus = existingOrder?.orderStatus ?: "SETTLE",
                        deskFlowStatus = requestedDeskStatus.storageValue,
                        updateBy = context.processOperatorName.orEmpty(),
                        updateTime = closeTime,
                    )
                )
            }
            // The precision and rounding mode come from the order itself, so the change is rounded
            // the same way as its other amounts.
            val currencyPoint = entity.currencyPoint
            val calculation = ShopCurrencyCalculation.resolve(entity.currencyCalculation)
            require(currencyPoint in 0..3) { "订单金额精度必须在 0 到 3 位之间" }
            // Change = received - paid, counted in minor units and never negative.
            val receivedMinorUnits = CoreMoneyFormatter.toMinorUnit(
                settlementSummary.receivedAmount.max(BigDecimal.ZERO),
                currencyPoint,
                calculation,
            )
            // Negative received or paid amounts are clamped to zero before conversion.
            val paidMinorUnits = CoreMoneyFormatter.toMinorUnit(
                paidAmount.max(BigDecimal.ZERO),
                currencyPoint,
                calculation,
            )
            // For example, when decimalPlaces is 2, receiving 10000 minor units against 8750 paid
            // gives 1250, which is shifted two places left to 12.50. Receiving less than was paid
            // gives 0, never a negative change.
            val changeMinorUnits = (receivedMinorUnits - paidMinorUnits).coerceAtLeast(0L)
            val decimalPlaces = CoreMoneyFormatter.normalizeDecimalPlaces(currencyPoint)
            val changeAmount = BigDecimal.valueOf(changeMinorUnits)
                .movePointLeft(decimalPlaces)
                .setScale(decimalPlaces, calculation.roundingMode)
            // The order's columns in this schema: the original amount is totalAmount, the amount due
            // payAmount (and the local settleAmount), what was paid actualAmount, the order
            // discount discountAmount, the subtotal after discounts goodsIncome, the fees
            // serviceFee and additionalFee, the close time settleTime, the pay types payType. The
            // settled flag is the SETTLE status; the goods amount after item discounts, the
            // display time, the receipt-printed flag and the settle note have no column. The
            // revision advances once for this settlement.
            state.next = state.next.copy(
                order = entity.copy(
                    orderStatus = "SETTLE",
                    totalAmount = settlementSummary.originalAmount,
                    payAmount = settlementSummary.totalDueAmount,
                    eraseAmount = settlementSummary.eraseAmount,
                    actualAmount = paidAmount,
                    changeAmount = changeAmount,
                    discountAmount = settlementSummary.orderDiscountAmount,
                    serviceFee = settlementSummary.serviceFeeAmount,
                    additionalFee = settlementSummary.additionalFeeAmount,
                    taxAmount = settlementSummary.taxAmount,
                    goodsIncome = settlementSummary.discountedAmount,
                    settleAmount = settlementSummary.totalDueAmount,
                    settleTime = closeTime,
                    revision = nextOrderRevision(entity.revision),
                    updateBy = context.processOperatorName.orEmpty(),
                    updateTime = closeTime,
                    payType = paymentSummary.payTypes,
                    autoSettle = identity.autoSettle,
                    settleUserId = identity.settleUserId,
                    settleSource = identity.settleSource,
                ),
            )
            // The change is confirmed on the paid payments, cash first.
            state.next = state.next.copy(
                payments = confirmChange(state.next.payments, changeAmount, closeTime),
            )
            // Fee records use the `updateBy` of the order just built, so they carry the same
            // operator name as the settled order.
            state.fees(
                repository.prepareSettlementFeeRecords(
                    orderId,
                    entity.deptId,
                    settlementSummary,
                    closeTime,
                    state.next.order.updateBy,
                )
            )
            // When no discount or reason description can be built, the process falls back to the
            // generic settlement text.
            // The process belongs to the order's desk record; the settling user is its operator.
            val process = repository.buildOrderProcess(
                currentToken,
                entity.deskRecordId,
                OrderProcessType.SETTLE,
                entity.orderSource,
                KdsStateStore.buildSettlementReasonDescription(entity.discountType, entity.reason) ?: "订单结算完成",
                closeTime,
                orderId,
                operatorId = identity.settleUserId ?: operatorId,
                operatorName = identity.settleUserName,
                context = context,
                currentOrder = state.next.order,
            )
            // The process is appended only after the order copy, so it was built against the
            // settled order state.
            state.next = state.next.copy(processes = state.next.processes + process)
            // The settle process id becomes the upload boundary for this order.
            val boundary = KdsStateStore.prepare(
                repository.database,
                rows,
                currentToken,
                listOf(state),
                boundaryDeskIds,
                ownerSn = LocalTableOrderRepository.localSn(),
                processBoundary = PreparedProcessBoundary(
                    type = OrderProcessUploadBoundaryType.SETTLE,
                    triggerProcessId = process.id,
                    orderIds = listOf(orderId),
                ),
            )
            // Every check below runs on the settled `next` order, not on the loaded entity.
            val settledOrder = state.next.order
            val shopId = currentToken.shopId
            val deptId = settledOrder.deptId
            // This runs for every settlement, not only for notifying ones. The order's deptId must
            // be present, positive and equal to the scope's shop id, or nothing is returned.
            require(deptId != null && deptId == shopId && shopId > 0L) { "H5结算通知店铺不一致" }
            // Only scan orders settled manually at the POS notify the H5 side.
            val notification = if (
                ShopScanConfigSource.fromValue(settledOrder.orderSource) == ShopScanConfigSource.SCAN &&
                settledOrder.orderStatus == "SETTLE" &&
                settledOrder.settleSource == "POS" &&
                settledOrder.autoSettle == false
            ) {
                // A notifying order must have a positive id, because the id goes into both the
                // payload and the key.
                val notifyOrderId = requireNotNull(settledOrder.id?.takeIf { it > 0L })
                val payload = JSONObject()
                payload.put("orderId", notifyOrderId.toString())
                payload.put("type", "ORDER")
                payload.put("action", "SETTLE")
                H5OrderSettlementNotification(shopId, notifyOrderId, payload.toJSONString())
            } else {
                null
            }
            if (notification != null) {
                require(notification.shopId > 0L)
                // The key depends only on the shop and order ids, so every settlement of the same
                // order targets the same key-value row.
                val key = "h5_settlement_notification:${notification.shopId}:${notification.orderId}"
                val value = JSONObject()
                value.put("shopId", notification.shopId)
                value.put("orderId", notification.orderId)
                value.put("payload", notification.payload)
                KdsStateStore.put(rows, CoreKeyValueEntity(key, value.toJSONString()), null)
            }
            // The receipt records the command id with the new order revision. `requireNotNull`
            // fails if `nextOrderRevision` left it null.
            KdsStateStore.prepareReceipt(
                database = repository.database,
                rows = rows,
                token = currentToken,
                context = context,
                result = OrderMutationCommitResult(
                    commandId = context.commandId,
                    orderId = orderId,
                    orderRevision = requireNotNull(state.next.order.revision).toInt(),
                ),
            )
            // `rows` is built only here, after the desk, order, fees, process, boundary,
            // notification and receipt rows have all been staged.
            return PreparedLocalMutation(rows.build(), boundary, Unit)
        }
        // This is reached only when some detail is still awaiting approval. The staged `next`
        // state is not prepared, and `rows` is not built.
        CoreLogger.w(
            "mDeskClear",
            "结算接单条件未满足 orderId=$orderId details=${state.next.details}",
        )
        // The error text is a localized resource, so the application context must be registered
        // first. Without it, this line throws its own error instead.
        val applicationContext = CoreDatabaseManager.applicationContext
            ?: error("CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)")
        error(applicationContext.getString(R.string.core_order_accept_before_checkout))
    }
}
