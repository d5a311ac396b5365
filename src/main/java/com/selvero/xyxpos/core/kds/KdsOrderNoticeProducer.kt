/*
 * Builds kitchen display (KDS) notices for one order and stages them as pending key-value rows.
 * capture reads the order, its approved details, desk and payments, and lists items only once the
 * order counts as ready for the kitchen; columns turns goods and package rows into those items.
 * captureBaseline and loadBaseline build a before-state whose items are grouped into families by
 * root item. recordDifference compares that baseline with a fresh capture and stages batch, refund
 * and move notices through persistNotice. Rows that are not published at once stay under
 * "kds_notice_pending" keys until recoverPending publishes them through the persist hook.
 */
package com.selvero.xyxpos.core.kds

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.KdsStateSnapshot
import com.selvero.xyxpos.core.data.order.KdsStateStore
import com.selvero.xyxpos.core.data.order.OrderAggregatePaymentStatus
import com.selvero.xyxpos.core.data.order.OrderApprovalStatus
import com.selvero.xyxpos.core.data.order.OrderGoodsKdsProcess
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.order.OrderInitialKdsProcessPolicy
import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus
import com.selvero.xyxpos.core.data.order.OrderPackageGoodsSnapshotParser
import com.selvero.xyxpos.core.data.order.OrderPaymentSummaryPolicy
import com.selvero.xyxpos.core.data.order.OrderType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopRuntimeConfigManager
import com.selvero.xyxpos.core.data.shop.ShopScanConfigPayModel
import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource
import com.selvero.xyxpos.core.data.shop.resolveScanOrderRule
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import java.math.BigDecimal
import java.util.Locale
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal object KdsOrderNoticeProducer {

    /**
     * Publishing hook. While it is null, persistNotice keeps its pending row and recoverPending
     * returns at once. It is volatile so that a hook set on one thread is seen on others.
     */
    @Volatile
    var persist: ((CoreRoomDatabase, KdsNotice, ShopDataScopeToken) -> Unit)? = null

    /**
     * Called inside recoverPending's transaction after a pending row has been published and
     * deleted. It receives that row's key.
     */
    @Volatile
    var onPendingCommitted: ((String, KdsNotice, ShopDataScopeToken) -> Unit)? = null

    /**
     * For example, shopId 7 and commandId "c1" give "kds_notice_before:7:c1". loadBaseline reads
     * this key when no raw baseline is passed.
     */
    fun baselineKey(shopId: Long, commandId: String): String = "kds_notice_before:$shopId:$commandId"

    fun capture(db: CoreRoomDatabase, orderId: Long, token: ShopDataScopeToken): KdsNotice {
        ShopDataScope.requireUnchanged(token)
        val order = db.orderInfoDao().getByIdForShop(orderId, token.shopId)
        val details = db.orderInfoDetailDao().getByOrderId(orderId, token.shopId).activeForKds(orderId, token.shopId)
        // Falls back to the desk of the order's desk record when the order has no direct desk id.
        val deskId = order?.deskId
            ?: order?.deskRecordId?.let { db.deskRecordDao().getById(it, token.shopId)?.deskId }
        // Table label order: the desk name if not blank, then takeNo if not blank, then orderSn,
        // and "--" when orderSn is blank or null.
        val tableName = deskId?.let { db.deskInfoDao().getById(it, token.shopId)?.name }
            ?.takeIf { it.isNotBlank() }
            ?: order?.takeNo
            ?.takeIf { it.isNotBlank() }
            ?: order?.orderSn.orEmpty().ifBlank { "--" }
        // Base notice with NEW_ORDER and no items. Every early return hands back this empty-item
        // notice. deskId is kept only when positive.
        val notice = KdsNotice(
            "capture",
            token.shopId,
            orderId,
            KdsNoticeAction.NEW_ORDER,
            tableName,
            emptyList(),
            "",
            null,
            deskId?.takeIf { it > 0L },
            null,
        )
        val effective = order
        // A missing order, or one stored with a terminal status string, yields a notice with no
        // items.
        if (effective == null || effective.orderStatus in listOf("CANCEL", "RETURN", "REFUSE", "VOID")) {
            ShopDataScope.requireUnchanged(token)
            return notice
        }
        // The payable amount falls back from payAmount to settleAmount to totalAmount, and then to
        // zero.
        val paymentSummary = OrderPaymentSummaryPolicy.summarize(
            payments = db.orderPaymentDao().getByOrderId(orderId, token.shopId),
            payableAmount = effective.payAmount ?: effective.settleAmount ?: effective.totalAmount ?: BigDecimal.ZERO,
            epsilon = OrderPaymentSummaryPolicy.DEFAULT_EPSILON,
        )
        // Only unpaid self-service orders look up whether the scan rule requires paying before cooking.
        val payBeforePayment = paymentSummary.status != OrderAggregatePaymentStatus.PAID &&
            ShopScanConfigSource.fromValue(effective.orderSource) == ShopScanConfigSource.SELF &&
            run {
                val payModel = ShopRuntimeConfigManager.scanConfigs()
                    .resolveScanOrderRule(ShopScanConfigSource.SELF, effective.orderType)
                    ?.payModel
                // The pay model text is trimmed and upper-cased before matching entry names. A
                // null or unknown model matches nothing, so it never counts as BEFORE.
                ShopScanConfigPayModel.entries.firstOrNull { it.name == payModel.orEmpty().trim().uppercase(Locale.ROOT) }
            } == ShopScanConfigPayModel.BEFORE
        val orderStatus = OrderLifecycleStatus.requireFromStorageValue(effective.orderStatus)
        // pay decides whether the order's items go on the notice. The listed terminal statuses
        // give true.
        val pay = if (orderStatus in setOf(
                OrderLifecycleStatus.REFUSE,
                OrderLifecycleStatus.CANCEL,
                OrderLifecycleStatus.RETURN,
                OrderLifecycleStatus.VOID,
            )
        ) {
            true
        } else {
            // Counter orders are no-table-in or take-out orders from WECHAT or DOUYIN, or from POS
            // with receptionPay set. They reach the kitchen only in SETTLE.
            val counterOrder = OrderType.fromValue(effective.orderType) in setOf(OrderType.NO_TABLE_IN, OrderType.TAKE_OUT) &&
                when (ShopScanConfigSource.fromValue(effective.orderSource)) {
                    ShopScanConfigSource.WECHAT,
                    ShopScanConfigSource.DOUYIN,
                    -> true
                    ShopScanConfigSource.POS -> effective.receptionPay == true
                    else -> false
                }
            if (counterOrder) {
                orderStatus == OrderLifecycleStatus.SETTLE
            } else {
                // Other orders need payment, or no pay-before rule, and a status of INIT, PAY or
                // SETTLE unless already paid. Example: an unpaid SELF order whose rule is BEFORE
                // gives payBeforePayment true and paid false, so pay is false.
                val paid = paymentSummary.status == OrderAggregatePaymentStatus.PAID
                (paid || !payBeforePayment) && (orderStatus in listOf(
                    OrderLifecycleStatus.INIT,
                    OrderLifecycleStatus.PAY,
                    OrderLifecycleStatus.SETTLE,
                ) || paid)
            }
        }
        if (!pay) {
            ShopDataScope.requireUnchanged(token)
            return notice
        }
        // loadForOrders is evaluated before columns runs, and its callback fills this set. columns
        // then skips those item ids.
        val completedItemIds = LinkedHashSet<Long>()
        val items = columns(
            db,
            orderId,
            token.shopId,
            details,
            KdsStateStore.loadForOrders(db, token.shopId, listOf(orderId)) { completedItemIds.add(it) },
            completedItemIds,
        )
        ShopDataScope.requireUnchanged(token)
        return notice.copy(items = items)
    }

    /**
     * Output follows enum declaration order, not set order. An empty set, or one whose storage
     * values join to blank text, gives "unconfigured".
     */
    fun format(responsibilities: Set<KdsWorkResponsibility>): String {
        val text = KdsWorkResponsibility.entries
            .filter { it in responsibilities }
            .joinToString(",") { it.storageValue }
        return if (text.isBlank()) "unconfigured" else text
    }

    fun parse(value: String?): Set<KdsWorkResponsibility> = KdsWorkResponsibility.parse(value)

    /**
     * The key is built from shop and eventId, so staging the same eventId again replaces the
     * earlier pending row.
     */
    fun persistNotice(database: CoreRoomDatabase, notice: KdsNotice, token: ShopDataScopeToken, floorReady: Boolean) {
        val dao = database.coreKeyValueDao()
        val key = "kds_notice_pending:${token.shopId}:${notice.eventId}"
        val value = notice.encode()
        // The floorReady path skips both the DAO and the persist hook.
        if (floorReady) {
            // Raw write only; the pending entry is published later by recoverPending.
            database.openHelper.writableDatabase.execSQL(
                "INSERT OR REPLACE INTO core_key_value (`key`, value, updated_at) VALUES (?, ?, ?)",
                arrayOf(key, value, System.currentTimeMillis()),
            )
            return
        }
        // The row is written before publishing. If the hook is missing or throws, the row stays
        // for recoverPending.
        dao.insertOrReplace(CoreKeyValueEntity(key = key, value = value))
        try {
            val publish = persist ?: return
            publish.invoke(database, notice, token)
            // The delete matches both the key and the encoded value written just above.
            dao.deleteByKeyAndValue(key, value)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Other failures are only logged. The pending row remains for a later recoverPending
            // pass.
            CoreLogger.e("KdsNotice", "厨房提醒登记失败 notice=$value", e)
        }
    }

    /**
     * A non-null rawBaseline takes precedence over the stored row. The method returns null only
     * when neither exists.
     */
    fun loadBaseline(
        orderId: Long,
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        rawBaseline: String?,
        commandId: String,
    ): KdsOrderNoticeBaseline? {
        val value = rawBaseline
            ?: database.coreKeyValueDao().getByKey(baselineKey(token.shopId, commandId))?.value
            ?: return null
        // Expects "families", "commandRemovalQuantities", "notice" and "commandMoveTarget". A
        // missing key makes the JSON getters throw.
        val json = JSONObject(value)
        val familiesJson = json.getJSONArray("families")
        val removalsJson = json.getJSONArray("commandRemovalQuantities")
        val notice = KdsNotice.decode(json.getJSONObject("notice").toString())
        val families = (0 until familiesJson.length()).map { index ->
            val family = familiesJson.getJSONObject(index)
            val itemIds = family.getJSONArray("itemIds")
            val rootItemId = family.getLong("rootItemId")
            val quantity = BigDecimal(family.getString("quantity"))
            KdsNoticeFamily(rootItemId, quantity, ArrayList((0 until itemIds.length()).map { itemIds.getLong(it) }))
        }
        // associate keeps the last entry for a repeated root id. The size check below rejects such
        // duplicates.
        val removals = (0 until removalsJson.length()).associate { index ->
            val removal = removalsJson.getJSONObject(index)
            removal.getLong("rootItemId") to BigDecimal(removal.getString("quantity"))
        }
        // The key must be present. An explicit JSON null means there is no move target.
        val target = if (json.get("commandMoveTarget") == JSONObject.NULL) {
            null
        } else {
            val moveTarget = json.getJSONObject("commandMoveTarget")
            KdsNoticeMoveTarget(moveTarget.getLong("deskId"), moveTarget.getString("tableName"))
        }
        val baseline = KdsOrderNoticeBaseline(notice, families, removals, target)
        // The stored baseline must be internally consistent before it is trusted.
        require(target == null || target.deskId > 0L && target.tableName.isNotBlank())
        require(removals.size == removalsJson.length())
        require(removals.all { (rootItemId, quantity) -> rootItemId > 0L && quantity.signum() > 0 })
        require(families.all { it.rootItemId > 0L && it.quantity.signum() >= 0 })
        require(families.map { it.rootItemId }.distinct().size == families.size)
        // Item ids must be unique across families and must match exactly the ids of the notice's
        // items.
        val familyItemIds = families.flatMap { it.itemIds }
        require(
            familyItemIds.distinct().size == familyItemIds.size &&
                familyItemIds.toSet() == notice.items.map { it.itemId }.toSet(),
        )
        val itemById = notice.items.associateBy { it.itemId }
        // Each family's item quantities may not exceed the family quantity. Example: a family of 3
        // with items of 1 and 2 sums to 3 and passes, while items of 2 and 2 sum to 4 and fail.
        families.forEach { family ->
            val total = family.itemIds.fold(BigDecimal.ZERO) { sum, itemId ->
                sum.add(requireNotNull(itemById[itemId]).quantity)
            }
            require(total <= family.quantity)
        }
        // The baseline must belong to the token's shop and to the requested order.
        require(baseline.notice.shopId == token.shopId && baseline.notice.orderId == orderId)
        return baseline
    }

    /**
     * Does nothing without a baseline. The diff is staged with floorReady, so rows are written raw
     * and left for recoverPending. recordDifference checks that a transaction is open, so the
     * caller must provide one.
     */
    fun stageBackendDifference(
        db: CoreRoomDatabase,
        baseline: KdsOrderNoticeBaseline?,
        orderId: Long,
        eventId: String,
        token: ShopDataScopeToken,
        actionOverride: KdsNoticeAction? = null,
    ) {
        if (baseline == null) return
        try {
            recordDifference(db, baseline, capture(db, orderId, token), eventId, token, actionOverride = actionOverride, floorReady = true)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Errors other than cancellation are logged and swallowed, but this scope check can
            // still throw before the log.
            ShopDataScope.requireUnchanged(token)
            CoreLogger.e("KdsNotice", "后台确认订单的厨房提醒未能登记 token=$token orderId=$orderId eventId=$eventId baseline=$baseline", e)
        }
    }

    /**
     * Returns null on any non-cancellation failure. Passing that null to stageBackendDifference
     * then stages nothing.
     */
    fun captureBackendBaseline(orderId: Long, db: CoreRoomDatabase, token: ShopDataScopeToken): KdsOrderNoticeBaseline? {
        return try {
            captureBaseline(orderId, db, token)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ShopDataScope.requireUnchanged(token)
            CoreLogger.e("KdsNotice", "后台确认订单的厨房基线无法读取 token=$token orderId=$orderId", e)
            null
        }
    }

    /**
     * Stages up to three kinds of notices. Batch notices cover item ids absent from the baseline,
     * refund notices cover quantity removed per family, and a move notice covers a desk change.
     */
    fun recordDifference(
        db: CoreRoomDatabase,
        baseline: KdsOrderNoticeBaseline?,
        dirty: KdsNotice,
        eventId: String,
        token: ShopDataScopeToken,
        stageRefund: Boolean = true,
        stageMove: Boolean = true,
        actionOverride: KdsNoticeAction? = null,
        stageBatch: Boolean = true,
        floorReady: Boolean = false,
    ) {
        check(db.inTransaction())
        ShopDataScope.requireUnchanged(token)
        val oldNotice = baseline?.notice
        require(dirty.shopId == token.shopId && (oldNotice == null || oldNotice.orderId == dirty.orderId && oldNotice.shopId == token.shopId))
        val oldIds = oldNotice?.items.orEmpty().mapTo(mutableSetOf()) { it.itemId }
        // New items are grouped by their order detail, so each detail batch becomes one notice.
        // With stageBatch false there are no additions.
        val additions = dirty.items.filter { stageBatch && it.itemId !in oldIds }.groupBy { it.detailId }
        additions.forEach { (detailId, items) ->
            val batchKey = "kds_notice_batch:${token.shopId}:$detailId"
            // The batch key marks a detail as already announced, so only the first diff for that
            // detail stages a batch. lotNum 1 means NEW_ORDER, and any other value means ADD_DISH.
            if (db.coreKeyValueDao().getByKey(batchKey) == null) {
                val detail = requireNotNull(db.orderInfoDetailDao().getById(detailId, token.shopId))
                val action = if (detail.lotNum == 1) KdsNoticeAction.NEW_ORDER else KdsNoticeAction.ADD_DISH
                // The batch eventId depends only on shop and detail, so repeated staging replaces
                // the same pending key.
                val batch = dirty.copy(
                    eventId = "kds_batch_${token.shopId}_$detailId",
                    action = action,
                    items = items,
                )
                persistNotice(db, batch, token, floorReady)
                if (floorReady) {
                    // The marker stores the caller's eventId. It is written raw on the floorReady
                    // path, matching how persistNotice wrote the batch.
                    db.openHelper.writableDatabase.execSQL("INSERT OR REPLACE INTO core_key_value (`key`, value, updated_at) VALUES (?, ?, ?)", arrayOf(batchKey, eventId, System.currentTimeMillis()))
                } else {
                    db.coreKeyValueDao().insertOrReplace(CoreKeyValueEntity(key = batchKey, value = eventId))
                }
            }
        }
        val refundItems = if (stageRefund && baseline != null) {
            // Live remaining quantities are read only when the baseline carries no command
            // removals.
            val remaining = if (baseline.commandRemovalQuantities.isEmpty()) remainingQuantities(dirty.orderId, db, token) else emptyMap()
            val baselineItems = baseline.notice.items.associateBy { it.itemId }
            baseline.families.flatMap { family ->
                val removed = if (baseline.commandRemovalQuantities.isNotEmpty()) {
                    baseline.commandRemovalQuantities[family.rootItemId] ?: BigDecimal.ZERO
                } else {
                    (family.quantity - (remaining[family.rootItemId] ?: BigDecimal.ZERO)).max(BigDecimal.ZERO)
                }
                val items = family.itemIds.map { itemId -> requireNotNull(baselineItems[itemId]) }
                // KdsNotice.removals gets the family's item slices and the removed total. Only
                // items it returns a quantity for are kept, copied with that quantity.
                val removals = KdsNotice.removals(
                    items.map { KdsQuantitySlice(it.itemId, it.quantity, it.process) },
                    removed,
                )
                items.mapNotNull { item -> removals[item.itemId]?.let { item.copy(quantity = it) } }
            }
        } else {
            emptyList()
        }
        if (stageRefund && refundItems.isNotEmpty()) {
            val orderStatus = db.orderInfoDao().getByIdForShop(dirty.orderId, token.shopId)?.orderStatus
            // An explicit override wins. Otherwise REFUSE or RETURN maps to REFUND_ORDER, VOID or
            // CANCEL to CANCEL_ORDER, and anything else to REFUND_DISH.
            val action = actionOverride
                ?: when (orderStatus) {
                    "REFUSE", "RETURN" -> KdsNoticeAction.REFUND_ORDER
                    "VOID", "CANCEL" -> KdsNoticeAction.CANCEL_ORDER
                    else -> KdsNoticeAction.REFUND_DISH
                }
            persistNotice(
                db,
                requireNotNull(oldNotice).copy(eventId = "${eventId}_refund", action = action, items = refundItems),
                token,
                floorReady,
            )
        }
        // A desk change with items still listed stages a MOVE_TABLE notice. It keeps the old
        // notice's fields and lists the current items and the new table name.
        if (stageMove && oldNotice != null && oldNotice.deskId != dirty.deskId && dirty.items.isNotEmpty()) {
            persistNotice(
                db,
                oldNotice.copy(eventId = "${eventId}_move", action = KdsNoticeAction.MOVE_TABLE, items = dirty.items, newTableName = dirty.tableName),
                token,
                floorReady,
            )
        }
    }

    /**
     * Each pending row of the shop is decoded and published in its own transaction. A failing row
     * is logged, and the loop moves to the next one.
     */
    fun recoverPending(database: CoreRoomDatabase, token: ShopDataScopeToken) {
        val publish = persist ?: return
        database.coreKeyValueDao().getByKeyPrefix("kds_notice_pending:${token.shopId}:").forEach { entity ->
            try {
                val notice = KdsNotice.decode(entity.value)
                // A row whose notice names another shop fails here and is only logged.
                require(notice.shopId == token.shopId)
                CoreAppUpdateBusinessWork.track("shop-transaction token=$token database=${System.identityHashCode(database)}") {
                    database.runInTransaction(Runnable {
                        ShopDataScope.requireUnchanged(token)
                        publish.invoke(database, notice, token)
                        // Deletion happens in the same transaction as publishing, so a failed
                        // publish rolls back and leaves the row in place.
                        database.coreKeyValueDao().deleteByKeyAndValue(entity.key, entity.value)
                        onPendingCommitted?.invoke(entity.key, notice, token)
                    })
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                CoreLogger.e("KdsNotice", "厨房提醒恢复本轮失败 key=${entity.key} body=${entity.value}", e)
            }
        }
    }

    /**
     * Captures the current notice and splits its items into families keyed by root item, each
     * carrying that root's remaining quantity.
     */
    fun captureBaseline(orderId: Long, db: CoreRoomDatabase, token: ShopDataScopeToken): KdsOrderNoticeBaseline {
        val notice = capture(db, orderId, token)
        val remaining = remainingQuantities(orderId, db, token)
        val itemRoots = KdsStateStore.loadForOrders(db, token.shopId, listOf(orderId)).flatMap { state ->
            state.rows.map { it.itemId to state.rootItemId }
        }.toMap()
        // Items without their own remaining quantity belong to the family of their KDS root item.
        val families = notice.items.groupBy {
            // An item with its own remaining entry is its own root. Any other item takes its root
            // from KDS state, and requireNotNull throws if neither exists.
            if (remaining.containsKey(it.itemId)) it.itemId else requireNotNull(itemRoots[it.itemId])
        }
            .map { (rootItemId, items) ->
                KdsNoticeFamily(
                    rootItemId,
                    requireNotNull(remaining[rootItemId]),
                    ArrayList(items.map { it.itemId }),
                )
            }
        ShopDataScope.requireUnchanged(token)
        // Removal quantities stay empty and there is no move target. recordDifference then derives
        // removals from live remaining quantities.
        return KdsOrderNoticeBaseline(notice, families, emptyMap(), null)
    }

    /**
     * Maps goods item ids and package item ids to quantities for approved details. Both kinds
     * share one map, so on an id clash the package entry, added last, wins. A missing or terminal
     * order gives an empty map.
     */
    private fun remainingQuantities(orderId: Long, database: CoreRoomDatabase, token: ShopDataScopeToken): Map<Long, BigDecimal> {
        val order = database.orderInfoDao().getByIdForShop(orderId, token.shopId) ?: return emptyMap()
        if (order.orderStatus in listOf("CANCEL", "RETURN", "REFUSE", "VOID")) return emptyMap()
        val detailIds = database.orderInfoDetailDao().getByOrderId(orderId, token.shopId).activeForKds(orderId, token.shopId).mapNotNull { it.id }.toSet()
        return (database.orderGoodsItemDao().getByOrderId(orderId, token.shopId).filter { it.detailId in detailIds }.map { requireNotNull(it.id) to (it.quantity ?: BigDecimal.ZERO) } +
            database.orderPackageItemDao().getByOrderId(orderId, token.shopId).filter { it.detailId in detailIds }.map { requireNotNull(it.id) to BigDecimal(it.quantity ?: 0) })
            .toMap()
    }

    /**
     * A non-positive order or shop id gives an empty list. Otherwise a detail is kept only when it
     * has a positive id, the same order, a deptId equal to the shop id, and PASS approval.
     */
    private fun List<OrderInfoDetailEntity>.activeForKds(orderId: Long, shopId: Long): List<OrderInfoDetailEntity> {
        if (orderId <= 0L || shopId <= 0L) return emptyList()
        return filter {
            val identifier = it.id
            identifier != null && identifier > 0L && it.orderId == orderId && it.deptId == shopId && OrderApprovalStatus.fromValue(it.approveStatus) == OrderApprovalStatus.PASS
        }
    }

    /**
     * Converts goods and package rows into notice items. Rows with an id already in
     * completedItemIds, without an id, or without a matching approved detail are dropped.
     */
    private fun columns(
        database: CoreRoomDatabase,
        orderId: Long,
        shopId: Long,
        details: List<OrderInfoDetailEntity>,
        states: List<KdsStateSnapshot>,
        completedItemIds: Set<Long>,
    ): List<KdsNoticeItem> {
        val detailById = details.associateBy { requireNotNull(it.id) }
        // The initial process comes from settings read through the application context, which must
        // already be set.
        val applicationContext = CoreDatabaseManager.applicationContext
            ?: throw IllegalStateException("CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)")
        // The default process for rows with no stored process is derived from the configured work
        // responsibilities.
        val initialProcess = OrderInitialKdsProcessPolicy.resolve(KdsNotice.readSummary(applicationContext).responsibilities)
        val goodsItems = database.orderGoodsItemDao().getByOrderId(orderId, shopId)
            .filter { it.id !in completedItemIds }
            .goods(states)
            .mapNotNull {
                val id = it.id ?: return@mapNotNull null
                val detail = it.detailId?.let(detailById::get) ?: return@mapNotNull null
                val quantity = it.quantity ?: BigDecimal.ZERO
                val kdsProcess = it.kdsProcess
                // Process precedence: a non-blank stored value first, then serveMeal meaning
                // COMPLETED, then the configured initial process.
                val process = if (kdsProcess != null && kdsProcess.isNotBlank()) {
                    OrderGoodsKdsProcess.fromStorageValue(kdsProcess)
                } else if (it.serveMeal == true) {
                    OrderGoodsKdsProcess.COMPLETED
                } else {
                    initialProcess
                }
                // Rows with zero or negative quantity, and completed rows, never reach the
                // kitchen.
                if (quantity.signum() <= 0 || process == OrderGoodsKdsProcess.COMPLETED) return@mapNotNull null
                KdsNoticeItem(
                    id,
                    requireNotNull(detail.id),
                    it.name.orEmpty(),
                    quantity,
                    process,
                    it.stallId,
                    KdsOrderTimeWindow.resolveBatchMillis(detail.createTime, detail.lotTime),
                    emptyList(),
                )
            }
        val packageItems = database.orderPackageItemDao().getByOrderId(orderId, shopId)
            .filter { it.id !in completedItemIds }
            .packages(states)
            .mapNotNull {
                val id = it.id ?: return@mapNotNull null
                val detail = it.detailId?.let(detailById::get) ?: return@mapNotNull null
                val quantity = it.quantity ?: 0
                val kdsProcess = it.kdsProcess
                val process = if (kdsProcess != null && kdsProcess.isNotBlank()) {
                    OrderGoodsKdsProcess.fromStorageValue(kdsProcess)
                } else if (it.serveMeal == true) {
                    OrderGoodsKdsProcess.COMPLETED
                } else {
                    initialProcess
                }
                if (quantity <= 0 || process == OrderGoodsKdsProcess.COMPLETED) return@mapNotNull null
                // Package contents come from the row's item snapshot. A package with no parsed
                // children is dropped.
                val children = OrderPackageGoodsSnapshotParser.parse(it.items)
                    .map { child -> KdsNoticeChild(child.goodsName, child.quantity, child.stallId) }
                    .takeIf(List<KdsNoticeChild>::isNotEmpty)
                    ?: return@mapNotNull null
                KdsNoticeItem(
                    id,
                    requireNotNull(detail.id),
                    it.name.orEmpty(),
                    BigDecimal(quantity),
                    process,
                    null,
                    KdsOrderTimeWindow.resolveBatchMillis(detail.createTime, detail.lotTime),
                    children,
                )
            }
        // Goods items come before package items in the notice.
        return goodsItems + packageItems
    }

}
