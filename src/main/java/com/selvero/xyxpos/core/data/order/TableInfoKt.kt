/*
 * Checks, converts and reshapes order data for payment, refund, split-order, advertisement and
 * sync flows. Payment helpers compare money in minor units and decide whether a frozen snapshot
 * still allows a payment commit. planSplitOrderBatches rewrites batch ids and lot numbers across
 * target orders, and decode and encode round-trip a refund audit snapshot as JSON. prepare falls
 * back to a remote copy for advertisement plans whose local rows fail to parse. requireComplete
 * checks an order sync bundle in a fixed order, throwing through reject at the first failure, and
 * finishes with isolateProcessFacts.
 */
@file:JvmName("TableInfoKt")
@file:JvmMultifileClass

package com.selvero.xyxpos.core.data.order

import androidx.compose.runtime.getValue
import com.selvero.xyxpos.core.data.order.HandlerCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.order.DeskCleaningCommand
import com.selvero.xyxpos.core.data.order.KdsStateStore
import com.selvero.xyxpos.core.data.order.OrderAdditionalRecordEntity
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus
import com.selvero.xyxpos.core.data.order.OrderMutationRejectedException
import com.selvero.xyxpos.core.data.order.OrderPaymentCommitFactOrigin
import com.selvero.xyxpos.core.data.order.OrderPaymentEntity
import com.selvero.xyxpos.core.data.order.OrderProcessPersistenceSnapshot
import com.selvero.xyxpos.core.data.order.OrderRefundAuditPayment
import com.selvero.xyxpos.core.data.order.OrderRefundAuditSnapshot
import com.selvero.xyxpos.core.data.order.OrderSyncBundle
import com.selvero.xyxpos.core.data.order.OrderSyncSnapshotIncompleteException
import com.selvero.xyxpos.core.data.order.OrderType
import com.selvero.xyxpos.core.data.order.PaymentRefundAmountPolicy
import com.selvero.xyxpos.core.data.order.PreparedMutationRows
import com.selvero.xyxpos.core.data.payment.OrderPaymentMutationSnapshot
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionRequest
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.payment.PaymentChannelCode
import com.selvero.xyxpos.core.data.payment.PaymentTransactionState
import com.selvero.xyxpos.core.data.shop.ShopCurrencyCalculation
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.ordersystem.advertisement.R
import java.math.BigDecimal
import java.util.TreeMap
import java.util.concurrent.CancellationException

/**
 * Converts the actual amount with the request's own scale and calculation and compares it with the
 * requested minor-unit value; if conversion throws, the result is false rather than an exception.
 */
fun amountsMatch(actual: BigDecimal, request: OrderPaymentSessionRequest): Boolean {
    return runCatching {
        CoreMoneyFormatter.toMinorUnit(
            actual,
            request.currencyScale,
            request.currencyCalculation
        ) == request.requestedMinorUnit
    }.getOrDefault(false)
}

/**
 * Both amounts go through the same conversion, so they are compared at the request's scale and not
 * as raw decimals.
 */
fun isFullyPaid(
    paid: BigDecimal,
    requiredAmount: BigDecimal,
    request: OrderPaymentSessionRequest
): Boolean {
    return runCatching {
        val paidMinor = CoreMoneyFormatter.toMinorUnit(
            paid,
            request.currencyScale,
            request.currencyCalculation
        )
        val requiredMinor = CoreMoneyFormatter.toMinorUnit(
            requiredAmount,
            request.currencyScale,
            request.currencyCalculation
        )
        // A required amount of zero or less counts as fully paid whatever was paid; for example
        // required 1000 and paid 999 gives false, and paid 1000 gives true.
        requiredMinor <= 0L || paidMinor >= requiredMinor
    }.getOrDefault(false)
}

/**
 * The order revision may never go backwards. An offline-confirmed fact needs the remaining amount
 * to be numerically unchanged. Other origins only need it not to have grown, so frozen 50 and
 * current 30 passes online but fails offline.
 */
fun orderSnapshotAllowsCommit(
    factOrigin: OrderPaymentCommitFactOrigin,
    frozen: OrderPaymentMutationSnapshot,
    current: OrderPaymentMutationSnapshot
): Boolean {
    val frozenRemaining = frozen.canonicalRemainingAmount
    val frozenRevision = frozen.orderRevision
    val currentRemaining = current.canonicalRemainingAmount
    val currentRevision = current.orderRevision
    return if (factOrigin == OrderPaymentCommitFactOrigin.OFFLINE_CONFIRMED) {
        // compareTo ignores scale, so "10.0" and "10.00" count as equal. An unparseable frozen
        // value returns false from the whole function. An unparseable current value gives null,
        // which is not 0.
        currentRevision >= frozenRevision &&
            currentRemaining.toBigDecimalOrNull()?.compareTo(
                frozenRemaining.toBigDecimalOrNull() ?: return false
            ) == 0
    } else {
        // BigDecimal(String) throws on text that is not a number; runCatching turns that into
        // false.
        currentRevision >= frozenRevision &&
            runCatching {
                BigDecimal(currentRemaining).compareTo(BigDecimal(frozenRemaining)) <= 0
            }.getOrDefault(false)
    }
}

internal fun prepareReceipt(
    command: DeskCleaningCommand,
    rows: PreparedMutationRows
) {
    // The key is built from the shop, source and command id, so each command maps to a single
    // receipt key.
    val key = "desk_clean_receipt:${command.shopId}:${command.sourceSn}:${command.commandId}"
    KdsStateStore.put(rows, CoreKeyValueEntity(key, command.encode().toString()), null)
}

/**
 * targetOrderIds maps each target order to the original batch ids placed in it. One batch may be
 * listed under several targets. The result maps each target, in ascending id order, to old batch
 * id mapped to the rewritten batch copy. Exactly one target keeps the old id, and every other
 * target gets a fresh id from allocateDetailId.
 */
fun planSplitOrderBatches(
    shopId: Long,
    details: List<OrderInfoDetailEntity>,
    targetOrderIds: Map<Long, Set<Long>>,
    allocateDetailId: (Long, Int) -> Long
): LinkedHashMap<Long, Map<Long, OrderInfoDetailEntity>> {
    require(shopId > 0L && targetOrderIds.keys.all { orderId -> orderId > 0L })
    // A missing id throws here. Two batches with the same id collapse into one map entry, which
    // the size check on the next line catches.
    val oldById = details.associateBy { requireNotNull(it.id) }
    require(oldById.size == details.size) { "拆单批次身份重复" }
    // Every input batch must belong to the shop and to a positive order, even batches that no
    // target lists.
    details.forEach { detail ->
        require(detail.deptId == shopId && (detail.orderId ?: 0L) > 0L) { "拆单批次店铺或订单归属无效" }
    }
    // For every original batch, the target orders it is split into.
    val targetIdsByOldId = LinkedHashMap<Long, MutableList<Long>>()
    targetOrderIds.forEach { (targetId, detailIds) ->
        detailIds.forEach { detailId ->
            val detail = oldById[detailId] ?: throw IllegalArgumentException("拆单菜品缺少原批次")
            // Only listed batches need a positive lot number. A listed id with no matching batch
            // is rejected just above.
            require((detail.lotNum ?: 0) > 0) { "拆单原批次序号无效" }
            targetIdsByOldId.getOrPut(detailId) { mutableListOf() } += targetId
        }
    }
    // The original batch keeps its id in its own order if that order is a target, otherwise in the smallest target.
    val canonicalTargetIdsByOldId = targetIdsByOldId.mapValues { (oldId, targetIds) ->
        oldById.getValue(oldId).orderId?.takeIf { it in targetIds } ?: targetIds.minOrNull()!!
    }
    // Seeded with every old id so the allocator can never hand back an id an original batch still
    // uses.
    val allocatedNewIds = oldById.keys.toMutableSet()
    // The TreeMap iterates targets by ascending id. That fixes the order of allocateDetailId calls
    // and the order of the returned map.
    return TreeMap(targetOrderIds).mapValuesTo(LinkedHashMap()) { (targetId, oldIds) ->
        val orderedDetails = oldIds.map(oldById::getValue)
            .sortedWith(
                compareBy<OrderInfoDetailEntity> { it.orderId }
                    .thenBy { it.lotNum }
                    .thenBy { it.id }
            )
        // Lots already held by the target's own batches are reserved before any batch from another
        // order is placed.
        val allocatedLotNums = orderedDetails
            .filter { detail -> detail.orderId == targetId }
            .mapNotNull(OrderInfoDetailEntity::lotNum)
            .toMutableSet()
        orderedDetails.associate { detail ->
            val oldId = requireNotNull(detail.id)
            val sameOrder = detail.orderId == targetId
            var lot = requireNotNull(detail.lotNum)
            // A batch from another order keeps its lot unless that lot is taken. For example,
            // target 7 owning lots {1, 2} and receiving a foreign lot 2 renumbers it to 3, and a
            // second foreign lot 2 becomes 4.
            if (!sameOrder && lot in allocatedLotNums) {
                lot = (allocatedLotNums.maxOrNull() ?: 0) + 1
            }
            allocatedLotNums += lot
            // The target chosen above keeps the original id. For any other target, the new id must
            // be positive and not seen before, or the split is rejected.
            val detailId = if (canonicalTargetIdsByOldId.getValue(oldId) == targetId) {
                oldId
            } else {
                val newId = allocateDetailId(targetId, lot)
                require(newId > 0L && allocatedNewIds.add(newId)) { "拆单新批次主键重复" }
                newId
            }
            // The entry is keyed by the old id, so callers can trace each rewritten row back to
            // its source batch.
            oldId to detail.copy(id = detailId, orderId = targetId, lotNum = lot)
        }
    }
}

/**
 * Rebuilds a refund audit snapshot from the JSON that encode writes. A missing attempt id,
 * payments array, amount string or observed id list throws. A missing shop or order id reads as
 * zero and fails the final check. completedProcessId is read with getLong and may stay null.
 */
fun decode(value: String): OrderRefundAuditSnapshot {
    val json = requireNotNull(JSON.parseObject(value))
    val shopId = json.getLongValue("shopId")
    val orderId = json.getLongValue("orderId")
    val attemptId = requireNotNull(json.getString("attemptId"))
    // Each payments element is cast to JSONObject, so a non-object element throws
    // ClassCastException.
    val payments = requireNotNull(json.getJSONArray("payments")).map { item ->
        val row = item as JSONObject
        OrderRefundAuditPayment(
            paymentId = row.getLongValue("paymentId"),
            paidAmount = BigDecimal(requireNotNull(row.getString("paidAmount"))),
            refundAmount = BigDecimal(requireNotNull(row.getString("refundAmount"))),
            isCash = row.getBooleanValue("isCash")
        )
    }
    val refundAmount = BigDecimal(requireNotNull(json.getString("refundAmount")))
    // Each observed id goes through toString().toLong(), so a non-numeric entry throws
    // NumberFormatException.
    val observedPaymentIds = requireNotNull(json.getJSONArray("observedPaymentIds")).map { it.toString().toLong() }
    val snapshot = OrderRefundAuditSnapshot(
        shopId = shopId,
        orderId = orderId,
        attemptId = attemptId,
        payments = payments,
        observedPaymentIds = observedPaymentIds,
        refundAmount = refundAmount,
        createdAtMillis = json.getLongValue("createdAtMillis"),
        completedProcessId = json.getLong("completedProcessId")
    )
    // Failing any rule throws IllegalArgumentException. Rules: positive shop and order ids,
    // non-blank attempt id, unique payment ids, positive and unique observed ids, every payment
    // among the observed ids, and each refund between zero and its paid amount. The total refund
    // must equal the sum of payment refunds by compareTo, so "10.00" matches 4.5 plus 5.50.
    require(
        snapshot.shopId > 0L &&
            snapshot.orderId > 0L &&
            snapshot.attemptId.isNotBlank() &&
            snapshot.payments.map(OrderRefundAuditPayment::paymentId).distinct().size == snapshot.payments.size &&
            snapshot.observedPaymentIds.all { it > 0L } &&
            snapshot.observedPaymentIds.distinct().size == snapshot.observedPaymentIds.size &&
            snapshot.payments.all {
                it.paymentId in snapshot.observedPaymentIds &&
                    it.paymentId > 0L &&
                    it.paidAmount.signum() >= 0 &&
                    it.refundAmount.signum() >= 0 &&
                    it.refundAmount <= it.paidAmount
            } &&
            snapshot.refundAmount.compareTo(
                snapshot.payments.fold(BigDecimal.ZERO) { sum, payment -> sum + payment.refundAmount }
            ) == 0
    )
    return snapshot
}

/**
 * Writes the same field names decode reads, so a snapshot that passed decode's checks round-trips.
 */
fun encode(snapshot: OrderRefundAuditSnapshot): String {
    return JSON.toJSONString(
        JSONObject().apply {
            this["shopId"] = snapshot.shopId
            this["orderId"] = snapshot.orderId
            this["attemptId"] = snapshot.attemptId
            this["createdAtMillis"] = snapshot.createdAtMillis
            this["completedProcessId"] = snapshot.completedProcessId
            this["observedPaymentIds"] = snapshot.observedPaymentIds
            // Amounts are written with toPlainString so decode's BigDecimal(String) gets the exact
            // value back without exponent notation.
            this["refundAmount"] = snapshot.refundAmount.toPlainString()
            this["payments"] = snapshot.payments.map { payment ->
                JSONObject().apply {
                    this["paymentId"] = payment.paymentId
                    this["paidAmount"] = payment.paidAmount.toPlainString()
                    this["refundAmount"] = payment.refundAmount.toPlainString()
                    this["isCash"] = payment.isCash
                }
            }
        }
    )
}

/**
 * Accepts only a map whose keys are all strings, including an empty map. Anything else throws with
 * the value rendered as JSON in the message.
 */
fun objectRow(value: Any?): Map<String, Any?> {
    if (value is Map<*, *> && value.keys.all { it is String }) {
        @Suppress("UNCHECKED_CAST")
        return value as Map<String, Any?>
    }
    throw IllegalArgumentException("广告数组项不是对象 raw=${JSON.toJSONString(value)}")
}

/**
 * A lenient reader: a non-map row, a missing field or a value optional would reject all give null
 * instead of an exception.
 */
fun id(row: Any?, field: String): Long? {
    val map = row as? Map<*, *> ?: return null
    return try {
        // The single field is wrapped in a one-entry map so optional's typing and positivity rules
        // apply unchanged.
        optional(field, mapOf(field to map[field]))
    } catch (e: IllegalArgumentException) {
        null
    }
}

/**
 * The value of [field] in [row] as a positive whole id; an absent or null value gives null, any
 * other value that is not a positive whole number is rejected with IllegalArgumentException.
 */
fun optional(field: String, row: Map<String, Any?>): Long? {
    val value = row[field] ?: return null
    // Integer boxes convert directly. A BigDecimal passes only without a fractional part, so 3.0
    // gives 3 and 3.5 is rejected. Text is trimmed first, so " 42 " gives 42. Floating-point and
    // other types are always rejected.
    val id = when (value) {
        is Byte, is Short, is Int, is Long -> (value as Number).toLong()
        is BigDecimal -> runCatching { value.longValueExact() }.getOrNull()
        is String -> value.trim().toLongOrNull()
        else -> null
    }
    require(id != null && id > 0L) { "$field 不是有效编号 raw=$value" }
    return id
}

/**
 * Parses each raw table into object rows. Plan and material rows that fail are reported through
 * invalid and dropped. If any failed, loadRemote is called once, and every plan touched by a
 * failure has its plan and material rows replaced by the remote copy. Other tables are parsed
 * strictly, and a non-object row there throws out of prepare.
 */
fun prepare(
    raw: Map<String, List<Any?>>,
    loadRemote: () -> Map<String, List<Map<String, Any?>>>,
    enrich: (String, Map<String, Any?>) -> Unit,
    invalid: (String, Any?, Exception) -> Unit
): LinkedHashMap<String, List<Map<String, Any?>>> {
    // Records each failed advertisement row with its table, for choosing the plans to reload.
    val requested = ArrayList<Pair<String, Any?>>()
    val local = raw.mapValuesTo(LinkedHashMap()) { (table, rows) ->
        if (table !in setOf("ad_plan", "ad_material")) {
            rows.map { row -> objectRow(row) }
        } else {
            // Duplicates are counted over the raw rows, so every copy of a repeated id is dropped,
            // not only the later ones; two plans with id 5 both fail.
            val duplicateIds = rows.mapNotNull { row -> id(row, "id") }
                .groupingBy { it }
                .eachCount()
                .filterValues { it > 1 }
                .keys
            rows.mapNotNull { row ->
                try {
                    val parsed = objectRow(row)
                    // enrich runs before the duplicate check and so also sees rows that are then
                    // rejected.
                    enrich(table, parsed)
                    if (id(parsed, "id") in duplicateIds) {
                        throw IllegalArgumentException(
                            "Duplicate advertisement identity table=$table id=${parsed["id"]}"
                        )
                    }
                    parsed
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    requested += table to row
                    invalid(table, row, exception)
                    null
                }
            }
        }
    }
    // With no failed rows the remote source is never loaded.
    if (requested.isEmpty()) return local
    val remote = loadRemote()
    val remotePlans = remote["ad_plan"].orEmpty()
    val remoteMaterials = remote["ad_material"].orEmpty()
    val localPlans = raw["ad_plan"].orEmpty()
    val localMaterials = raw["ad_material"].orEmpty()
    val localPlanIds = localPlans.mapNotNull { row -> id(row, "id") }.toSet()
    val localMaterialIds = localMaterials.mapNotNull { row -> id(row, "id") }.toSet()
    // Plans whose rows are replaced by the remote copy.
    val target = linkedSetOf<Long>()
    // A failed plan with a readable id targets that plan. Without one, it targets every remote
    // plan missing locally. A failed material targets its own plan id, plus the plans of remote
    // materials with the same id. If it has neither id, it targets the plans of all remote
    // materials missing locally.
    requested.forEach { (table, row) ->
        val rowId = id(row, "id")
        if (table == "ad_plan") {
            if (rowId != null) {
                target += rowId
            } else {
                remotePlans.mapNotNull { remotePlan -> id(remotePlan, "id") }
                    .filterNot { it in localPlanIds }
                    .let(target::addAll)
            }
        } else {
            val planId = id(row, "planId")
            planId?.let(target::add)
            if (rowId != null) {
                remoteMaterials.filter { id(it, "id") == rowId }.mapNotNull { id(it, "planId") }
                    .let(target::addAll)
            } else if (planId == null) {
                remoteMaterials.filter { id(it, "id") !in localMaterialIds }
                    .mapNotNull { id(it, "planId") }
                    .let(target::addAll)
            }
        }
    }
    // Adds every plan that shares a material id with a targeted plan until nothing new is found.
    val allMaterials = remoteMaterials + localMaterials
    // Both local and remote materials link plans. If plan 1 is targeted and material 10 appears
    // under plans 1 and 2, plan 2 is added, and the next pass follows plan 2's materials. The loop
    // ends once a pass adds nothing, since the set only grows.
    do {
        val sizeBefore = target.size
        val linkedMaterialIds = allMaterials.filter { id(it, "planId") in target }
            .mapNotNull { id(it, "id") }
            .toSet()
        allMaterials.filter { id(it, "id") in linkedMaterialIds }
            .mapNotNull { id(it, "planId") }
            .let(target::addAll)
    } while (target.size != sizeBefore)
    val planScopeTables = mapOf("ad_plan" to "id", "ad_material" to "planId")
    // Tables outside the plan scope pass through as parsed. A row whose scope id cannot be read is
    // never in the target, so its local copy stays and a remote copy is never added.
    return local.mapValuesTo(LinkedHashMap()) { (table, rows) ->
        val scopeField = planScopeTables[table] ?: return@mapValuesTo rows
        rows.filter { id(it, scopeField) !in target } +
            remote[table].orEmpty().filter { id(it, scopeField) in target }
    }
}

/**
 * Returning Nothing lets callers use it after an elvis operator, as requireComplete does for
 * required ids.
 */
fun reject(message: String): Nothing = throw OrderSyncSnapshotIncompleteException(message)

/**
 * Keeps only the process rows that pass their checks, logging each dropped row, and returns a
 * bundle copy with the filtered processes and persistence records. Order matters: process ids from
 * the shop-and-order-filtered links decide which processes are checked, and the surviving
 * processes then filter the links and tasks.
 */
fun isolateProcessFacts(
    bundle: OrderSyncBundle,
    merchantId: Long,
    orderId: Long
): OrderSyncBundle {
    // Local helper that filters rows and logs each rejected row before dropping it.
    fun <T> valid(rows: List<T>, predicate: (T) -> Boolean): List<T> = rows.filter { row ->
        val isValid = predicate(row)
        if (!isValid) {
            CoreLogger.e(
                "OrderSyncSnapshot",
                "流程记录未复制 shopId=$merchantId orderId=$orderId row=$row",
                null
            )
        }
        isValid
    }

    val sourceRecords = bundle.processPersistence
    val validOrderLinks = valid(sourceRecords.links, processLinkFilter(merchantId, orderId))
    val linkedProcessIds = validOrderLinks.mapTo(HashSet()) { link -> link.processId }
    // Duplicates are found by whole-object equality, and the ids of processes that occur more than
    // once are handed to the completeness predicate.
    val duplicateProcesses = bundle.processes.groupingBy { it }.eachCount().filterValues { it > 1 }.keys
    val validProcesses = valid(bundle.processes) {
        ProcessCompletenessPredicate(
            duplicateProcesses.mapTo(HashSet()) { process -> process.id },
            merchantId,
            orderId,
            linkedProcessIds,
            bundle
        )(it)
    }
    val validProcessIds = validProcesses.mapTo(HashSet()) { it.id }
    // Links are filtered a second time so none points to a process that was just dropped.
    val validLinks = valid(validOrderLinks) { entity ->
        entity.processId in validProcessIds
    }
    val validTasks = valid(sourceRecords.tasks, SnapshotCompletenessSelector(merchantId, validProcessIds))
    // Boundaries are checked only for shop and a non-blank id; they are not tied to the order.
    val validBoundaries = valid(sourceRecords.boundaries) {
        it.deptId == merchantId && it.boundaryId.isNotBlank()
    }
    val validAcknowledgements = valid(sourceRecords.backendAcknowledgements, acknowledgementFilter(merchantId, orderId))
    val validRecords = OrderProcessPersistenceSnapshot(
        links = validLinks,
        boundaries = validBoundaries,
        tasks = validTasks,
        backendAcknowledgements = validAcknowledgements
    )
    return bundle.copy(processes = validProcesses, processPersistence = validRecords)
}

/**
 * Checks a sync bundle against the shop and throws OrderSyncSnapshotIncompleteException at the
 * first failure. Ownership and identity come first, then value ranges, then each child collection
 * in turn. A VOID order returns before the desk checks. A bundle that passes is returned with its
 * process facts filtered by isolateProcessFacts.
 */
fun requireComplete(
    bundle: OrderSyncBundle,
    merchantId: Long
): OrderSyncBundle {
    val items = bundle.items
    val deskRecord = bundle.deskRecord
    val details = bundle.details
    val closedDeskRecords = bundle.closedDeskRecords
    val order = bundle.order
    val authorizedVoidRetention = bundle.retainedVoid

    // The retention flag is accepted only together with VOID status.
    if (authorizedVoidRetention && order.orderStatus != "VOID") {
        reject("后台作废保留标记只能用于 VOID 订单")
    }
    val orderId = order.id?.takeIf { it > 0L } ?: reject("订单同步快照缺少有效订单主键")
    if (order.deptId != merchantId) {
        reject(
            "订单同步快照不属于当前店铺 orderId=$orderId " +
                "expected=$merchantId actual=${order.deptId}"
        )
    }
    // A flow config or held order, when present, must share the order id and the shop; a held
    // order must also not be deleted.
    bundle.orderFlowConfig?.let { configuration ->
        val configurationMerchantId = configuration.deptId
        if (configuration.id != orderId || configurationMerchantId == null || configurationMerchantId != merchantId) {
            reject("订单流程配置关联不正确 orderId=$orderId configId=${configuration.id} shopId=$configurationMerchantId")
        }
    }
    bundle.heldOrder?.let { heldOrder ->
        val heldMerchantId = heldOrder.deptId
        if (heldOrder.id != orderId || heldMerchantId == null || heldMerchantId != merchantId || heldOrder.isDeleted) {
            reject("挂单索引不属于当前订单或店铺 orderId=$orderId hold=$heldOrder")
        }
    }
    // A closed desk record may come from this order or from the order of the current desk record.
    val originOrderIds = setOfNotNull(orderId, deskRecord?.orderId)
    val closedDeskRecordIds = HashSet<Long?>()
    // HashSet.add returns false on a repeat, so two records with the same id, or both with a null
    // id, count as duplicates.
    val uniqueClosedDeskRecords = closedDeskRecords.filter { closedDeskRecordIds.add(it.id) }
    if (uniqueClosedDeskRecords.size != closedDeskRecords.size) {
        reject("原开桌关闭事实重复 orderId=$orderId")
    }
    closedDeskRecords.forEach { closedDeskRecord ->
        val closedMerchantId = closedDeskRecord.deptId
        val closedDeskRecordId = closedDeskRecord.id
        // A closed record must be in this shop, have a positive id different from the order's
        // current desk record, and come from an origin order. It also needs a non-blank close time
        // and the EMPTY flow status.
        val isComplete = closedMerchantId == merchantId &&
            (closedDeskRecordId ?: 0L) > 0L && closedDeskRecordId != order.deskRecordId &&
            closedDeskRecord.orderId in originOrderIds &&
            !closedDeskRecord.closeTime.isNullOrBlank() &&
            closedDeskRecord.deskFlowStatus == "EMPTY"
        if (!isComplete) {
            reject("原开桌关闭事实无效 orderId=$orderId record=$closedDeskRecord")
        }
    }

    val orderType = order.orderType
    if (OrderType.fromValue(orderType) == null) {
        reject("订单同步快照订单类型无效 orderId=$orderId type=$orderType")
    }
    val orderStatus = order.orderStatus
    val statusMatches = OrderLifecycleStatus.entries.any { it.storageValue == orderStatus }
    if (!statusMatches) {
        reject("订单同步快照生命周期无效 orderId=$orderId status=$orderStatus")
    }
    // The currency scale must be 0 to 3 decimal places.
    val currencyScale = order.currencyPoint
    if (currencyScale !in 0..3) {
        reject("订单同步快照货币小数位数无效 orderId=$orderId currencyPoint=$currencyScale")
    }
    val calculationValid = ShopCurrencyCalculation.entries.any {
        it.value == order.currencyCalculation
    }
    if (!calculationValid) {
        reject(
            "订单同步快照金额计算方案无效 orderId=$orderId " +
                "currencyCalculation=${order.currencyCalculation}"
        )
    }
    // Null order amounts are allowed and any negative one is rejected; requireFirst is false, so a
    // null total also passes.
    requireNonNegativeAmounts(
        orderId,
        "订单金额",
        listOf(
            order.totalAmount, order.couponAmount,
            order.discountAmount, order.payAmount, order.changeAmount,
            order.actualAmount, order.discountValue, order.discountDiffAmount,
            order.serviceRate, order.serviceFee, order.settleAmount,
            order.additionalFee, order.taxAmount, order.goodsIncome
        ),
        false
    )

    // Batch ids are collected in order so duplicates can be caught after each batch's link is
    // checked.
    val detailIds = details.map { detail ->
        val id = detail.id
        if (id == null || id <= 0L) {
            reject("订单同步批次缺少有效主键 orderId=$orderId")
        }
        if (detail.orderId != orderId || detail.deptId != merchantId) {
            reject(
                "订单同步批次关联不完整 orderId=$orderId detailId=$id"
            )
        }
        id
    }
    val detailIdSet = detailIds.toSet()
    if (detailIdSet.size != details.size) {
        reject("订单同步快照包含重复批次 orderId=$orderId")
    }

    // An item must point to a batch present in this same bundle; refundCount is checked only when
    // set, and mealedCount appears only in the message.
    val menuItemIds = items.map { item ->
        val id = item.id
        if (id == null || id <= 0L) {
            reject("订单同步菜品缺少有效主键 orderId=$orderId")
        }
        if (
            item.orderId != orderId ||
            item.deptId != merchantId ||
            item.detailId !in detailIdSet
        ) {
            reject(
                "订单同步菜品关联不完整 orderId=$orderId itemId=$id detailId=${item.detailId}"
            )
        }
        if (
            !HandlerCompat.isValidStoredQuantity(item.quantity, item.weightDishes) ||
            item.refundCount?.let {
                HandlerCompat.isValidStoredQuantity(it, item.weightDishes)
            } == false
        ) {
            reject(
                "订单同步菜品数量无效 orderId=$orderId itemId=$id " +
                    "quantity=${item.quantity} refund=${item.refundCount} mealed=${item.mealedCount}"
            )
        }
        id
    }
    requireUniqueIds(orderId, "菜品", menuItemIds)
    val setMealIds = bundle.packageItems.map { item ->
        val id = item.id
        if (id == null || id <= 0L) {
            reject("订单同步套餐缺少有效主键 orderId=$orderId")
        }
        if (
            item.orderId != orderId ||
            item.deptId != merchantId ||
            item.detailId !in detailIdSet
        ) {
            reject("订单同步套餐关联不完整 orderId=$orderId itemId=$id detailId=${item.detailId}")
        }
        // A null package quantity or refund count is treated as zero, so only negative values are
        // rejected.
        val quantity = item.quantity ?: 0
        val refundCount = item.refundCount ?: 0
        if (quantity < 0 || refundCount < 0) {
            reject("订单同步套餐数量无效 orderId=$orderId itemId=$id quantity=${item.quantity} refund=${item.refundCount} mealed=${item.mealedCount}")
        }
        id
    }
    requireUniqueIds(orderId, "套餐", setMealIds)
    val paymentIds = bundle.payments.map { payment ->
        val id = payment.id
        if (id == null || id <= 0L) {
            reject("订单同步支付记录缺少有效主键 orderId=$orderId")
        }
        if (payment.orderId != orderId || payment.deptId != merchantId) {
            reject("订单同步支付记录关联不完整 orderId=$orderId paymentId=$id")
        }
        // Staff ids may be null but may not be zero or negative.
        listOf(payment.collectionStaffId, payment.refundStaffId).forEach { staffId ->
            if (staffId != null && staffId <= 0L) {
                reject("订单同步支付员工主键无效 orderId=$orderId paymentId=$id collectionStaffId=${payment.collectionStaffId} refundStaffId=${payment.refundStaffId}")
            }
        }
        if (PayStatus.fromValue(payment.payStatus) == null) {
            reject("订单同步支付状态无效 orderId=$orderId paymentId=$id status=${payment.payStatus}")
        }
        // requireFirst is true, so a payment must carry a totalAmount; the other amounts may be
        // null but not negative.
        requireNonNegativeAmounts(
            orderId,
            "支付记录 paymentId=$id",
            listOf(
                payment.totalAmount, payment.feeRate,
                payment.feeAmount, payment.confirmedChangeAmount,
                payment.refundedAmount
            ),
            true
        )
        // Cannot fail here, since the check above already rejected a null total.
        val originalAmount = requireNotNull(payment.totalAmount)
        val refundedAmount = payment.refundedAmount
        // Confirmed change or refunded amount above the original collection is rejected; for
        // example, 100 collected with 120 refunded fails.
        if (
            payment.confirmedChangeAmount > originalAmount ||
            (refundedAmount != null && refundedAmount > originalAmount)
        ) {
            reject("支付找零或退款超过原收款 orderId=$orderId paymentId=$id payment=$payment")
        }
        id
    }
    requireUniqueIds(orderId, "支付记录", paymentIds)
    val paymentIdSet = paymentIds.toSet()
    // A transaction is linked through its payment id, which must belong to a payment in this
    // bundle; it does not carry its own order check.
    val transactionIds = bundle.paymentTransactions.map { transaction ->
        val id = transaction.id
        if (id == null || id <= 0L) {
            reject("订单同步支付流水缺少有效主键 orderId=$orderId")
        }
        if (
            transaction.paymentId !in paymentIdSet ||
            transaction.deptId != merchantId
        ) {
            reject(
                "订单同步支付流水关联不完整 orderId=$orderId " +
                    "transactionId=$id paymentId=${transaction.paymentId}"
            )
        }
        if (PaymentTransactionState.fromValue(transaction.transactionState) == null) {
            reject("订单同步支付流水状态无效 orderId=$orderId transactionId=$id status=${transaction.transactionState}")
        }
        if (PayStatus.fromValue(transaction.payStatus) == null) {
            reject("订单同步支付流水付款状态无效 orderId=$orderId transactionId=$id status=${transaction.payStatus}")
        }
        // Fees are whole Long values; a null fee reads as zero and passes.
        if ((transaction.actualFee ?: 0L) < 0L || (transaction.totalFee ?: 0L) < 0L) {
            reject("订单同步支付流水金额无效 orderId=$orderId transactionId=$id")
        }
        id
    }
    requireUniqueIds(orderId, "支付流水", transactionIds)
    val taxRecordIds = bundle.taxRecords.map { record ->
        val id = record.id
        if (id == null || id <= 0L) {
            reject("订单同步税费记录缺少有效主键 orderId=$orderId")
        }
        if (record.orderId != orderId || record.deptId != merchantId) {
            reject("订单同步税费记录关联不完整 orderId=$orderId recordId=$id")
        }
        id
    }
    requireUniqueIds(orderId, "税费记录", taxRecordIds)
    val additionalFeeIds = bundle.additionalRecords.map { record ->
        val id = (record as OrderAdditionalRecordEntity).id
        if (id == null || id <= 0L) {
            reject("订单同步附加费记录缺少有效主键 orderId=$orderId")
        }
        if (record.orderId != orderId || record.deptId != merchantId) {
            reject("订单同步附加费记录关联不完整 orderId=$orderId recordId=$id")
        }
        id
    }
    requireUniqueIds(orderId, "附加费记录", additionalFeeIds)

    // Unless retention is authorized, a VOID order may carry no items, package items, batches,
    // payments or transactions. Tax and additional-fee records are not part of this check.
    if (orderStatus == "VOID") {
        if (
            !authorizedVoidRetention &&
            (items.isNotEmpty() || bundle.packageItems.isNotEmpty() || details.isNotEmpty() ||
                bundle.payments.isNotEmpty() || bundle.paymentTransactions.isNotEmpty())
        ) {
            reject("作废订单不能携带菜品或支付事实 orderId=$orderId")
        }
        return isolateProcessFacts(bundle, merchantId, orderId)
    }

    // The desk context is strict for dine-in orders or any order with a desk id. A desk record id
    // alone, as on a take-out order, still requires a matching desk record but not a desk match.
    val strictDeskContext = OrderType.fromValue(orderType) == OrderType.DINE_IN ||
        order.deskId != null
    val orderDeskRecordId = order.deskRecordId
    if (strictDeskContext || orderDeskRecordId != null) {
        val requiredDeskRecordId = orderDeskRecordId?.takeIf { recordId -> recordId > 0L }
            ?: reject("桌台订单缺少有效开桌记录主键 orderId=$orderId")
        val snapshot = deskRecord
            ?: reject("桌台订单缺少开桌记录快照 orderId=$orderId recordId=$requiredDeskRecordId")
        val deskIdentityComplete = snapshot.id == requiredDeskRecordId &&
            snapshot.deptId == merchantId
        if (!deskIdentityComplete) {
            reject("桌台订单开桌记录关联不完整 orderId=$orderId recordId=$requiredDeskRecordId")
        }
        if (strictDeskContext) {
            val deskId = snapshot.deskId
            val orderDeskId = order.deskId
            // An order without a desk id accepts any desk on the record, but the record itself
            // must name a desk.
            val matchesDeskContext = deskId != null && (orderDeskId == null || orderDeskId == deskId)
            if (!matchesDeskContext) {
                reject("桌台订单开桌上下文不完整 orderId=$orderId recordId=$requiredDeskRecordId deskId=$deskId dinerNumber=${snapshot.dinerNumber}")
            }
        }
    }
    return isolateProcessFacts(bundle, merchantId, orderId)
}

fun requireUniqueIds(
    orderId: Long,
    recordName: String,
    ids: List<Long>
) {
    // Distinct size is compared, so any repeated id, not only adjacent ones, is rejected.
    if (ids.size != ids.distinct().size) {
        reject("订单同步快照包含重复$recordName orderId=$orderId")
    }
}

/**
 * Passes when every non-null value is zero or more and, if requireFirst is set, the first value is
 * present. For example, a null total is fine for the order but rejected for a payment.
 */
fun requireNonNegativeAmounts(
    orderId: Long,
    scope: String,
    values: List<BigDecimal?>,
    requireFirst: Boolean
) {
    if ((!requireFirst || values.firstOrNull() != null) &&
        values.all { it == null || it.signum() >= 0 }
    ) {
        return
    }
    reject("订单同步快照${scope}无效 orderId=$orderId")
}

/**
 * With network-first enabled, any member-pay payment is refused with a localized
 * OrderMutationRejectedException. Other channels, or the disabled setting, return without effect.
 */
fun requireOriginalMemberRefund(
    payment: OrderPaymentEntity,
    networkFirstEnabled: Boolean
) {
    if (!networkFirstEnabled) return
    if (PaymentChannelCode.fromValue(payment.payType) != PaymentChannelCode.MEMBER_PAY) return
    // The message comes from the application context, so this path throws IllegalStateException if
    // CoreDatabaseManager was never prepared.
    val context = CoreDatabaseManager.applicationContext
        ?: throw IllegalStateException("CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)")
    throw OrderMutationRejectedException(
        "MEMBER_REFUND_ORIGINAL_ONLY",
        context.getString(R.string.core_member_refund_original_only),
        false
    )
}

/**
 * Only PAID payments are offered to Impl23.refundableAmounts, with their id, total and cash flag;
 * for those, a missing id or total throws. Payments absent from its result are returned unchanged,
 * including non-PAID ones.
 */
fun confirmChange(
    payments: List<OrderPaymentEntity>,
    changeAmount: BigDecimal,
    confirmedAt: String
): List<OrderPaymentEntity> =
    Impl23.refundableAmounts(
        payments.filter { PayStatus.fromValue(it.payStatus) == PayStatus.PAID }.map {
            PaymentRefundAmountPolicy.PaymentSnapshot(
                requireNotNull(it.id),
                requireNotNull(it.totalAmount),
                it.payType == "CASH"
            )
        },
        changeAmount
    ).let { refundable ->
        payments.map { payment ->
            val refundableAmount = refundable[payment.id] ?: return@map payment
            // A negative total is treated as zero before the refundable part is subtracted.
            val total = requireNotNull(payment.totalAmount).max(BigDecimal.ZERO)
            // The confirmed change is what the payment cannot refund; a total of 100 with 80
            // refundable gives 20.
            val change = total - refundableAmount
            // The confirmation time is set only when the change is positive and becomes null
            // otherwise.
            payment.copy(
                confirmedChangeAmount = change,
                confirmedChangeTime = confirmedAt.takeIf { change.signum() > 0 }
            )
        }
    }

/**
 * Sums confirmed change over PAID payments only; an empty list or no PAID payment gives zero.
 */
fun confirmedChange(payments: List<OrderPaymentEntity>): BigDecimal {
    var total = BigDecimal.valueOf(0L)
    payments.forEach { payment ->
        if (PayStatus.fromValue(payment.payStatus) == PayStatus.PAID) {
            total += payment.confirmedChangeAmount
        }
    }
    return total
}

fun projectBackendChange(
    target: OrderInfoEntity,
    payments: List<OrderPaymentEntity>
): List<OrderPaymentEntity> {
    val change = target.changeAmount ?: BigDecimal.ZERO
    // A null or non-positive order change leaves the payments untouched.
    if (change.signum() <= 0) return payments
    // The order's settle time is used as the confirmation time, or an empty string when there is
    // none.
    val confirmed = confirmChange(payments, change, target.settleTime.orEmpty())
    val currentPayments = payments.associateBy { it.id }
    return confirmed.map {
        // A time already on the incoming payment wins over the new one, and a blank new time
        // becomes null. A payment confirmed earlier keeps its first time.
        val confirmedAt = currentPayments[it.id]?.confirmedChangeTime
            ?: it.confirmedChangeTime?.takeIf { value -> value.isNotBlank() }
        it.copy(confirmedChangeTime = confirmedAt)
    }
}

/**
 * Returns the current cache rows to keep beside the incoming rows for one shop. Rows whose keys
 * the incoming set rewrites are dropped. When incoming carries a confirmed list, only rows whose
 * key ends in a listed role id survive.
 */
fun retainedRolePermissionCacheRows(
    shopId: Long,
    current: List<CoreKeyValueEntity>,
    incoming: List<CoreKeyValueEntity>
): List<CoreKeyValueEntity> {
    require(shopId > 0L)
    val prefix = "pos.role_permission.$shopId."
    val confirmedListKey = prefix + "confirmed_list"
    // Every key, current or incoming, must belong to this shop's prefix, otherwise
    // IllegalArgumentException.
    require((current + incoming).all { it.key.startsWith(prefix) })
    val incomingKeys = incoming.mapTo(HashSet()) { it.key }
    val confirmedRow = incoming.firstOrNull { it.key == confirmedListKey }
    // The confirmed list must be a JSON array of positive ids; any other element throws.
    val confirmedIds = confirmedRow?.let { row ->
        requireNotNull(JSON.parseArray(row.value)).mapTo(HashSet()) { item ->
            requireNotNull(item?.toString()?.toLongOrNull()?.takeIf { it > 0L })
        }
    }
    // With prefix pos.role_permission.3., list [5, 7] and incoming key 7, current rows 5, 6 and 7
    // leave only 5. Without a confirmed list, every current row not rewritten is kept.
    return current.filter { row ->
        row.key !in incomingKeys &&
            (confirmedIds == null || row.key.removePrefix(prefix).toLongOrNull() in confirmedIds)
    }
}
