/*
 * Several checks here build on each other. prepareCompletion runs requireCompletedPayments, which
 * in turn runs load, requirePaymentScope, requireOriginalPaymentsPresent and activePayments
 * against one refund-audit snapshot, so a consumed, changed or outgrown snapshot is rejected
 * before its completed row is built. The snapshot lives in the core key-value table under
 * activeKey, and load and prepareCompletion read it from the database of CoreDatabaseManager. The
 * other members are stand-alone conversions and checks that take no shared state. They cover
 * checkout balances in minor units, split-order and parent validation, JSON decoding,
 * locked-inventory sums and the fingerprint parser. The only mutable state is the volatile
 * coordinator field.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.goods.parse
import com.selvero.xyxpos.core.data.order.encode
import com.selvero.xyxpos.core.data.order.decode
import com.alibaba.fastjson.JSONArray
import com.selvero.xyxpos.core.base.FlowTraceUiLambda
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryLockedTotal
import com.selvero.xyxpos.core.data.member.MemBalanceEntity
import com.selvero.xyxpos.core.data.order.CheckoutAmountDecision
import com.selvero.xyxpos.core.data.order.CheckoutAmountStatus
import com.selvero.xyxpos.core.data.order.DiningType
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderMethod
import com.selvero.xyxpos.core.data.order.OrderMoneyCalculationContext
import com.selvero.xyxpos.core.data.order.OrderPaymentEntity
import com.selvero.xyxpos.core.data.order.OrderRefundAuditSnapshot
import com.selvero.xyxpos.core.data.order.OrderType
import com.selvero.xyxpos.core.data.order.PaymentRefundAmountPolicy
import com.selvero.xyxpos.core.data.order.SplitOrderMutationInput
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.sync.order.OrderSyncTaskServiceInitialize10
import com.selvero.xyxpos.core.data.order.Toaster
import com.selvero.xyxpos.core.data.order.ConnectionPool
import org.json.JSONObject
import java.math.BigDecimal
import java.util.concurrent.CancellationException

/**
 * Project code the shrinker merged into the logging library's XLog class: order refund-audit
 * snapshots, checkout amounts, desk-command completion and small order
 * and inventory helpers. The library code merged beside it stands in XLogMergedLibraryCode; the
 * two members nothing calls (the desk-clean snapshot capture and the local payment-session
 * release) stand in XLogUncalledMembers.
 */
object XLog {

    /**
     * The next event ids of an outbox page for a recovery round: page order, each id once, ids
     * already in [attemptedEventIds] skipped, at most [limit] of them (none for a limit of 0 or less).
     */
    @JvmStatic
    fun nextRecoveryEventIds(pageEventIds: List<String>, attemptedEventIds: Set<String>, limit: Int): List<String> {
        if (limit <= 0) return emptyList()
        // Duplicates are dropped before the attempted ids are filtered, and take stops at the
        // limit. For example, page [a, b, a, c] with attempted {b} and limit 2 gives [a, c].
        return pageEventIds.asSequence().distinct().filterNot { it in attemptedEventIds }.take(limit).toList()
    }

    /**
     * load and prepareCompletion both build the key here, so they always address the same row for
     * a shop and order.
     */
    @JvmStatic
    fun activeKey(shopId: Long, orderId: Long): String =
        "order.refund.audit.v1:$shopId:$orderId"

    /**
     * Only PAID rows count, and a PAID row without an id or total amount throws
     * IllegalArgumentException. The cash flag needs the exact text "CASH", so "cash" counts as
     * non-cash. requireCompletedPayments treats an empty result as every payment having been taken
     * back.
     */
    @JvmStatic
    fun activePayments(payments: List<OrderPaymentEntity>): ArrayList<PaymentRefundAmountPolicy.PaymentSnapshot> =
        payments
            .filter { PayStatus.fromValue(it.payStatus) == PayStatus.PAID }
            .mapTo(ArrayList()) {
                PaymentRefundAmountPolicy.PaymentSnapshot(
                    requireNotNull(it.id),
                    requireNotNull(it.totalAmount),
                    it.payType.equals("CASH", ignoreCase = false),
                )
            }

    @JvmStatic
    fun clearPending(
        database: CoreRoomDatabase?,
        token: ShopDataScopeToken,
        key: String,
        observation: String?,
    ) {
        // Failures other than cancellation are logged and not thrown, so the caller goes on even
        // when the pending intent stays behind.
        try {
            val prepareStep = FlowTraceUiLambda(5)
            // Inside the shop transaction: the pending key goes only while it still holds the
            // observed command.
            val clearStep = { database!!.coreKeyValueDao().deleteIfValue(key, observation) }
            // The trace label carries the token and the database object's identity hash, so work
            // against different database instances can be told apart.
            CoreAppUpdateBusinessWork.track(
                "shop-transaction token=$token database=${System.identityHashCode(database)}",
                ADManagerUtilLambda10(database, token, prepareStep, clearStep, 1),
            )
        } catch (error: CancellationException) {
            // Cancellation is caught first and rethrown, so it never reaches the generic handler
            // and is not logged as a sync failure.
            throw error
        } catch (error: Exception) {
            Toaster.logSyncFailure(
                "DeskCommandCompletion",
                "桌台命令意图清理未完成 token=$token key=$key",
                observation,
                error,
            )
        }
    }

    /**
     * fastjson yields null for absent keys, so missing fields stay null. Three fields have
     * defaults instead: currencyPoint is 2, currencyCalculation is "ROUND" and reported is false.
     */
    @JvmStatic
    fun com.alibaba.fastjson.JSONObject.decode(): OrderInfoEntity = OrderInfoEntity(
        id = this.getLong("id"),
        orderSn = this.getString("orderSn"),
        takeNo = this.getString("takeNo"),
        orderType = this.getString("orderType"),
        orderMethod = this.getString("orderMethod"),
        diningType = this.getString("diningType"),
        orderStatus = this.getString("orderStatus"),
        orderSource = this.getString("orderSource"),
        vipMemId = this.getLong("vipMemId"),
        phone = this.getString("phone"),
        totalAmount = this.getBigDecimal("totalAmount"),
        couponAmount = this.getBigDecimal("couponAmount"),
        discountAmount = this.getBigDecimal("discountAmount"),
        payAmount = this.getBigDecimal("payAmount"),
        eraseAmount = this.getBigDecimal("eraseAmount"),
        changeAmount = this.getBigDecimal("changeAmount"),
        actualAmount = this.getBigDecimal("actualAmount"),
        discountType = this.getString("discountType"),
        discountValue = this.getBigDecimal("discountValue"),
        discountDiffAmount = this.getBigDecimal("discountDiffAmount"),
        serviceRate = this.getBigDecimal("serviceRate"),
        serviceFee = this.getBigDecimal("serviceFee"),
        mealEndTime = this.getString("mealEndTime"),
        remark = this.getString("remark"),
        payType = this.getString("payType"),
        deskRecordId = this.getLong("deskRecordId"),
        deskId = this.getLong("deskId"),
        deskAreaId = this.getLong("deskAreaId"),
        taxNo = this.getString("taxNo"),
        serviceStaffId = this.getLong("serviceStaffId"),
        serviceStaffName = this.getString("serviceStaffName"),
        additionalFeeItem = this.getString("additionalFeeItem"),
        reason = this.getString("reason"),
        settleAmount = this.getBigDecimal("settleAmount"),
        settleTime = this.getString("settleTime"),
        deptId = this.getLong("deptId"),
        revision = this.getInteger("revision"),
        createBy = this.getString("createBy"),
        createTime = this.getString("createTime"),
        updateBy = this.getString("updateBy"),
        updateTime = this.getString("updateTime"),
        orderMode = this.getString("orderMode"),
        additionalFee = this.getBigDecimal("additionalFee"),
        taxAmount = this.getBigDecimal("taxAmount"),
        goodsIncome = this.getBigDecimal("goodsIncome"),
        calculate = this.getBoolean("calculate"),
        currencyPoint = this.getInteger("currencyPoint") ?: 2,
        currencyCalculation = this.getString("currencyCalculation") ?: "ROUND",
        receptionPay = this.getBoolean("receptionPay"),
        billingDate = this.getString("billingDate"),
        handoverId = this.getLong("handoverId"),
        reported = this.getBoolean("reported") ?: false,
        deviceSn = this.getString("deviceSn"),
        autoSettle = this.getBoolean("autoSettle"),
        settleUserId = this.getLong("settleUserId"),
        settleSource = this.getString("settleSource"),
        locked = this.getBoolean("locked"),
    )

    /**
     * The two lists count as consistent only when HandlerCompat.compare reports no change for both
     * pairs, each compared by its own key selector. The second comparison is skipped once the
     * first has changed.
     */
    @JvmStatic
    fun <A, B> isDatabaseConsistent(
        storedFirst: List<A>,
        storedSecond: List<B>,
        expectedFirst: List<A>,
        expectedSecond: List<B>,
        firstKeySelector: (A) -> Any?,
        secondKeySelector: (B) -> Any?,
    ): Boolean =
        !HandlerCompat.compare(storedFirst, expectedFirst, firstKeySelector).changed &&
            !HandlerCompat.compare(storedSecond, expectedSecond, secondKeySelector).changed

    @JvmStatic
    fun load(shopId: Long, orderId: Long): OrderRefundAuditSnapshot? {
        val key = activeKey(shopId, orderId)
        // The result is null both when no row exists and when the row's value is null.
        val raw = CoreDatabaseManager.getDatabase().coreKeyValueDao().getByKey(key)?.value ?: return null
        return decode(raw).also {
            // A stored snapshot whose shop or order differs from the key it sits under throws
            // instead of being returned.
            require(it.shopId == shopId && it.orderId == orderId)
        }
    }

    @JvmStatic
    internal fun prepareCompletion(
        snapshot: OrderRefundAuditSnapshot,
        payments: List<OrderPaymentEntity>,
        completedProcessId: Long,
    ): Pair<CoreKeyValueEntity, CoreKeyValueEntity> {
        // Only positive process ids are accepted, so a completed snapshot always carries one and
        // differs from an unconsumed one, whose id is null.
        require(completedProcessId > 0L)
        requireCompletedPayments(snapshot, payments)
        val key = activeKey(snapshot.shopId, snapshot.orderId)
        val dao = CoreDatabaseManager.getDatabase().coreKeyValueDao()
        val existing = requireNotNull(dao.getByKey(key))
        // The row is read again after the checks. If it no longer decodes to the caller's
        // snapshot, preparation fails and nothing is replaced.
        check(decode(existing.value!!) == snapshot) { "整单退款凭据在准备期间发生变化" }
        // This copies every field and sets completedProcessId. Because requireCompletedPayments
        // demands a null id, the same snapshot cannot be completed twice.
        val completed = OrderRefundAuditSnapshot(
            snapshot.shopId,
            snapshot.orderId,
            snapshot.attemptId,
            snapshot.payments,
            snapshot.observedPaymentIds,
            snapshot.refundAmount,
            snapshot.createdAtMillis,
            completedProcessId,
        )
        // The old row is returned beside the new one, so the caller can replace the value only if
        // it still matches.
        return Pair(
            existing,
            CoreKeyValueEntity(key, encode(completed)),
        )
    }

    @JvmStatic
    internal fun requireCompletedPayments(
        snapshot: OrderRefundAuditSnapshot,
        payments: List<OrderPaymentEntity>,
    ) {
        // The order of checks is scope, then the stored snapshot, then ownership, then the
        // original facts, then withdrawal, then coverage. For example, with observed ids {1, 2},
        // withdrawn rows 1 and 2 that match the originals pass. Any row 3 fails the last check.
        ShopDataScope.requireUnchanged(snapshot.shopId)
        check(
            load(snapshot.shopId, snapshot.orderId) == snapshot &&
                snapshot.completedProcessId == null
        ) { "整单退款凭据已消费或发生变化" }
        requirePaymentScope(
            orderId = snapshot.orderId,
            tenantId = snapshot.shopId,
            payments = payments,
        )
        requireOriginalPaymentsPresent(snapshot, payments)
        check(activePayments(payments).isEmpty()) { "整单退款仍有未撤回支付，不能消费原金额凭据" }
        payments.forEach { payment ->
            check(payment.id in snapshot.observedPaymentIds) {
                "整单退款期间产生新支付，原金额凭据无法覆盖本次操作"
            }
        }
    }

    @JvmStatic
    fun requireOriginalPaymentsPresent(
        snapshot: OrderRefundAuditSnapshot,
        payments: List<OrderPaymentEntity>,
    ) {
        // Rows are indexed by id, so a duplicate id keeps only the last row.
        val currentPayments = payments.associateBy { it.id }
        snapshot.payments.forEach { original ->
            val current = currentPayments[original.paymentId]
            // compareTo ignores scale, so 10.0 matches 10.00. A null amount or a changed cash flag
            // fails the check.
            check(
                current != null &&
                    PayStatus.fromValue(current.payStatus)?.isTerminal() == true &&
                    current.totalAmount?.compareTo(original.paidAmount) == 0 &&
                    current.payType.equals("CASH", ignoreCase = false) == original.isCash
            ) { "整单退款原始支付事实缺失或被改变" }
        }
    }

    @JvmStatic
    fun requirePaymentScope(
        orderId: Long,
        tenantId: Long,
        payments: List<OrderPaymentEntity>,
    ) {
        // The tenant id is compared with each row's deptId. An empty list passes.
        payments.forEach { payment ->
            require(payment.orderId == orderId && payment.deptId == tenantId) {
                "整单退款支付不属于当前订单店铺"
            }
        }
    }

    @JvmStatic
    fun requireStableParent(
        requestedOrderId: Long?,
        localOrderId: Long?,
        deskRecordId: Long?,
        localDeskId: Long?,
        orderType: OrderType,
    ) {
        // Nothing is checked when requestedOrderId is null. Otherwise it must equal deskRecordId.
        requestedOrderId?.let { orderId ->
            require(orderId == deskRecordId) {
                "后台开桌记录主键与本地记录不一致 existing=$orderId incoming=$deskRecordId"
            }
            when (orderType) {
                OrderType.DINE_IN -> {
                    // For DINE_IN, a localOrderId of 0 or less counts as missing and fails. A
                    // positive one must equal localDeskId.
                    val existingDeskId = localOrderId?.takeIf { it > 0L }
                    requireNotNull(existingDeskId) { "本地开桌记录缺少可验证父桌台 recordId=$orderId" }
                    require(localDeskId == existingDeskId) {
                        "后台快照不能跨桌改挂开桌记录 recordId=$orderId existingDeskId=$existingDeskId incomingDeskId=$localDeskId"
                    }
                }
                else -> require(localOrderId == localDeskId) {
                    "后台快照不能改变无桌订单桌台绑定 recordId=$orderId existingDeskId=$localOrderId incomingDeskId=$localDeskId"
                }
            }
        }
    }

    @JvmStatic
    fun requireValidSplitOrderInput(storageId: Long, input: List<SplitOrderMutationInput>) {
        // At least two inputs are needed, with exactly one retaining the primary order, so the
        // single() call below cannot fail.
        require(input.size >= 2 && input.count { it.retainPrimaryOrder } == 1)
        val primary = input.single { it.retainPrimaryOrder }
        require(primary.orderId == storageId)
        // Non-null order ids must be unique across the inputs.
        require(input.mapNotNull { it.orderId }.let { it.distinct().size == it.size })
        input.forEach { splitInput ->
            val orderId = splitInput.orderId
            require(orderId == null || orderId > 0L)
            val baseRevision = splitInput.baseRevision
            // An existing order (with an id) must carry its base revision, and a new one must
            // carry none.
            require((orderId == null) == (baseRevision == null))
            require(baseRevision == null || baseRevision >= 0)
            // A new order must take at least one goods or package item. For example, [primary id 5
            // rev 3, new with goods [7]] passes, while a new entry with no items fails.
            require(orderId != null || splitInput.goodsItemIds.isNotEmpty() || splitInput.packageItemIds.isNotEmpty())
        }
        val editableGoodsIds = input.flatMap(SplitOrderMutationInput::goodsItemIds)
        val editablePackageIds = input.flatMap(SplitOrderMutationInput::packageItemIds)
        // Goods ids and package ids must each be positive and unique across all inputs, so one
        // item cannot move into two orders.
        listOf(editableGoodsIds, editablePackageIds).forEach { entityIds ->
            require(entityIds.all { it > 0L } && entityIds.distinct().size == entityIds.size)
        }
    }

    @JvmStatic
    fun resolve(
        dueAmount: BigDecimal,
        receivedCash: BigDecimal,
        changeGiven: BigDecimal,
        context: OrderMoneyCalculationContext,
    ): CheckoutAmountDecision {
        // Negative amounts are clamped to zero before conversion, and each amount is rounded by
        // the context's places and rule.
        val normalizedDue = dueAmount.max(BigDecimal.ZERO)
        val dueMinor = CoreMoneyFormatter.toMinorUnit(
            normalizedDue,
            context.decimalPlaces,
            context.calculation,
        )
        val cashMinor = CoreMoneyFormatter.toMinorUnit(
            receivedCash.max(BigDecimal.ZERO),
            context.decimalPlaces,
            context.calculation,
        )
        val changeMinor = CoreMoneyFormatter.toMinorUnit(
            changeGiven.max(BigDecimal.ZERO),
            context.decimalPlaces,
            context.calculation,
        )
        var balanceMinor = dueMinor
        // The balance is due minus cash plus change. The exact operations throw
        // ArithmeticException on overflow rather than wrapping. For example, due 1250, cash 2000
        // and change 750 give 0, which is ready to settle. With change 500 the result is -250, so
        // change is due.
        balanceMinor = Math.subtractExact(balanceMinor, cashMinor)
        balanceMinor = Math.addExact(balanceMinor, changeMinor)
        val status = when {
            balanceMinor > 0L -> CheckoutAmountStatus.PAYMENT_DUE
            balanceMinor < 0L -> CheckoutAmountStatus.CHANGE_DUE
            else -> CheckoutAmountStatus.READY_TO_SETTLE
        }
        return CheckoutAmountDecision(status, balanceMinor)
    }

    @JvmStatic
    fun resolveOrderPaymentHandoverId(
        requestedIsHandover: Boolean,
        existingPayStatus: String?,
        incomingPayStatus: String?,
        existingHandoverId: Long?,
        incomingHandoverId: Long?,
    ): Long? {
        val existing = PayStatus.fromValue(existingPayStatus)
        val incoming = PayStatus.fromValue(incomingPayStatus)
        // Alignment is only checked for a handover request with a known incoming status. An
        // unknown incoming status skips it.
        if (requestedIsHandover && incoming != null) {
            // Incoming PAID needs existing PAID, and incoming REFUND needs existing REFUND. For
            // example, existing PAID with incoming REFUND returns null. Other incoming statuses
            // always align.
            val aligned = when (incoming) {
                PayStatus.PAID -> existing == PayStatus.PAID
                PayStatus.REFUND -> existing == PayStatus.REFUND
                else -> true
            }
            if (!aligned) return null
        }
        // The existing handover id wins over the incoming one.
        return existingHandoverId ?: incomingHandoverId
    }

    @JvmStatic
    fun sumByInventoryTarget(
        totals: ArrayList<GoodsInventoryLockedTotal>
    ): ArrayList<GoodsInventoryLockedTotal> {
        // Counts are summed per target type and id, keeping first-seen order. For example,
        // (A,1,2), (A,1,3), (B,1,1) give (A,1,5), (B,1,1).
        val result = LinkedHashMap<Pair<String?, Long>, BigDecimal>()
        for (total in totals) {
            val key = Pair(total.targetType, total.targetId)
            result[key] = (result[key] ?: BigDecimal.ZERO).add(total.lockedCount)
        }
        return result.mapTo(ArrayList(result.size)) { (key, lockedCount) ->
            GoodsInventoryLockedTotal(
                targetType = key.first,
                targetId = key.second!!,
                lockedCount = lockedCount,
            )
        }
    }

    @JvmStatic
    fun toDiningType(type: OrderType): DiningType {
        // Only TAKE_OUT maps to take-out dining, and every other type dines in.
        return if (type == OrderType.TAKE_OUT) DiningType.TAKE_OUT else DiningType.DINE_IN
    }

    @JvmStatic
    fun toOrderMethod(type: OrderType): OrderMethod {
        // Only DINE_IN keeps a table method, and every other type maps to NO_TABLE_IN.
        return if (type == OrderType.DINE_IN) OrderMethod.DINE_IN else OrderMethod.NO_TABLE_IN
    }

    @JvmStatic
    fun com.alibaba.fastjson.JSONObject.toMemberBalanceDetails(
        memberId: Long
    ): MemBalanceEntity? {
        // A data field that is not an array throws, with the whole body in the message.
        val details = get("data") as? JSONArray
            ?: throw IllegalStateException("会员拆分余额响应 data 必须为数组 memberId=$memberId body=$this")
        // Non-object entries are skipped, and the first object whose id text parses to memberId is
        // used. The result is null when none matches.
        val item = details.filterIsInstance<com.alibaba.fastjson.JSONObject>()
            .firstOrNull { it.get("id")?.toString()?.toLongOrNull() == memberId }
            ?: return null
        // Points and version are read from their text, and unparsable values become null.
        return MemBalanceEntity(
            id = memberId,
            money = parse(item.get("money")),
            presented = parse(item.get("presented")),
            points = item.get("points")?.toString()?.toLongOrNull(),
            version = item.get("version")?.toString()?.toIntOrNull(),
            createTime = item.getString("createTime"),
            createBy = item.getString("createBy"),
            updateTime = item.getString("updateTime"),
            updateBy = item.getString("updateBy"),
        )
    }

    /**
     * Parses a comma-separated list of quoted strings, integers and NULL.
     * Anything else comes back whole as one value, bound as a parameter and never run as SQL.
     */
    @JvmStatic
    fun decode(sql: ConnectionPool, fingerprint: String): List<String?> {
        val values = ArrayList<String?>()
        // This flag turns true only when a value ends exactly at the end of the text. Any earlier
        // break leaves it false and sends the text to the query fallback.
        var parsed = false
        var index = 0
        while (index < fingerprint.length) {
            while (index < fingerprint.length && fingerprint[index].isWhitespace()) {
                index++
            }
            // Text that ends in whitespace after a comma stops here unparsed. For example, "1, "
            // falls back, and so does empty text.
            if (index == fingerprint.length) {
                break
            }
            var end: Int
            if (fingerprint[index] == '\'') {
                index++
                val value = StringBuilder()
                var closed = false
                end = index
                // end always points just past the current character, so after a closing quote it
                // marks where the next separator should be.
                while (index < fingerprint.length) {
                    end = index + 1
                    val current = fingerprint[index]
                    if (current != '\'') {
                        value.append(current)
                        index = end
                        continue
                    }
                    // A quote that is not followed by a second quote closes the literal.
                    if (end >= fingerprint.length || fingerprint[end] != '\'') {
                        closed = true
                        break
                    }
                    // Two quotes stand for one quote inside the literal.
                    value.append('\'')
                    index += 2
                }
                // An unterminated literal abandons parsing.
                if (!closed) {
                    break
                }
                values += value.toString()
                while (end < fingerprint.length && fingerprint[end].isWhitespace()) {
                    end++
                }
                // Anything other than a comma after a literal, apart from whitespace, abandons
                // parsing. For example, "'it''s', 5, NULL" parses to ["it's", "5", null].
                if (end < fingerprint.length && fingerprint[end] != ',') {
                    break
                }
            } else {
                val comma = fingerprint.indexOf(',', index)
                end = if (comma < 0) fingerprint.length else comma
                val token = fingerprint.substring(index, end).trim()
                // NULL must be upper-case. "null" is neither NULL nor a number, so it makes the
                // whole text fall back.
                if (token.equals("NULL", ignoreCase = false)) {
                    values += null
                } else {
                    if (token.toLongOrNull() == null) {
                        break
                    }
                    // Numbers are re-rendered, so "007" becomes "7".
                    values += token.toLong().toString()
                }
            }
            if (end == fingerprint.length) {
                parsed = true
                break
            }
            // Scanning resumes just past the comma.
            index = end + 1
        }
        if (!parsed) {
            // single() throws unless the query answers with exactly one element.
            return sql.query("SELECT ?", fingerprint).single() as List<String?>
        }
        return values
    }

    /**
     * Volatile, so a value assigned on one thread is visible to readers on others. It stays null
     * until assigned.
     */
    @JvmField
    @Volatile
    var coordinator: OrderSyncTaskServiceInitialize10? = null
}
