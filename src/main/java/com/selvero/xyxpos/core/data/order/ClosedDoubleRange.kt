/*
 * Helpers for the order sync: strict readers of sync JSON fields, decoding of stored table-clear
 * tasks and pending settlement ids, repricing of open orders from the goods catalog,
 * payment-receipt identity checks, operator lookup, and approval decisions for scanned batches.
 * Most of them compare the shop id of each record they read and drop or reject rows of another
 * shop. The scope-bound ones check the shop scope before and after their work, so a switch midway
 * throws instead of returning data of the old scope.
 */
@file:JvmName("ClosedDoubleRange")
@file:JvmMultifileClass

package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInfoCacheSnapshot
import com.selvero.xyxpos.core.data.goods.key
import com.selvero.xyxpos.core.data.goods.row
import com.selvero.xyxpos.core.data.member.MemUserEntity
import com.selvero.xyxpos.core.data.member.MemberProfileRequestStore
import com.selvero.xyxpos.core.data.member.MemberRemoteRepository
import com.selvero.xyxpos.core.data.order.AutoTableClearTask
import com.selvero.xyxpos.core.data.order.MutationSqlPlan
import com.selvero.xyxpos.core.data.order.OrderApprovalStatus
import com.selvero.xyxpos.core.data.order.OrderCurrentPricingItems
import com.selvero.xyxpos.core.data.order.OrderFlowConfigEntity
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus
import com.selvero.xyxpos.core.data.order.OrderMoneyCalculationContext
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.order.OrderPaymentEntity
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.canPass
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.payment.RoomPaymentCreationIntentPersistence
import com.selvero.xyxpos.core.data.shop.ShopCurrencyCalculation
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource
import com.selvero.xyxpos.core.data.shop.isSelfService
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.sync.recovery.record
import java.math.BigDecimal
import java.util.concurrent.CancellationException

fun boolean(value: Any?, field: String): Boolean? {
    // A null value passes as null. Any other type, such as the string "true", throws.
    require(value == null || value is Boolean) { "Invalid sync boolean field=$field value=$value" }
    return value as Boolean?
}

/**
 * Each stored string that fails to parse or names another shop goes to onInvalid and is skipped,
 * so one bad entry does not lose the rest. The result maps each raw string to its task.
 */
fun decodeAutoTableClearTasks(
    shopId: Long,
    stored: Set<String>,
    onInvalid: (String, Exception) -> Unit,
): Map<String, AutoTableClearTask> {
    require(shopId > 0L)
    return stored.mapNotNull { raw ->
        try {
            val task = requireAutoTableClearTask(raw)
            require(task.shopId == shopId) {
                "\u81ea\u52a8\u6e05\u53f0\u4efb\u52a1\u5b58\u50a8\u5e97\u94fa\u4e0d\u5339\u914d expected=$shopId actual=${task.shopId}"
            }
            raw to task
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            onInvalid(raw, e)
            null
        }
    }.toMap()
}

fun fromOrder(
    order: OrderInfoEntity,
): OrderMoneyCalculationContext {
    return OrderMoneyCalculationContext(
        decimalPlaces = order.currencyPoint,
        calculation = ShopCurrencyCalculation.Companion.resolve(order.currencyCalculation),
    )
}

/**
 * Only builds the exception; callers throw it.
 */
fun invalid(field: String, value: Any?, cause: RuntimeException?): IllegalArgumentException {
    return IllegalArgumentException("Invalid sync number field=$field value=$value", cause)
}

/**
 * True for a DESK request whose status is TO_BE_CLEANED, or DINING with a record flow status of
 * INIT or PAY, when desk and record belong to this shop and to each other, and a settled order in
 * settledOrders points at the same record and desk.
 */
fun isDerivedDeskRequest(request: JSONObject, settledOrders: ArrayList<JSONObject>, shopId: Long): Boolean {
    if (request.getString("kind") != "DESK") {
        return false
    }
    val body = request.getJSONObject("body") ?: return false
    val desk = body.getJSONObject("desk") ?: return false
    val record = body.getJSONObject("record") ?: return false
    val diningUnpaid = body.getString("status") == "DINING" &&
        setOf("INIT", "PAY").contains(record.getString("orderFlowStatus"))
    if (body.getString("status") != "TO_BE_CLEANED" && !diningUnpaid) {
        return false
    }
    val recordId = record.getLongValue("id")
    val deskId = desk.getLongValue("id")
    // getLongValue reads missing ids as 0, and those fail here.
    if (recordId <= 0L || deskId <= 0L ||
        record.getLongValue("deptId") != shopId ||
        desk.getLongValue("deptId") != shopId ||
        record.getLongValue("deskId") != deskId
    ) {
        return false
    }
    return settledOrders.any { order ->
        order.getLongValue("deptId") == shopId &&
            order.getString("orderStatus") == "SETTLE" &&
            order.getLongValue("deskRecordId") == recordId &&
            order.getLongValue("deskId") == deskId
    }
}

/**
 * Exact conversion to Long. An Int 5 gives 5. A Double 5.0 throws even though it is whole. A
 * BigInteger goes through BigDecimal and throws when it is out of Long range. A BigDecimal 1.5
 * throws because longValueExact rejects a fraction.
 */
fun long(value: Any?, field: String): Long? {
    if (value == null) {
        return null
    }
    if (value is Long) {
        return value
    }
    if (value is Int || value is Short || value is Byte) {
        return (value as Number).toLong()
    }
    if (value is Double || value is Float) {
        throw invalid(field, value, null)
    }
    if (value !is Number) {
        throw invalid(field, value, null)
    }
    return try {
        BigDecimal(value.toString()).longValueExact()
    } catch (e: ArithmeticException) {
        throw invalid(field, value, e)
    } catch (e: NumberFormatException) {
        throw invalid(field, value, e)
    }
}

fun mergePendingOrderIds(
    snapshot: String?,
    currentIds: List<Long>,
    shopId: Long,
    onInvalid: (String, Exception) -> Unit,
): List<Long> {
    return try {
        // A snapshot without a shopId reads as 0 and fails this check. Parse errors are caught
        // below too.
        require(snapshot == null || JSON.parseObject(snapshot).getLongValue("shopId") == shopId)
        pendingOrderIds(snapshot, currentIds)
    } catch (e: Exception) {
        // On a bad snapshot the current ids are kept alone, with duplicates dropped.
        onInvalid(snapshot ?: "", e)
        currentIds.distinct()
    }
}

/**
 * True when a row that [pending] guards is also guarded by [candidate] and either side changes it.
 */
fun overlaps(candidate: MutationSqlPlan, pending: MutationSqlPlan): Boolean {
    // If pending guards query Q with before != after and candidate also guards Q, the result is
    // true even when the candidate leaves Q unchanged. If both leave every shared query unchanged,
    // the result is false.
    val pendingByQuery = pending.guards.associateBy { it.query }
    return candidate.guards.any { guard ->
        val other = pendingByQuery[guard.query]
        other != null && (guard.before != guard.after || other.before != other.after)
    }
}

/**
 * Snapshot ids come first, and distinct keeps each id at its first position: snapshot [3, 1] with
 * current [1, 2] gives [3, 1, 2]. A non-numeric entry throws NumberFormatException, and a missing
 * array leaves only the current ids.
 */
fun pendingOrderIds(snapshot: String?, currentIds: List<Long>): List<Long> {
    val pending = snapshot
        ?.let { JSON.parseObject(it).getJSONArray("settlementDeskOrderIds") }
        ?.map { it.toString().toLong() }
    return (pending.orEmpty() + currentIds).distinct()
}

/**
 * Reprices the items of an open order from the current catalog, keeping stored amounts that are still equal.
 */
fun project(
    order: OrderInfoEntity,
    items: List<OrderGoodsItemEntity>,
    packages: List<OrderPackageItemEntity>,
    catalog: GoodsInfoCacheSnapshot,
): OrderCurrentPricingItems {
    val deptId = order.deptId
    val status = OrderLifecycleStatus.requireFromStorageValue(order.orderStatus)
    // Finished orders keep their stored prices, and both pairs of lists are the same.
    if (status in OrderLifecycleStatus.terminalStatuses) {
        return OrderCurrentPricingItems(items, packages, items, packages)
    }
    val currencyPoint = order.currencyPoint
    val calculation = ShopCurrencyCalculation.Companion.resolve(order.currencyCalculation)
    require(currencyPoint in 0..3) {
        "\u8ba2\u5355\u91d1\u989d\u7cbe\u5ea6\u5fc5\u987b\u5728 0 \u5230 3 \u4f4d\u4e4b\u95f4"
    }
    val pricedItems = items.map { item ->
        val specId = item.specId
        val goodsId = item.goodsId
        // An item whose price was changed by hand is never repriced.
        if (item.tempPriceChange == true) {
            return@map item
        }
        val goods = catalog.goodsById[goodsId]?.takeIf { it.deptId == deptId } ?: return@map item
        val spec = catalog.specificationRelationsById[specId]
            ?.takeIf { it.deptId == deptId && it.goodsId == goodsId }
        // An item that names a specification the catalog lacks for this goods and shop stays as it
        // is, rather than being priced from the goods.
        if ((specId ?: 0L) > 0L && spec == null) {
            return@map item
        }
        // A negative price keeps the stored item.
        val price = (spec?.price ?: goods.price)?.takeIf { it.signum() >= 0 } ?: return@map item
        // specification discount settings override the goods' ones
        val discountStatus = spec?.discountStatus ?: goods.discountStatus
        val rate = spec?.discountRate ?: goods.discountRate
        val basePrice = CoreMoneyFormatter.round(price.max(BigDecimal.ZERO), currencyPoint, calculation)
        // A rate outside 1..100 means no discount, whatever discountStatus says.
        val discountRate = rate?.takeIf { it in 1..100 }
        // With base 20.00, rate 15 and currencyPoint 2, the result is 20.00 × 85 / 100 = 17.00,
        // the discount amount is 3.00, and hasDiscount is true.
        val discountedPrice = if (discountStatus == true && discountRate != null) {
            basePrice.multiply(BigDecimal.valueOf((100 - discountRate).toLong()))
                .divide(BigDecimal.valueOf(100L))
                .setScale(currencyPoint, calculation.roundingMode)
        } else {
            basePrice
        }
        val discountAmount = CoreMoneyFormatter.subtractRounded(basePrice, discountedPrice, currencyPoint, calculation)
            .max(BigDecimal.ZERO)
        val hasDiscount = discountAmount.signum() > 0
        // The VIP price falls back from the specification to the goods to the base price.
        val vipPrice = spec?.vipPrice ?: goods.vipPrice ?: basePrice
        item.copy(
            price = retainAmount(item.price, basePrice),
            discountPrice = retainAmount(item.discountPrice, discountedPrice),
            vipPrice = retainAmount(item.vipPrice, vipPrice),
            discountStatus = hasDiscount,
            discountRate = discountRate,
        )
    }
    // Packages take only the rounded catalog price. A package that is missing, of another shop, or
    // priced below zero is kept as it is.
    val pricedPackages = packages.map { item ->
        val goodsPackage = catalog.packagesById[item.packageId]?.takeIf { it.deptId == deptId } ?: return@map item
        val price = goodsPackage.price?.takeIf { it.signum() >= 0 } ?: return@map item
        item.copy(price = retainAmount(item.price, CoreMoneyFormatter.round(price, currencyPoint, calculation)))
    }
    // Both the stored and the repriced lists are returned, so a caller can compare them.
    return OrderCurrentPricingItems(items, packages, pricedItems, pricedPackages)
}

fun requireAutoTableClearTask(raw: String): AutoTableClearTask {
    // org.json's getLong throws JSONException for a missing or non-numeric key before the
    // positivity check is reached.
    val json = org.json.JSONObject(raw)
    val shopId = json.getLong("shopId")
    val deskId = json.getLong("deskId")
    val deskRecordId = json.getLong("deskRecordId")
    val executeAtMillis = json.getLong("executeAtMillis")
    val task = AutoTableClearTask(shopId, deskId, deskRecordId, executeAtMillis)
    require(shopId > 0L && deskId > 0L && deskRecordId > 0L && executeAtMillis > 0L) {
        "\u81ea\u52a8\u6e05\u53f0\u4efb\u52a1\u5185\u5bb9\u6216\u8eab\u4efd\u635f\u574f"
    }
    return task
}

fun requireMaster(token: ShopDataScopeToken) {
    ShopDataScope.requireUnchanged(token)
    // Passes only while this station holds local order authority for the unchanged scope.
    check(OrderSyncBridge.resolveOrderMutationAuthority(token) == OrderMutationAuthorityMode.LOCAL_AUTHORITY) {
        "MASTER_CHANGED"
    }
}

/**
 * Loads the stored payment receipt, recording it first from the persisted payment attempt when it is missing.
 */
internal fun requireReceipt(
    paymentId: Long,
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
): org.json.JSONObject {
    ShopDataScope.requirePublishedBinding(token)
    val dao = database.coreKeyValueDao()
    val shopId = token.shopId
    // When no receipt is stored, the persisted creation attempt for this remote payment is
    // recorded first and the key is read again. requireNotNull throws if the recording did not
    // write that key.
    val receiptKey = "master_payment_receipt:v1:$shopId:$paymentId"
    val value = dao.getByKey(receiptKey)?.value ?: run {
        val attempt = RoomPaymentCreationIntentPersistence(database, token).loadByRemotePayment(shopId, paymentId)
        val persisted = attempt?.let {
            val intent = it.intent
            // The stored attempt must belong to this shop and payment.
            require(intent.shopId == shopId && intent.remotePaymentId == paymentId)
            Pair(
                Impl23.requirePersistedRemotePayment(it),
                it.operation.channelSnapshot
            )
        }
        // No stored receipt and no persisted attempt throws PAYMENT_RECEIPT_MISSING.
        requireNotNull(persisted) { "PAYMENT_RECEIPT_MISSING" }
        record(persisted.first, persisted.second, token, database)
        requireNotNull(dao.getByKey(receiptKey)).value
    }
    ShopDataScope.requirePublishedBinding(token)
    return org.json.JSONObject(value)
}

fun requireScanIdentity(
    paymentId: Long,
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    transactionId: String,
    channelCode: String,
) {
    requireMaster(token)
    require(paymentId > 0L && !transactionId.isBlank() && !channelCode.isBlank())
    val receipt = requireReceipt(paymentId, database, token)
    val payment = PayStatus.decodeResult(receipt.getJSONObject("payment"))
    // The payment id, the shop, the transaction id and the channel code must all match the
    // receipt. Any difference throws.
    require(
        payment.id == paymentId &&
            payment.shopId == token.shopId &&
            payment.transactionId == transactionId &&
            receipt.getString("channelCode") == channelCode
    ) { "PAYMENT_SCAN_IDENTITY_MISMATCH" }
}

fun resolve(database: CoreRoomDatabase, token: ShopDataScopeToken, memberId: Long?): Pair<Long, String?>? {
    ShopDataScope.requireUnchanged(token)
    // On the POS this gives the current staff identity. In self-service it gives the member id
    // with the name from the cached member profile. A null or non-positive memberId gives null,
    // and a missing or blank name gives a null name.
    val identity = if (!isSelfService(token)) {
        PosStaffSession.loadCurrentStaffIdentitySnapshot(database, token)
    } else {
        memberId?.takeIf { it > 0L }?.let { id ->
            val shopId = token.shopId
            ShopDataScope.requireUnchanged(shopId)
            val member = (MemberRemoteRepository.memberProfileRequests.session as Map<*, *>)[
                MemberProfileRequestStore.CacheKey(shopId, id)
            ] as MemUserEntity?
            val name = member?.takeIf { it.id == id }?.name?.trim()?.takeIf { it.isNotBlank() }
            Pair(id, name)
        }
    }
    ShopDataScope.requireUnchanged(token)
    return identity
}

fun retainAmount(current: BigDecimal?, resolved: BigDecimal): BigDecimal {
    // Equality uses compareTo, so a stored 10.0 against a resolved 10.00 keeps 10.0 with its
    // scale. A stored 10.5 gives 10.00.
    return current?.takeIf { it.compareTo(resolved) == 0 } ?: resolved
}

/**
 * An ORDER request's body is itself a JSON string, and only the orderInfo of this shop with status
 * SETTLE is kept.
 */
fun settledOrders(shopId: Long, requests: List<JSONObject>): ArrayList<JSONObject> {
    return requests
        .filter { it.getString("kind") == "ORDER" }
        .map { JSON.parseObject(it.getString("body")).getJSONObject("orderInfo") }
        .filterTo(ArrayList()) { it.getLongValue("deptId") == shopId && it.getString("orderStatus") == "SETTLE" }
}

fun shouldApprove(
    order: OrderInfoEntity,
    detail: OrderInfoDetailEntity,
    flowConfig: OrderFlowConfigEntity?,
    payments: List<OrderPaymentEntity>,
    shopId: Long,
): Boolean {
    // Auto approval needs autoReceiving on; ids that match the order and shop; a batch from a scan
    // with no sourceSn and still INIT; and an order that is not finished. Then AFTER pay or
    // reception pay approves, and BEFORE depends on canPass. Any other pay model gives false.
    if (flowConfig?.autoReceiving != true) {
        return false
    }
    val orderId = order.id ?: return false
    if (order.deptId != shopId || detail.deptId != shopId || detail.orderId != orderId) {
        return false
    }
    val payModel = flowConfig.payModel
    if (flowConfig.deptId != shopId || flowConfig.id != orderId) {
        return false
    }
    val fromScan = ShopScanConfigSource.fromValue(detail.source) == ShopScanConfigSource.SCAN &&
        detail.sourceSn.isNullOrBlank()
    if (!fromScan || detail.approveStatus != "INIT") {
        return false
    }
    val status = OrderLifecycleStatus.requireFromStorageValue(order.orderStatus)
    if (status in OrderLifecycleStatus.terminalStatuses) {
        return false
    }
    if (payModel == "AFTER" || order.receptionPay == true) {
        return true
    }
    if (payModel == "BEFORE") {
        return canPass(order, flowConfig, payments)
    }
    return false
}

fun strategyName(value: Int): String {
    // Values outside 0..2 are named Invalid rather than throwing.
    return when (value) {
        0 -> "Blocking"
        1 -> "Optional"
        2 -> "Async"
        else -> "Invalid(value=$value)"
    }
}

fun resolve(
    details: List<OrderInfoDetailEntity>,
    detailIds: Set<Long>,
    orderId: Long,
    shopId: Long,
    source: PaymentRequestSource,
    approve: Boolean,
    approverId: String,
    approverName: String,
): List<OrderInfoDetailEntity> {
    // Only an approval made at the POS produces rows. Other sources, or approve = false, give an
    // empty list.
    if (source != PaymentRequestSource.POS || !approve) {
        return emptyList()
    }
    require(orderId > 0L && shopId > 0L && !approverName.isBlank())
    // Every detail passed in must match the order and shop, including the ones not selected.
    require(details.all { it.orderId == orderId && it.deptId == shopId }) {
        "\u652f\u4ed8\u5ba1\u6838\u6279\u6b21\u4e0e\u8ba2\u5355\u6216\u5e97\u94fa\u4e0d\u5339\u914d"
    }
    // Selected INIT batches become PASS under the approver's name. A blank approverId leaves
    // updateBy null.
    return details
        .filter { it.id in detailIds && OrderApprovalStatus.fromValue(it.approveStatus) == OrderApprovalStatus.INIT }
        .map {
            it.copy(
                approveStatus = "PASS",
                auditName = approverName,
                updateBy = approverId.takeIf { id -> !id.isBlank() },
            )
        }
}
