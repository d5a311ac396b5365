package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

/**
 * Order-line quantity rules that callers reach as `HandlerCompat`.
 */
object HandlerCompat {
    /**
     * Captures the terminal-status refresh of the current order-sync source (wired by the sync
     * service at start); OrderOperationFailureRecovery runs it after a failed order operation.
     */
    @Volatile
    var captureTerminalRefresh: ((CoreRoomDatabase, ShopDataScopeToken) -> OrderTerminalRefreshSource)? = null

    /**
     * Supplies the master's current term for a scope (wired at start with the same supplier as the
     * goods-status commands); the shift session encodes a confirmed shift only under one term.
     */
    @Volatile
    var currentTerm: ((ShopDataScopeToken) -> String?)? = null

    /**
     * The portions a stored quantity counts for: a weighed dish with a positive weight counts once,
     * any other line its whole quantity; a missing or non-positive quantity counts nothing.
     */
    @JvmStatic
    fun operationCount(quantity: BigDecimal?, weightDishes: Boolean?): Int {
        val value = quantity?.takeIf { it.signum() > 0 } ?: return 0
        return if (weightDishes == true) 1 else value.toInt()
    }

    /** The ids among [orderIds] whose order has detail rows in the shop. */
    @JvmStatic
    fun loadOrderIds(database: CoreRoomDatabase, shopId: Long, orderIds: List<Long>): Set<Long> =
        database.orderInfoDetailDao().getByOrderIds(shopId, orderIds).mapNotNull { it.orderId }.toSet()

    /**
     * Reads a kitchen state back from the text KdsStateSnapshot.encodeState wrote. The notice is
     * not part of that text, so the state comes back without one. A missing key, an unknown
     * process or a broken rule throws, so no partial state is returned.
     */
    @JvmStatic
    fun decodeState(raw: String): KdsStateSnapshot {
        val json = JSONObject(raw)
        val rowArray = json.getJSONArray("rows")
        return KdsStateSnapshot(
            shopId = json.getLong("shopId"),
            orderId = json.getLong("orderId"),
            rootItemId = json.getLong("rootItemId"),
            packageItem = json.getBoolean("packageItem"),
            version = json.getLong("version"),
            sourceSn = json.getString("sourceSn"),
            eventId = json.getString("eventId"),
            rows = (0 until rowArray.length()).map { index ->
                val row = rowArray.getJSONObject(index)
                KdsStateRow(
                    itemId = row.getLong("itemId"),
                    quantity = row.getString("quantity").toBigDecimal(),
                    process = row.getString("process"),
                    changedAt = row.getString("changedAt"),
                    operatorName = if (row.isNull("operatorName")) null else row.getString("operatorName"),
                    completedEventId = row.getString("completedEventId"),
                    pickupReadyAt = row.getString("pickupReadyAt"),
                )
            },
            transition = json.optJSONObject("transition")?.let { transition ->
                KdsStateTransition(
                    transition.getLong("itemId"),
                    kdsProcess(transition.getString("fromProcess")),
                    kdsProcess(transition.getString("toProcess")),
                    transition.getBoolean("rollback"),
                )
            },
            notice = null,
        ).also(KdsStateSnapshot::requireValid)
    }

    @JvmStatic
    fun decodeState(json: JSONObject): KdsStateSnapshot = decodeState(json.toString())

    private fun kdsProcess(value: String): OrderGoodsKdsProcess =
        requireNotNull(OrderGoodsKdsProcess.entries.singleOrNull { it.storageValue == value }) {
            "未知厨房流程 value=$value"
        }

    /**
     * A stored quantity is never negative, and only a weighed dish may hold a fraction.
     */
    @JvmStatic
    fun isValidStoredQuantity(quantity: BigDecimal?, weightDishes: Boolean?): Boolean {
        val value = quantity ?: return false
        if (value.signum() < 0) return false
        return weightDishes == true || value.stripTrailingZeros().scale() <= 0
    }

    /** Key prefix of the committed mutation receipts of one shop. */
    private fun receiptPrefix(shopId: Long): String = "order_mutation_receipt:v2:$shopId:"

    /**
     * The receipt row of a committed order command: keyed by shop, source device and command, it
     * holds the command's identity and result, so a repeated command is answered from it.
     */
    @JvmStatic
    fun prepareCommitted(
        context: OrderMutationCommitContext,
        result: OrderMutationCommitResult,
        shopId: Long,
    ): CoreKeyValueEntity {
        require(shopId > 0L && context.commandId == result.commandId && context.orderId == result.orderId)
        val value = JSONObject()
            .put("sourceSn", context.sourceSn)
            .put("requestFingerprint", context.requestFingerprint)
            .put("type", context.type.name)
            .put(
                "result",
                JSONObject()
                    .put("commandId", result.commandId)
                    .put("orderId", result.orderId)
                    .put("orderRevision", result.orderRevision)
                    .put("detailId", result.detailId ?: JSONObject.NULL)
                    .put("paymentId", result.paymentId ?: JSONObject.NULL)
                    .put("pendingApproval", result.pendingApproval)
                    .put("affectedOrderIds", JSONArray(result.affectedOrderIds)),
            )
        return CoreKeyValueEntity("${receiptPrefix(shopId)}${context.sourceSn}:${context.commandId}", value.toString())
    }

    /**
     * Writes the committed receipt of [context]'s command (and its LAN publication row) inside the
     * caller's open transaction, and finishes the command's inbox event under the lease the
     * context holds: the direct-write twin of KdsStateStore.prepareReceipt. A lost lease throws,
     * so the caller's transaction rolls back.
     */
    @JvmStatic
    fun recordCommittedInCurrentTransaction(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        context: OrderMutationCommitContext,
        result: OrderMutationCommitResult,
        shopId: Long,
    ) {
        check(database.inTransaction())
        require(shopId == token.shopId && context.writeAuthority.shopId == shopId)
        ShopDataScope.requireUnchanged(token)
        database.coreKeyValueDao().insertOrReplace(prepareCommitted(context, result, shopId))
        DpKt.prepare(context, shopId)?.let { database.coreKeyValueDao().insertOrReplace(it) }
        check(
            database.syncLedgerDao().markInboxProcessedWithLease(
                context.inboxEventId,
                shopId,
                context.inboxLeaseReceivedAtMillis,
                System.currentTimeMillis(),
            ),
        ) {
            "订单命令 Inbox 租约已经失效"
        }
        ShopDataScope.requireUnchanged(token)
    }

    /** The committed receipts of each order of [orderIds] that has any, ordered by source device. */
    @JvmStatic
    fun loadByOrderIds(
        database: CoreRoomDatabase,
        shopId: Long,
        orderIds: Set<Long>,
    ): Map<Long, List<OrderMutationReceiptRecord>> {
        if (orderIds.isEmpty()) return emptyMap()
        return database.coreKeyValueDao().getByKeyPrefix(receiptPrefix(shopId))
            .filter { it.key.startsWith(receiptPrefix(shopId)) }
            .map { entry ->
                val json = JSONObject(entry.value)
                val result = json.getJSONObject("result")
                val affected = result.optJSONArray("affectedOrderIds")
                OrderMutationReceiptRecord(
                    sourceSn = json.getString("sourceSn"),
                    requestFingerprint = json.getString("requestFingerprint"),
                    type = OrderMutationType.valueOf(json.getString("type")),
                    result = OrderMutationCommitResult(
                        commandId = result.getString("commandId"),
                        orderId = result.getLong("orderId"),
                        orderRevision = result.getInt("orderRevision"),
                        detailId = if (result.isNull("detailId")) null else result.getLong("detailId"),
                        paymentId = if (result.isNull("paymentId")) null else result.getLong("paymentId"),
                        pendingApproval = result.optBoolean("pendingApproval"),
                        affectedOrderIds = (0 until (affected?.length() ?: 0)).map { affected!!.getLong(it) },
                    ),
                )
            }
            .filter { it.result.orderId in orderIds }
            .sortedWith(OrderPaymentHistoryMapperMapComparator(11))
            .groupBy { it.result.orderId }
    }

    /**
     * The committed result of [commandId] from [sourceSn] on [orderId], or null when the shop holds
     * no receipt of it with the same fingerprint and type.
     */
    @JvmStatic
    fun load(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        shopId: Long,
        orderId: Long,
        sourceSn: String,
        commandId: String,
        requestFingerprint: String,
        type: OrderMutationType,
    ): OrderMutationCommitResult? {
        require(shopId == token.shopId)
        return loadByOrderIds(database, shopId, setOf(orderId))[orderId]?.firstOrNull {
            it.sourceSn == sourceSn && it.result.commandId == commandId &&
                it.requestFingerprint == requestFingerprint && it.type == type
        }?.result
    }

    /**
     * A recovered desk record is closed when the closure was asked for or the backend has closed
     * it, and no order on it is still open.
     */
    @JvmStatic
    fun shouldCloseRecoveredDesk(
        deskClosureRequested: Boolean,
        orderStatuses: List<String?>,
        remoteClosed: Boolean,
    ): Boolean =
        (deskClosureRequested || remoteClosed) &&
            orderStatuses.all { OrderLifecycleStatus.fromStorageValue(it) in OrderLifecycleStatus.terminalStatuses }

    /**
     * Inside the caller's transaction: marks a voided order as retained under
     * `order_void_retained:<shop>:<order>` (or clears the mark), the flag the replica export and
     * the business reset carry with the order.
     */
    @JvmStatic
    fun saveInCurrentTransaction(database: CoreRoomDatabase, token: ShopDataScopeToken, orderId: Long, retained: Boolean) {
        check(database.inTransaction())
        require(token.shopId > 0L && orderId > 0L)
        val key = "order_void_retained:${token.shopId}:$orderId"
        if (retained) {
            database.coreKeyValueDao().insertOrReplace(CoreKeyValueEntity(key, "true"))
        } else {
            database.coreKeyValueDao().deleteByKey(key)
        }
    }
}
