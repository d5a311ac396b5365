/*
 * Turns order, desk, kitchen-display, process and inventory changes into queued row writes and
 * backend request payloads, and computes order line amounts in the shop's money precision. Write
 * paths first check the shop scope token and the order's payment barrier, then read the stored
 * rows as baselines. Each after-row is queued with its before-row into a PreparedMutationRows
 * buffer through the put and fields overloads. They return JSONArray entries tagged ORDER,
 * CLOSE_ORDER, DESK or INVENTORY. Kitchen state is kept in core_key_value under kds_state keys,
 * with kds_item_root keys naming the root item that owns each kitchen row; saveInTransaction and
 * rebindForOrdersInTransaction need an open transaction, while the single-order prepare refuses
 * one.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.goods.row
import androidx.room.util.appendPlaceholders
import com.selvero.xyxpos.core.data.order.settledOrders
import com.selvero.xyxpos.core.data.order.isDerivedDeskRequest
import com.selvero.xyxpos.core.data.order.getOperationCount
import com.selvero.xyxpos.core.util.XLog
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.shop.ShopCurrencyCalculation
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopNoteType
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import java.math.BigDecimal
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import androidx.room.RoomSQLiteQuery
import androidx.room.util.getColumnIndexOrThrow
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.generated.dao.DeskRecordDao_Impl
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import android.database.sqlite.SQLiteException
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.goods.PreparedGoodsInventoryDelta
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.payment.OrderPaymentMutationBarrierProjection
import com.selvero.xyxpos.sync.payment.OrderPaymentSessionLeaseRegistry
import com.selvero.xyxpos.sync.payment.OrderPaymentSessionReleaseQueue
import com.selvero.xyxpos.sync.payment.toMutationBarrierProjection
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionOccupiedException
import com.alibaba.fastjson.serializer.SerializeConfig
import java.math.BigInteger
import com.selvero.xyxpos.core.data.db.CoreKeyValueDao_Impl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.ArrayList
import java.util.HashSet
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryStockStrategy
import com.selvero.xyxpos.core.data.goods.GoodsInventoryUpdateType
import com.selvero.xyxpos.core.data.goods.GoodsInventoryTargetType
import com.selvero.xyxpos.core.data.sync.SyncInboxEntity

object KdsStateStore : CoroutineContext.Key<CoroutineContext.Element> {
    /**
     * Works in minor units so the subtraction is exact: both amounts are clamped at zero,
     * converted, subtracted, floored at zero and converted back. With two decimal places and a
     * scale of 2, minor values 5000 and 3850 give 1150, which reads 11.50; when the received
     * amount is below the payable amount the result is zero at that scale.
     */
    @JvmStatic
    fun actualPaidAmount(
        receivedAmount: BigDecimal,
        payableAmount: BigDecimal,
        decimalPlaces: Int = CoreMoneyFormatter.decimalPlaces(),
        calculation: ShopCurrencyCalculation = CoreMoneyFormatter.currencyCalculation(),
    ): BigDecimal {
        // Any precision outside 0 to 3 fails with IllegalArgumentException before any conversion
        // is attempted.
        require(decimalPlaces in 0..3) { "订单金额精度必须在 0 到 3 位之间" }
        // A negative received amount is treated as nothing received, and the same clamp is applied
        // to the payable amount on the next line.
        val receivedMinor = CoreMoneyFormatter.toMinorUnit(receivedAmount.max(BigDecimal.ZERO), decimalPlaces, calculation)
        // coerceAtLeast keeps an underpayment from producing a negative amount; it yields zero
        // instead.
        val paidMinor = (receivedMinor - CoreMoneyFormatter.toMinorUnit(payableAmount.max(BigDecimal.ZERO), decimalPlaces, calculation))
            .coerceAtLeast(0L)
        val scale = CoreMoneyFormatter.normalizeDecimalPlaces(decimalPlaces)
        // movePointLeft restores the decimal point and setScale pins the number of fractional
        // digits, so zero comes back as 0.00 rather than 0 when the scale is 2.
        return BigDecimal.valueOf(paidMinor).movePointLeft(scale).setScale(scale, calculation.roundingMode)
    }

    /** Joins the discount note code and the single-line reason, or returns the bare reason for other types. */
    @JvmStatic
    fun buildSettlementReasonDescription(discountType: String?, reason: String?): String? {
        // Line breaks are removed outright, not replaced by a space, so "  too\r\nsalty " becomes
        // "toosalty"; a null, empty or all-blank reason returns null before the discount type is
        // looked at.
        val normalized = reason?.trim()?.replace(Regex("[\\r\\n]+"), "")?.takeIf { it.isNotEmpty() } ?: return null
        // Only the three listed discount types get a note-type prefix; any other value, including
        // null, returns the cleaned reason as it is.
        val type = when (discountType) {
            "FREE" -> ShopNoteType.FREE_REASON
            "FIXED_AMOUNT", "PERCENTAGE" -> ShopNoteType.TABLE_OR_ORDER_DISCOUNT_REASON
            else -> return normalized
        }
        // The result has the form "<note code>=<reason>", with the note code taken from the chosen
        // ShopNoteType.
        return "${type.code}=$normalized"
    }

    /**
     * Evicts the cached in-memory projection of an order once its bundle has been committed for
     * the same database and scope token, then walks the bundle's mutation receipts against the
     * pending presentation captures.
     */
    @JvmStatic
    fun committed(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        bundle: OrderSyncBundle,
        master: GoodsInventoryWriteAuthority.ServingMaster?,
    ) {
        // Locking the projection object makes the lookup, the removal and the empty-map cleanup
        // one step with respect to any other code that locks the same object.
        synchronized(OrderReplicaMemoryProjection) {
            val orderId = requireNotNull(bundle.order.id)
            // The key pairs the order id with the scope token, so the same order cached under
            // another token is a separate entry and is left alone.
            val key = OrderReplicaMemoryProjection.Key(orderId, token)
            val entries = OrderReplicaMemoryProjection.entries
            val map = entries[database]
            if (map != null) {
                val entry = map[key]
                // An exact bundle match is evicted at once; otherwise the entry is only considered
                // when it was cached under the same serving master as this commit.
                if (entry?.bundle == bundle) {
                    map.remove(key)
                } else if (entry?.authority == master) {
                    // Drop the cached projection only when the committed revision has caught up with it.
                    val cachedRevision = entry?.bundle?.order?.revision ?: Int.MAX_VALUE
                    // A cached bundle without a revision counts as Int.MAX_VALUE and so is kept,
                    // and a committed bundle without one counts as 0. Example: cached revision 5
                    // is evicted by a committed revision 5 or 6 but kept after a committed
                    // revision 4.
                    if (cachedRevision <= (bundle.order.revision ?: 0)) {
                        map.remove(key)
                    }
                }
                // Dropping the per-database map once it is empty stops the projection table from
                // keeping an entry for a database that has no cached orders.
                if (map.isEmpty()) {
                    entries.remove(database)
                }
            }
        }
        for (record in bundle.mutationReceipts) {
            val identity = OrderCommandPresentationCapture.Key.Identity(database, token, record.result.commandId)
            if (OrderCommandPresentationCapture.pending[identity] != null) {
                throw ClassCastException()
            }
        }
    }

    /**
     * Column map for core_key_value rows, used by the core_key_value put overload as both the
     * after and the before image.
     */
    @JvmStatic
    fun fields(entity: CoreKeyValueEntity): LinkedHashMap<String, Any?> = linkedMapOf(
        "key" to entity.key,
        "value" to entity.value,
        "updated_at" to entity.updatedAt,
    )

    /**
     * Matches the stored value exactly, without trimming or case folding; an unknown value falls
     * back to WAIT_GARNISH instead of failing, unlike requireFromStorageValue.
     */
    @JvmStatic
    fun fromStorageValue(value: String): OrderGoodsKdsProcess =
        OrderGoodsKdsProcess.entries.firstOrNull { it.storageValue == value } ?: OrderGoodsKdsProcess.WAIT_GARNISH

    /**
     * The input is trimmed and upper-cased with the root locale before matching entry names, so "
     * approved " matches an entry named APPROVED; null becomes an empty string and yields null.
     */
    @JvmStatic
    fun fromValue(value: String?): OrderApprovalStatus? =
        OrderApprovalStatus.entries.firstOrNull { it.name == value.orEmpty().trim().uppercase(Locale.ROOT) }

    /**
     * Returns true when a desk written as EMPTY still has active desk records in the database
     * that are not among the desk records written by the same mutations.
     */
    @JvmStatic
    fun hasUnexpectedOccupancy(guards: List<MutationRowGuard>, pool: ConnectionPool): Boolean {
        // Rebuilds a guard's after-row as a column-to-value map when its query targets the given
        // table; it is null for other tables, a guard with no after-row, or a decoded row whose
        // value count differs from the table's column count.
        fun fields(guard: MutationRowGuard, table: String) =
            if (guard.query.contains(" FROM \"$table\" WHERE ")) {
                guard.after?.let { after ->
                    val columns = MutationTableInfo.columns(pool, table)
                    val values = XLog.decode(pool, after)
                    if (values.size == columns.size) columns.zip(values).toMap() else null
                }
            } else {
                null
            }

        // Every desk_record row written by the same batch is collected first, so the check below
        // can exempt records that the batch itself rewrites.
        val deskRecords = guards.mapNotNull { fields(it, "desk_record") }
        for (guard in guards) {
            val desk = fields(guard, "desk_info") ?: continue
            // Only desks being written as EMPTY are examined; any other desk state is skipped.
            if (desk["useStatus"] != "EMPTY") continue
            // An id or department that is missing, does not parse as a number, or is not positive
            // makes the whole check report true, counting it as unexpected occupancy rather than
            // skipping the desk.
            val deskId = (desk["id"] as String?)?.toLongOrNull() ?: return true
            val deptId = (desk["deptId"] as String?)?.toLongOrNull()?.takeIf { it > 0L } ?: return true
            // Decoded values are compared as strings, hence the toString calls; the result holds
            // the ids of records this batch writes for the same desk and department.
            val writtenRecordIds = deskRecords
                .filter { it["deskId"] == deskId.toString() && it["deptId"] == deptId.toString() }
                .mapNotNull { it["id"] as String? }
                .toSet()
            // Reads the stored records of this desk that are not deleted and still in an active
            // flow state; these are what the EMPTY write would leave dangling.
            val rows = pool.query(
                "SELECT id FROM desk_record WHERE deskId=$deskId AND deptId=$deptId" +
                    " AND is_deleted=0 AND deskFlowStatus IN ('USING','DINING','TO_BE_CLEANED')"
            )
            // Example: desk 7 in department 3 has active stored records 10 and 11 while the batch
            // writes record 10; record 11 is not in the written set, so the result is true.
            if (rows.any { it.firstOrNull() !in writtenRecordIds }) return true
        }
        return false
    }

    /**
     * Snapshots sharing an event id must describe the same fact; a group that disagrees fails with
     * IllegalArgumentException, so conflicting kitchen events are refused rather than silently
     * resolved by version.
     */
    @JvmStatic
    fun latest(snapshots: ArrayList<KdsStateSnapshot>): KdsStateSnapshot? {
        snapshots.groupBy { it.eventId }.values.forEach { group ->
            require(group.all { it.sameFact(group.first()) }) { "相同厨房事件身份携带不同事实" }
        }
        // Empty input gives null. The highest version wins, ties broken as compareVersion breaks them.
        return snapshots.maxWithOrNull(KdsStateSnapshot::compareVersion)
    }

    /**
     * Computes the line total as discounted unit price times sale quantity, plus practice and
     * ingredient amounts times the base quantity. Example: price 20.00, count 2, discount rate 10
     * gives a factor of 0.9 and a unit of 18.00, so 36.00 plus a practice amount of 1.00 times 2,
     * or 38.00 before any rounding sumProducts applies.
     */
    @JvmStatic
    fun lineAmount(
        item: OrderGoodsItemEntity,
        operation: Int = item.getOperationCount(),
        money: OrderMoneyCalculationContext = OrderMoneyCalculationContext(
            CoreMoneyFormatter.decimalPlaces(),
            CoreMoneyFormatter.currencyCalculation(),
        ),
    ): BigDecimal {
        val calculation = money.calculation
        val decimalPlaces = money.decimalPlaces
        val quantity = saleMultiplier(item, operation)
        // A zero sale quantity, from a non-positive count or a weighed dish with no positive
        // weight, makes the line worth nothing, extras included.
        if (quantity <= BigDecimal.ZERO) return BigDecimal.ZERO
        // Weighed dishes add their practice and ingredient amounts once; counted dishes add them
        // per unit.
        val baseQuantity = if (item.weightDishes == true) BigDecimal.ONE else BigDecimal(operation)
        // A missing or negative price is treated as zero before rounding to the shop precision.
        val unitPrice = CoreMoneyFormatter.round((item.price ?: BigDecimal.ZERO).max(BigDecimal.ZERO), decimalPlaces, calculation)
        val pricedUnit = if (item.discountStatus == true) {
            // A rate outside 1 to 100, including 0 or null, is ignored and the discount price path
            // is used instead.
            val discountRate = item.discountRate?.takeIf { it in 1..100 }
            if (discountRate != null) {
                // Dividing by 100 always terminates, so the plain divide cannot throw; rate 15
                // gives a factor of 0.85 and rate 100 gives 0, a free line.
                val factor = BigDecimal((100 - discountRate).toLong()).divide(BigDecimal(100))
                money.multiply(unitPrice, factor)
            } else {
                // A negative discount price is ignored and a discount price above the unit price
                // is capped at the unit price, so a discount can lower the line but never raise
                // it.
                item.discountPrice?.takeIf { it.signum() >= 0 }
                    ?.let { CoreMoneyFormatter.round(it.max(BigDecimal.ZERO).min(unitPrice), decimalPlaces, calculation) }
                    ?: unitPrice
            }
        } else {
            unitPrice
        }
        return money.sumProducts(
            pricedUnit to quantity,
            (item.practiceAmount ?: BigDecimal.ZERO) to baseQuantity,
            (item.ingredientAmount ?: BigDecimal.ZERO) to baseQuantity,
        )
    }

    /**
     * Reads the stored state of one order and its children into a PreparedOrderUpdate baseline,
     * refusing to proceed if the caller's copy of the order has drifted from the stored row.
     */
    fun load(db: CoreRoomDatabase, order: OrderInfoEntity, token: ShopDataScopeToken): PreparedOrderUpdate {
        val shopId = token.shopId
        ShopDataScope.requireUnchanged(token)
        val orderId = requireNotNull(order.id)
        // The order must belong to the token's shop; otherwise IllegalArgumentException before
        // anything is read.
        require(order.deptId == shopId)
        val current = db.orderInfoDao().getByIdForShop(orderId, shopId)
        // Compares after copying the caller's reported flag onto the stored row, so only a
        // difference in reported is tolerated; any other difference, or no stored row, fails with
        // PREPARED_ORDER_BASELINE_CHANGED.
        check(current?.copy(reported = order.reported) == order) { "PREPARED_ORDER_BASELINE_CHANGED" }
        val config = db.orderFlowConfigDao().getById(orderId, shopId)
        // The desk record is looked up by the order's desk record id first; a null id or a missing
        // row falls through to the query below.
        val desk = order.deskRecordId?.let { db.deskRecordDao().getById(it, shopId) }
            ?: run {
                // No desk record by id: take the undeleted one linked to this order in the shop
                val impl = db.deskRecordDao() as DeskRecordDao_Impl
                // Reads through the generated DAO's database with a hand-built statement; the cast
                // throws ClassCastException if the DAO is another implementation. Two arguments
                // are bound: the order id and the shop id.
                val query = RoomSQLiteQuery.acquire(
                    "SELECT * FROM desk_record WHERE is_deleted = 0 AND orderId = ? AND deptId = ? LIMIT 1",
                    2
                )
                query.bindLong(1, orderId)
                query.bindLong(2, shopId)
                val database = impl.__db
                // Room's guard against running this blocking query inside a suspending
                // transaction.
                database.assertNotSuspendingTransaction()
                val cursor = database.query(query, null)
                try {
                    // Column indexes are resolved before reading, so a missing column fails with
                    // an exception even when no row matches.
                    val idIndex = getColumnIndexOrThrow(cursor, "id")
                    val deskIdIndex = getColumnIndexOrThrow(cursor, "deskId")
                    val dinerNumberIndex = getColumnIndexOrThrow(cursor, "dinerNumber")
                    val orderIdIndex = getColumnIndexOrThrow(cursor, "orderId")
                    val memberIdIndex = getColumnIndexOrThrow(cursor, "memberId")
                    val memberTextIndex = getColumnIndexOrThrow(cursor, "memberText")
                    val serviceStaffTextIndex = getColumnIndexOrThrow(cursor, "serviceStaffText")
                    val openDeskRemarkTextIndex = getColumnIndexOrThrow(cursor, "openDeskRemarkText")
                    val closeTimeIndex = getColumnIndexOrThrow(cursor, "closeTime")
                    val statusIndex = getColumnIndexOrThrow(cursor, "status")
                    val deptIdIndex = getColumnIndexOrThrow(cursor, "deptId")
                    val orderFlowStatusIndex = getColumnIndexOrThrow(cursor, "orderFlowStatus")
                    val deskFlowStatusIndex = getColumnIndexOrThrow(cursor, "deskFlowStatus")
                    val orderTypeIndex = getColumnIndexOrThrow(cursor, "orderType")
                    val createByIndex = getColumnIndexOrThrow(cursor, "createBy")
                    val createTimeIndex = getColumnIndexOrThrow(cursor, "createTime")
                    val updateByIndex = getColumnIndexOrThrow(cursor, "updateBy")
                    val updateTimeIndex = getColumnIndexOrThrow(cursor, "updateTime")
                    val isDeletedIndex = getColumnIndexOrThrow(cursor, "is_deleted")
                    val deletedAtIndex = getColumnIndexOrThrow(cursor, "deleted_at")
                    // Only the first row is read, because of LIMIT 1; no row makes the desk null
                    // and the bundle is built without a desk record.
                    if (cursor.moveToFirst()) {
                        // Arguments follow the entity's constructor order; SQL NULL becomes Kotlin
                        // null for the nullable columns, and status is read as an integer where
                        // any non-zero value means true.
                        DeskRecordEntity(
                            if (cursor.isNull(idIndex)) null else cursor.getLong(idIndex),
                            if (cursor.isNull(deskIdIndex)) null else cursor.getLong(deskIdIndex),
                            if (cursor.isNull(dinerNumberIndex)) null else cursor.getInt(dinerNumberIndex),
                            if (cursor.isNull(orderIdIndex)) null else cursor.getLong(orderIdIndex),
                            if (cursor.isNull(memberIdIndex)) null else cursor.getLong(memberIdIndex),
                            if (cursor.isNull(memberTextIndex)) null else cursor.getString(memberTextIndex),
                            if (cursor.isNull(serviceStaffTextIndex)) null else cursor.getString(serviceStaffTextIndex),
                            if (cursor.isNull(openDeskRemarkTextIndex)) null else cursor.getString(openDeskRemarkTextIndex),
                            if (cursor.isNull(closeTimeIndex)) null else cursor.getString(closeTimeIndex),
                            if (cursor.isNull(statusIndex)) null else cursor.getInt(statusIndex) != 0,
                            if (cursor.isNull(deptIdIndex)) null else cursor.getLong(deptIdIndex),
                            if (cursor.isNull(orderFlowStatusIndex)) null else cursor.getString(orderFlowStatusIndex),
                            if (cursor.isNull(deskFlowStatusIndex)) null else cursor.getString(deskFlowStatusIndex),
                            if (cursor.isNull(orderTypeIndex)) null else cursor.getString(orderTypeIndex),
                            if (cursor.isNull(createByIndex)) null else cursor.getString(createByIndex),
                            if (cursor.isNull(createTimeIndex)) null else cursor.getString(createTimeIndex),
                            if (cursor.isNull(updateByIndex)) null else cursor.getString(updateByIndex),
                            if (cursor.isNull(updateTimeIndex)) null else cursor.getString(updateTimeIndex),
                            cursor.getInt(isDeletedIndex) != 0,
                            cursor.getLong(deletedAtIndex)
                        )
                    } else {
                        null
                    }
                } finally {
                    // The finally block closes the cursor and returns the statement to Room's pool
                    // even when mapping throws.
                    cursor.close()
                    query.release()
                }
            }
        // Each child table is read with both the order id and the shop id, so rows of the same
        // order id in another shop are not mixed in.
        val detail = db.orderInfoDetailDao().getByOrderId(orderId, shopId)
        val goods = db.orderGoodsItemDao().getByOrderId(orderId, shopId)
        val packages = db.orderPackageItemDao().getByOrderId(orderId, shopId)
        val payments = db.orderPaymentDao().getByOrderId(orderId, shopId)
        val taxes = db.orderTaxRecordDao().getByOrderId(orderId, shopId)
        val additional = db.orderAdditionalRecordDao().getByOrderId(orderId, shopId)
        val processes = db.orderProcessDao().getByOrderIds(shopId, listOf(orderId))
        // The loaded rows become the before bundle that prepare later compares the next bundle
        // against when it queues row changes.
        val prepared = PreparedOrderUpdate(
            database = db,
            before = OrderSyncBundle(
                order = order,
                deskRecord = desk,
                details = detail,
                items = goods,
                packageItems = packages,
                payments = payments,
                taxRecords = taxes,
                additionalRecords = additional,
                processes = processes,
                orderFlowConfig = config
            )
        )
        // A second scope check catches a shop switch that happened while the rows were being read,
        // so a baseline mixing two shops is never returned.
        ShopDataScope.requireUnchanged(token)
        return prepared
    }

    /**
     * Builds the current kitchen snapshot of every root item of the given orders: roots are
     * gathered from goods and package rows of the shop, their stored records are decoded, the
     * latest per root is chosen and routed to the root's current order. Roots that cannot be
     * projected are reported to onFailure and left out instead of failing the call.
     */
    fun loadForOrders(
        database: CoreRoomDatabase,
        shopId: Long,
        orderIds: List<Long>,
        onFailure: (Long) -> Unit = {}
    ): List<KdsStateSnapshot> {
        // Empty input returns at once without touching the database.
        if (orderIds.isEmpty()) return emptyList()
        val roots = buildMap {
            val orderIdSet = orderIds.distinct()
            // Chunks of 800 ids keep each IN list below SQLite's bound-parameter limit; rows of
            // other shops are dropped after the read because the DAO query is not filtered by
            // shop.
            orderIdSet.chunked(800).flatMap { ids ->
                database.orderGoodsItemDao().getByOrderIds(orderIds = ids)
            }.filter { it.deptId == shopId }.forEach {
                // Goods roots map to their order id with false, meaning not a package item.
                put(requireNotNull(it.id), requireNotNull(it.orderId) to false)
            }
            orderIdSet.chunked(800).flatMap { ids ->
                database.orderPackageItemDao().getByOrderIds(orderIds = ids)
            }.filter { it.deptId == shopId }.forEach {
                val packageId = requireNotNull(it.id)
                // A package id equal to a goods id cannot be routed to either table; both roots
                // are dropped, since remove takes out the goods entry too, and the id is reported
                // and logged.
                if (containsKey(packageId)) {
                    onFailure(packageId)
                    CoreLogger.e(
                        "KdsStateStore",
                        "厨房普通菜和套餐根ID冲突 shopId=$shopId rootId=$packageId row=$it",
                        null
                    )
                    remove(packageId)
                } else {
                    require(!containsKey(packageId)) { "厨房普通菜和套餐根ID冲突" }
                    put(packageId, requireNotNull(it.orderId) to true)
                }
            }
        }
        // Roots whose stored records fail to decode; they are skipped below even if another record
        // for the same root decoded.
        val failed = mutableSetOf<Long>()
        val families = buildMap {
            // Passing true makes undecodable records skip-and-report rather than abort the whole
            // batch.
            storedFamilies(database, shopId, roots.keys, true) { rootId ->
                failed += rootId
                onFailure(rootId)
            }
                .groupBy { it.second.rootItemId }
                .forEach { (rootId, rows) ->
                    put(rootId, rows)
                }
        }
        return roots.mapNotNull { (rootId, root) ->
            try {
                if (rootId in failed) null else {
                    val familyRows = families[rootId].orEmpty()
                    // latest also checks that records sharing an event id agree; a conflict throws
                    // and is handled by the catch below.
                    val family = latest(familyRows.mapTo(ArrayList()) { it.second })
                    // A root with no stored kitchen state yields no snapshot and is not reported
                    // as a failure.
                    if (family == null) {
                        null
                    } else {
                        // The stored record must agree with where the root was found: package flag
                        // true for package rows and false for goods rows.
                        require(family.packageItem == root.second) { "厨房根菜品类型不一致" }
                        // The snapshot is rerouted to the order the root row belongs to now.
                        family.routedTo(root.first)
                    }
                }
            } catch (throwable: CancellationException) {
                // Cancellation is rethrown rather than counted as a failed root.
                throw throwable
            } catch (throwable: Exception) {
                onFailure(rootId)
                val orderId = root.first
                // The raw stored records of the root are logged with the error through
                // Toaster.logSyncFailure.
                Toaster.logSyncFailure(
                    "KdsStateStore",
                    "厨房根菜品无法投影 shopId=$shopId rootId=$rootId orderId=$orderId",
                    families[rootId].orEmpty().joinToString("\n") { it.first.toString() },
                    throwable
                )
                null
            }
        }
    }

    /**
     * Same as the four-argument form with a failure callback that does nothing, so failures are
     * only logged.
     */
    fun loadForOrders(database: CoreRoomDatabase, shopId: Long, orderIds: List<Long>): List<KdsStateSnapshot> =
        loadForOrders(database, shopId, orderIds) {}

    /**
     * Logs a kitchen snapshot that could not be saved; SQLite errors are rethrown instead, so a
     * database failure still aborts the surrounding transaction.
     */
    @JvmStatic
    fun logKitchenFailure(token: ShopDataScopeToken, snapshot: KdsStateSnapshot, e: Exception) {
        if (e is SQLiteException) {
            throw e
        }
        // If the shop scope changed, this throws and nothing is logged.
        ShopDataScope.requireUnchanged(token)
        val orderId = snapshot.orderId
        Toaster.logSyncFailure(
            "KdsStateStore",
            "\u53a8\u623f\u4e8b\u5b9e\u672a\u66f4\u65b0 token=$token orderId=$orderId rootId=${snapshot.rootItemId}",
            JSON.toJSONString(snapshot),
            e
        )
    }

    // Accepts a desk_info / desk_record mutation whose stored row only differs from the
    // expected "after" row in fields a concurrent desk close may legitimately change.
    @JvmStatic
    fun matches(guard: MutationRowGuard, row: String?, pool: ConnectionPool, keepBefore: Boolean): Boolean {
        val query = guard.query
        // The closed-desk-record policy is tried first; when it accepts the row, the rules below
        // are not applied.
        if (MutationClosedDeskRecordPolicy.matches(guard, row, pool)) {
            return true
        }
        // Only desk_info and desk_record guards can match; a guard on any other table is rejected.
        val table = when {
            query.contains(" FROM \"desk_info\" WHERE ") -> "desk_info"
            query.contains(" FROM \"desk_record\" WHERE ") -> "desk_record"
            else -> return false
        }
        val before = guard.before ?: return false
        val after = guard.after ?: return false
        // A missing stored row, or a guard whose before and after rows are identical, never
        // matches.
        if (row == null || before == after) {
            return false
        }
        // The table's column list is what the decoded value lists are zipped against.
        val columns = MutationTableInfo.columns(pool, table)

        // Maps the decoded row values onto the table's columns; null when the counts differ.
        fun fields(values: String): Map<String, Any?>? {
            val decoded = XLog.decode(pool, values)
            if (decoded.size == columns.size) {
                return columns.zip(decoded).toMap()
            }
            return null
        }

        // A row whose decoded value count differs from the column count cannot be compared and is
        // rejected.
        val beforeFields = fields(before) ?: return false
        val afterFields = fields(after) ?: return false
        val resultFields = fields(row) ?: return false
        // Desk info rows must match the expected after-row exactly.
        if (table == "desk_info") {
            return resultFields == afterFields
        }
        // A desk record passes when every column except updateBy and updateTime equals the
        // after-row.
        if (columns.all { column ->
                column in setOf("updateBy", "updateTime") || resultFields[column] == afterFields[column]
            }
        ) {
            return true
        }
        // The relaxed close rules only apply when both the expected and the stored record are
        // EMPTY and both carry a non-blank closeTime.
        if (afterFields["deskFlowStatus"] == "EMPTY" && resultFields["deskFlowStatus"] == "EMPTY") {
            val afterCloseTime = afterFields["closeTime"] as CharSequence?
            if (afterCloseTime != null && !afterCloseTime.isBlank()) {
                val resultCloseTime = resultFields["closeTime"] as CharSequence?
                if (resultCloseTime != null && !resultCloseTime.isBlank()) {
                    // Identity columns must be unchanged across before, after and stored; status
                    // may be "0" or the after value; closeTime, updateTime and updateBy may
                    // differ. Example: after dinerNumber "4", stored "2", before "2" passes only
                    // when keepBefore is true.
                    return columns.all { column ->
                        when (column) {
                            "deptId", "deskId", "id" ->
                                resultFields[column] == afterFields[column] &&
                                    afterFields[column] == beforeFields[column]
                            "status" ->
                                resultFields[column] == "0" || resultFields[column] == afterFields[column]
                            "closeTime", "updateTime", "updateBy" -> true
                            else ->
                                resultFields[column] == afterFields[column] ||
                                    (keepBefore && resultFields[column] == beforeFields[column])
                        }
                    }
                }
            }
        }
        return false
    }

    /**
     * Trims the reason, returns null for a blank one, and rejects a reason longer than 100
     * characters with IllegalArgumentException.
     */
    @JvmStatic
    fun normalizeReason(reason: String?): String? {
        val normalized = reason?.trim()?.takeIf { it.isNotEmpty() }
        if (normalized != null) {
            // Counts code points, so a surrogate pair is one character.
            var index = 0
            var count = 0
            while (index < normalized.length) {
                // An unpaired surrogate counts as one character. Example: 100 emoji that each need
                // a surrogate pair have length 200 but count 100, which is accepted.
                index += if (Character.isHighSurrogate(normalized[index]) && index + 1 < normalized.length &&
                    Character.isLowSurrogate(normalized[index + 1])
                ) 2 else 1
                count++
            }
            require(count <= 100) {
                "\u64a4\u5355\u6216\u9000\u83dc\u539f\u56e0\u4e0d\u80fd\u8d85\u8fc7 100 \u4e2a\u5b57"
            }
        }
        return normalized
    }

    /**
     * The same sum as lineAmount without any discount. Example: price 12.00, count 3, practice
     * amount 1.00 gives 36.00 plus 3.00, or 39.00 before sumProducts rounding.
     */
    @JvmStatic
    fun originalLineAmount(
        item: OrderGoodsItemEntity,
        count: Int = item.getOperationCount(),
        money: OrderMoneyCalculationContext = OrderMoneyCalculationContext(
            CoreMoneyFormatter.decimalPlaces(),
            CoreMoneyFormatter.currencyCalculation()
        )
    ): BigDecimal {
        val multiplier = saleMultiplier(item, count)
        // A non-positive multiplier, from count 0 or a weighed dish with no positive weight,
        // returns zero with no extras.
        if (multiplier.signum() <= 0) {
            return BigDecimal.ZERO
        }
        // Weighed dishes add practice and ingredient amounts once, not per unit.
        val extraQuantity = if (item.weightDishes == true) BigDecimal.ONE else BigDecimal.valueOf(count.toLong())
        val price = CoreMoneyFormatter.round(
            (item.price ?: BigDecimal.ZERO).max(BigDecimal.ZERO),
            money.decimalPlaces,
            money.calculation
        )
        return money.sumProducts(
            price to multiplier,
            (item.practiceAmount ?: BigDecimal.ZERO) to extraQuantity,
            (item.ingredientAmount ?: BigDecimal.ZERO) to extraQuantity
        )
    }

    /**
     * Queues a desk, its desk record and the record's new processes, and returns one DESK request
     * describing them, with reportBackend left out.
     */
    @JvmStatic
    fun prepare(
        rows: PreparedMutationRows,
        token: ShopDataScopeToken,
        desk: DeskInfoEntity,
        existingDesk: DeskInfoEntity?,
        record: DeskRecordEntity,
        existingRecord: DeskRecordEntity?,
        processes: List<OrderProcessEntity>,
        ownerSn: String
    ): JSONArray {
        val shopId = token.shopId
        // Desk and record must both belong to the token's shop, and the record must point at this
        // desk.
        require(desk.deptId == shopId && record.deptId == shopId && record.deskId == desk.id)
        // Neither the stored nor the new record may carry a positive order id; a null order id
        // counts as 0 and passes.
        require((existingRecord?.orderId ?: 0L) <= 0L && (record.orderId ?: 0L) <= 0L)
        put(rows, desk, existingDesk)
        put(rows, record, existingRecord)
        // Processes are checked against the new record's id and queued with their links and local
        // upload tasks.
        prepareProcesses(rows, token, record, processes, ownerSn)
        val array = JSONArray()
        array.add(request(desk, record, token, false))
        return array
    }

    // Handles the prepared order, desk and process mutations: validates the shop scope,
    // collects the rows to write, builds upload boundaries and assembles the resulting JSON.
    @JvmStatic
    internal fun prepare(
        db: CoreRoomDatabase,
        rows: PreparedMutationRows,
        token: ShopDataScopeToken,
        orders: List<PreparedOrderUpdate>,
        desks: List<Pair<DeskInfoEntity, DeskInfoEntity>> = emptyList(),
        manualAdditionalFeeIds: Set<Long> = emptySet(),
        ownerSn: String = "",
        processBoundary: PreparedProcessBoundary? = null,
        inventoryDeltas: List<PreparedGoodsInventoryDelta> = emptyList(),
        closeRequest: OrderCloseRequest? = null,
        deskRecords: List<Pair<DeskRecordEntity?, DeskRecordEntity>> = emptyList(),
        checkPaymentBarrier: Boolean = true
    ): JSONArray {
        // Queues every row change for a batch of prepared orders, desk records and desks, forms
        // process upload boundaries when asked, and returns either the confirmed local patches or
        // the ORDER, CLOSE_ORDER, DESK and INVENTORY requests. The scope is checked before
        // anything is read.
        ShopDataScope.requireUnchanged(token)
        // Desk records keyed by id in insertion order; explicit deskRecords are added first, and
        // records carried by orders must agree with them.
        val records = LinkedHashMap<Long, Pair<DeskRecordEntity?, DeskRecordEntity>>()
        for (pair in deskRecords) {
            // Both images of each explicit record must belong to the token's shop; a null previous
            // image is allowed.
            require(pair.second.deptId == token.shopId && (pair.first == null || pair.first?.deptId == token.shopId))
            records[requireNotNull(pair.second.id)] = pair
        }
        // New processes keyed by id, so one added by two orders in the batch is written once.
        val addedProcesses = LinkedHashMap<Long, OrderProcessEntity>()
        for (update in orders) {
            // Each prepared update must come from this exact database instance; otherwise
            // PREPARED_ORDER_SOURCE_CHANGED.
            check(update.database === db) { "PREPARED_ORDER_SOURCE_CHANGED" }
            val before = update.before
            val next = update.next
            require(next.order.id == before.order.id && next.order.deptId == token.shopId)
            // When the barrier check is on, an order whose payment session blocks mutation now
            // fails with OrderPaymentSessionOccupiedException before any of its rows are queued.
            if (checkPaymentBarrier) {
                val orderId = requireNotNull(next.order.id)
                val projection = PayStatus.load(orderId, db, token)
                if (projection != null && projection.blocksMutationAt(System.currentTimeMillis())) {
                    throw OrderPaymentSessionOccupiedException(orderId)
                }
            }
            // The order row is queued with its before row as the baseline.
            put(rows, next.order, before.order)
            val isHostProvider = OrderSyncBridge.isHostProvider
            // Only when the host provider hook exists and returns true; a missing hook counts as
            // false.
            if (isHostProvider?.invoke() == true) {
                // The report row is recomputed only when items, package items, order status or any
                // detail's approval status changed; otherwise nothing is queued for it.
                val unchanged = next.items == before.items &&
                    next.packageItems == before.packageItems &&
                    next.order.orderStatus == before.order.orderStatus &&
                    next.details.map { it.id to it.approveStatus } == before.details.map { it.id to it.approveStatus }
                if (!unchanged) {
                    val shopId = token.shopId
                    val orderId = requireNotNull(next.order.id)
                    val approveStatuses = next.details.associate { requireNotNull(it.id) to it.approveStatus }
                    val entity = WindowCompat.row(
                        shopId,
                        orderId,
                        DpKt.calculate(db, next.order, approveStatuses, next.items, next.packageItems, token)
                    )
                    // The report row is queued against the value currently stored under its key,
                    // or null when none is stored.
                    put(rows, entity, db.coreKeyValueDao().getByKey(entity.key))
                }
            }
            val deskRecord = next.deskRecord
            if (deskRecord != null) {
                require(deskRecord.deptId == token.shopId)
                val recordId = requireNotNull(deskRecord.id)
                // The before record is kept as the baseline only when it has the same id; a record
                // with a new id is queued with no baseline.
                val previous = before.deskRecord?.takeIf { it.id == recordId }
                val pair = Pair(previous, deskRecord)
                // Two orders in the batch sharing a desk record must carry the same pair; a
                // mismatch fails with PREPARED_SHARED_RECORD_CONFLICT.
                check(records[recordId] == null || records[recordId] == pair) { "PREPARED_SHARED_RECORD_CONFLICT" }
                records[recordId] = pair
            }
            // Each child table is replaced: rows missing from next are deleted, and every row of
            // next is queued against its before row.
            `prepare$lambda$1$replace`(rows, "order_info_detail", before.details, next.details,
                { it.id }, { row, previous -> put(rows, row, previous) })
            `prepare$lambda$1$replace`(rows, "order_goods_item", before.items, next.items,
                { it.id }, { row, previous -> put(rows, row, previous) })
            `prepare$lambda$1$replace`(rows, "order_package_item", before.packageItems, next.packageItems,
                { it.id }, { row, previous -> put(rows, row, previous) })
            `prepare$lambda$1$replace`(rows, "order_tax_record", before.taxRecords, next.taxRecords,
                { it.id }, { row, previous -> put(rows, row, previous) })
            `prepare$lambda$1$replace`(rows, "order_additional_record", before.additionalRecords, next.additionalRecords,
                { it.id }, { row, previous -> put(rows, row, previous) })
            `prepare$lambda$1$replace`(rows, "order_payment", before.payments, next.payments,
                { it.id }, { row, previous -> put(rows, row, previous) })
            // Process history is append-only: every before process must still be present and
            // equal; only processes not in before are added.
            require(next.processes.containsAll(before.processes)) { "流程历史不能随订单更新被重写或删除" }
            for (process in next.processes.filter { it !in before.processes }) {
                require(process.deptId == token.shopId)
                // The same process id added through two orders must carry equal rows, otherwise
                // IllegalStateException.
                check(addedProcesses[process.id] == null || addedProcesses[process.id] == process)
                addedProcesses[process.id] = process
            }
        }
        // Desk records are queued after the loop so a record shared by several orders is written
        // once.
        for ((previous, record) in records.values) {
            put(rows, record, previous)
        }
        for ((previous, desk) in desks) {
            // Each desk pair must keep its id and belong to the shop.
            require(previous.id == desk.id && desk.deptId == token.shopId)
            put(rows, desk, previous)
        }
        // A new process needs a non-blank owner serial number; each one queues the process, its
        // links and a local upload task, and the tasks are collected for the boundary step.
        val newTasks = addedProcesses.values.map { process ->
            require(!ownerSn.isBlank()) { "新增流程必须保留真实发送责任设备" }
            put(rows, process)
            val persistence = CursorUtil.prepareLocal(process, ownerSn, emptyList())
            for (link in persistence.links) {
                put(rows, link, null)
            }
            put(rows, persistence.task, null)
            persistence.task
        }
        // Groups pending upload tasks into per-owner boundaries that record the order revisions
        // they depend on.
        if (processBoundary != null) {
            val shopId = token.shopId
            val boundaryOrders = orders.map { it.next.order }
            val triggerProcessId = processBoundary.triggerProcessId
            val type = processBoundary.type
            ShopDataScope.requireUnchanged(shopId)
            val dao = db.orderProcessPersistenceDao()
            // The boundary's order ids are made distinct and sorted; an empty list or a
            // non-positive id fails.
            val boundaryOrderIds = processBoundary.orderIds.distinct().sorted()
            require(boundaryOrderIds.isNotEmpty() && boundaryOrderIds.all { it > 0L })
            // Chunks of 300 bound each IN query.
            val processes = boundaryOrderIds.chunked(300).flatMap { db.orderProcessDao().getByOrderIds(shopId, it) }
            val storedTasks = processes.map { it.id }.chunked(300).flatMap { dao.getTasksForProcesses(shopId, it) }
            // Stored tasks come first, so distinctBy keeps a stored task over a new one with the
            // same process id; only LOCAL tasks not yet in a boundary are pending.
            val pendingTasks = (storedTasks + newTasks)
                .distinctBy { it.processId }
                .filter { it.state == "LOCAL" && it.boundaryId == null }
            // Orders of pending tasks are added, so the boundary records revisions for every order
            // its tasks touch.
            val requiredOrderIds = (boundaryOrderIds + pendingTasks.mapNotNull { it.orderId }).distinct().sorted()
            val storedOrders = requiredOrderIds.chunked(300)
                .flatMap { db.orderInfoDao().getByIdsForShop(shopId, it) }
                .associateBy { it.id }
            // On a map plus, the right side wins, so the in-memory next orders replace stored
            // rows. Ids still unknown are read from the retained void-order records.
            val knownOrders = storedOrders + boundaryOrders.associateBy { it.id }
            val allOrders = knownOrders +
                db.orderProcessPersistenceDao().loadVoidBundles(shopId, requiredOrderIds.filter { it !in knownOrders })
                    .mapValues { it.value.order }
            // Maps each order id as a string to its revision, missing counting as 0, for example
            // {"101":3,"102":0}; an order found nowhere fails with IllegalArgumentException.
            val revisions = requiredOrderIds.associate { orderId ->
                val order = requireNotNull(allOrders[orderId]) { "流程边界缺少同店订单" }
                require(order.deptId == shopId)
                orderId.toString() to (order.revision ?: 0)
            }
            // One boundary per owner serial number, with the id "<type>:<trigger
            // process>:<owner>"; when that boundary already exists, nothing is queued for the
            // owner and its tasks are left as they are.
            for ((owner, ownerTasks) in pendingTasks.groupBy { requireNotNull(it.ownerSn) }) {
                val boundaryId = "${type.name}:$triggerProcessId:$owner"
                if (dao.getBoundary(shopId, boundaryId) == null) {
                    val createdAt = System.currentTimeMillis()
                    // The boundary row starts with its dependencies unconfirmed and lists the
                    // owner's process ids in sorted order.
                    rows.put(
                        "order_process_upload_boundary",
                        linkedMapOf(
                            "dept_id" to shopId,
                            "boundary_id" to boundaryId,
                            "boundary_type" to type.name,
                            "required_order_revisions_json" to JSON.toJSONString(revisions),
                            "process_ids_json" to JSON.toJSONString(ownerTasks.map { it.processId }.sorted()),
                            "business_receipt" to "${type.name}:$triggerProcessId",
                            "owner_sn" to owner,
                            "created_at_millis" to createdAt,
                            "dependencies_confirmed" to false
                        ),
                        null
                    )
                    // Each task needs the shop id and a non-blank payload and digest before it is
                    // moved into the boundary.
                    for (task in ownerTasks) {
                        require(
                            task.deptId == shopId &&
                                !task.requestPayload.isNullOrBlank() &&
                                !task.requestDigest.isNullOrBlank()
                        )
                        // Tasks move to WAITING_DEPENDENCY with attempts, error and next-attempt
                        // time reset, queued against their old row.
                        put(
                            rows,
                            task.copy(
                                state = "WAITING_DEPENDENCY",
                                boundaryId = boundaryId,
                                boundaryType = type.name,
                                attemptCount = 0,
                                lastError = null,
                                nextAttemptAtMillis = 0L,
                                updatedAtMillis = createdAt
                            ),
                            task
                        )
                    }
                }
            }
        }
        // Inventory rows are queued here on every path, but their requests only reach the result
        // on the non-patch path below.
        val inventoryArray = EdgeToEdgeBase.prepare(db, rows, token, inventoryDeltas.map { Pair(it.before, it.after) })
        val orderIds = orders.map { requireNotNull(it.next.order.id) }
        // Without a close request the confirmed local patches take the place of the upload payloads.
        val patches = if (closeRequest == null) {
            // The patch builder sees the rows queued so far; the flow config rows queued further
            // down are only added on the non-patch path.
            ConfirmedLocalMutation.preparePatches(db, rows.build(), token, orderIds, manualAdditionalFeeIds)
        } else {
            null
        }
        if (patches != null) {
            // The patches are returned as they are, without desk or inventory entries.
            return JSONArray().apply { addAll(patches) }
        }
        val result = JSONArray()
        if (closeRequest != null) {
            // The close request must belong to the token's shop and name one of the batch's
            // orders, and single fails unless exactly one update matches it.
            require(closeRequest.shopId == token.shopId && closeRequest.orderId in orderIds)
            val update = orders.single { it.next.order.id == closeRequest.orderId }
            require(update.next.order.orderStatus == closeRequest.orderStatus)
            val before = update.before
            // An order not yet reported is first sent in its before state, so the close applies to
            // an order the backend knows about.
            if (!before.order.reported) {
                val report = OrderReportRemoteRepository.prepareSubmission(db, before, token)
                result.add(JSONObject().apply {
                    put("kind", "ORDER")
                    put("orderId", closeRequest.orderId)
                    put("body", report.body)
                })
            }
            val orderId = closeRequest.orderId
            result.add(JSONObject().apply {
                put("kind", "CLOSE_ORDER")
                put("orderId", orderId)
                put("shopId", closeRequest.shopId)
                put("body", JSONObject().apply {
                    put("id", orderId)
                    put("orderStatus", closeRequest.orderStatus)
                    put("remark", closeRequest.remark)
                    put("scrap", closeRequest.scrap)
                }.toJSONString())
            })
        }
        // Every order is then reported in its next state; a flow config produced by the report is
        // queued against the stored one.
        for (update in orders) {
            val orderId = requireNotNull(update.next.order.id)
            val previousFlowConfig = db.orderFlowConfigDao().getById(orderId)
            val report = OrderReportRemoteRepository.prepareSubmission(db, update.next, token)
            report.flowConfig?.let { put(rows, it, previousFlowConfig) }
            result.add(JSONObject().apply {
                put("kind", "ORDER")
                put("orderId", orderId)
                put("body", report.body)
            })
        }
        // Orders settled by this result, used to drop desk requests that the order entries already
        // imply.
        val settledOrders = settledOrders(token.shopId, result.filterIsInstance<JSONObject>())
        // Desks to refresh are those whose records changed and for which Trace.currentDesk returns
        // a desk, plus every explicitly written desk.
        val changedDeskIds = records.values
            .filter { (previous, record) -> previous != record && Trace.currentDesk(db, record, token.shopId) != null }
            .mapNotNull { it.second.deskId }
        val deskIds = desks.map { it.second.id }
        // Sorting the distinct ids gives a stable order of DESK entries.
        for (deskId in (changedDeskIds + deskIds).distinct().sorted()) {
            // The written desk is preferred; otherwise the stored one is read, and a missing desk
            // fails with IllegalArgumentException.
            val desk = desks.firstOrNull { it.second.id == deskId }?.second
                ?: requireNotNull(db.deskInfoDao().getById(deskId, token.shopId))
            // A record that moved away from this desk, if any.
            val movedAway = records.values
                .firstOrNull { (previous, record) -> previous?.deskId == deskId && record.deskId != deskId }
                ?.second
            // The written record with the highest id for this desk wins; with none written, the
            // latest stored record is used, skipping a record that just moved away.
            var record = records.values.map { it.second }.filter { it.deskId == deskId }.maxByOrNull { it.id ?: 0L }
            if (record == null) {
                record = if (movedAway == null) {
                    db.deskRecordDao().getLatestPerDesk(token.shopId).firstOrNull { it.deskId == deskId }
                } else {
                    db.deskRecordDao().getLatestByDeskExcluding(deskId, requireNotNull(movedAway.id), token.shopId)
                }
            }
            val deskRequest = request(desk, record, token, false)
            // A desk request that settledOrders already implies is not added.
            if (!isDerivedDeskRequest(deskRequest, settledOrders, token.shopId)) {
                result.add(deskRequest)
            }
        }
        // Inventory requests come last.
        result.addAll(inventoryArray)
        return result
    }

    // Deletes rows whose id vanished and upserts rows that changed; current ids must be unique and positive.
    private fun <T> replaceRows(
        rows: PreparedMutationRows, tableName: String, previousRows: List<T>, currentRows: List<T>,
        key: (T) -> Long?, upsert: (T, T?) -> Unit,
    ) {
        val previous = previousRows.associateBy { key(it) }
        val current = currentRows.associateBy { key(it) }
        require(current.size == currentRows.size && current.keys.all { it != null && it > 0L })
        previous.keys.filterNot { it in current }.forEach { rows.delete(tableName, mapOf("id" to it)) }
        current.forEach { (id, row) -> if (row != previous[id]) upsert(row, previous[id]) }
    }

    @JvmStatic
    fun prepareProcesses(
        rows: PreparedMutationRows, token: ShopDataScopeToken, record: DeskRecordEntity,
        processes: List<OrderProcessEntity>, ownerSn: String,
    ) {
        // Each process must belong to the shop and to this record; it is queued with its links and
        // its local upload task, none of which has a baseline.
        processes.forEach { process ->
            require(process.deptId == token.shopId && process.recordId == record.id)
            val prepared = CursorUtil.prepareLocal(process, ownerSn, emptyList())
            put(rows, process)
            prepared.links.forEach { put(rows, it, null) }
            put(rows, prepared.task, null)
        }
    }

    /**
     * Queues the committed receipt of an order command and marks its inbox event processed,
     * failing if the inbox lease has been lost.
     */
    @JvmStatic
    fun prepareReceipt(
        database: CoreRoomDatabase,
        rows: PreparedMutationRows,
        token: ShopDataScopeToken,
        context: OrderMutationCommitContext,
        result: OrderMutationCommitResult,
    ) {
        ShopDataScope.requireUnchanged(token)
        // The write authority must be of the token's shop and the context must name the same order
        // as the result.
        require(context.writeAuthority.shopId == token.shopId && context.orderId == result.orderId)
        put(rows, HandlerCompat.prepareCommitted(context, result, token.shopId), null)
        DpKt.prepare(context, token.shopId)?.let { put(rows, it, null) }
        // The inbox event must exist; a missing one fails with IllegalArgumentException.
        val inbox = requireNotNull(database.syncLedgerDao().getInbox(token.shopId, context.inboxEventId))
        // The event must still be RECEIVED with the lease time the context recorded; otherwise
        // IllegalStateException, so a stale command writes nothing.
        check(
            inbox.state == "RECEIVED" &&
                inbox.receivedAt == context.inboxLeaseReceivedAtMillis,
        ) {
            "订单命令 Inbox 租约已经失效"
        }
        // The inbox row is queued as processed now, against its current row.
        rows.put("sync_inbox_event", inbox.copy(processedAt = System.currentTimeMillis()).fields(), inbox.fields())
        ShopDataScope.requireUnchanged(token)
    }

    @JvmStatic
    fun put(rows: PreparedMutationRows, value: OrderFlowConfigEntity, entity: OrderFlowConfigEntity?) {
        // Each put overload queues one table row as (table, after image, before image), with a
        // null before image when there is no previous row.
        rows.put("order_flow_config", fields(value), entity?.let { fields(it) })
    }

    @JvmStatic
    fun put(rows: PreparedMutationRows, entity: OrderProcessEntity) {
        // Processes are only ever added, so no before image is passed.
        rows.put("order_process", entity.fields(), null)
    }

    /**
     * Snake-case column map of a process row.
     */
    private fun OrderProcessEntity.fields(): LinkedHashMap<String, Any?> = linkedMapOf(
        "id" to id, "record_id" to recordId, "process_type" to processType,
        "operation_source" to operationSource, "create_by" to createBy, "create_time" to createTime,
        "description" to description, "dept_id" to deptId, "order_id" to orderId,
        "operator_id" to operatorId, "operator_name" to operatorName, "order_sn" to orderSn,
        "goods_id" to goodsId, "goods_snapshot_id" to goodsSnapshotId,
        "operation_quantity" to operationQuantity, "authorizer_id" to authorizerId,
        "authorizer_name" to authorizerName, "authorization_time" to authorizationTime,
        "order_amount" to orderAmount, "impact_amount" to impactAmount,
        "before_amount" to beforeAmount, "after_amount" to afterAmount,
        "reason_id" to reasonId, "reason_type" to reasonType, "reason_text" to reasonText,
        "reason_remark" to reasonRemark, "order_type" to orderType,
        "settle_time" to settleTime, "business_date" to businessDate,
        "source_desk_name" to sourceDeskName, "target_desk_name" to targetDeskName,
    )

    private fun HoldOrderEntity.fields(): LinkedHashMap<String, Any?> = linkedMapOf(
        "id" to id, "dept_id" to deptId, "order_type" to orderType,
        "table_name" to tableName, "waiter_name" to waiterName, "total_amount" to totalAmount,
        "item_count" to itemCount, "remark" to remark, "create_time" to createTime,
        "is_deleted" to isDeleted, "deleted_at" to deletedAt,
    )

    @JvmStatic
    fun rebindForOrdersInTransaction(db: CoreRoomDatabase, token: ShopDataScopeToken, orderIds: List<Long>) {
        ShopDataScope.requireUnchanged(token)
        // Without an open transaction this fails with IllegalStateException before anything is
        // read.
        check(db.inTransaction())
        loadForOrders(db, token.shopId, orderIds) { it }.mapNotNull { snapshot ->
            try {
                // Each snapshot is saved on its own, so one failing root does not stop the others.
                saveInTransaction(db, snapshot, token)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logKitchenFailure(token, snapshot, e)
                null
            }
        }
        ShopDataScope.requireUnchanged(token)
    }

    /**
     * Builds a DESK request whose body holds the desk, the record (JSON null when absent) and the
     * desk's use status; reportBackend is only present when true.
     */
    @JvmStatic
    fun request(
        desk: DeskInfoEntity, record: DeskRecordEntity?, token: ShopDataScopeToken, reportBackend: Boolean,
    ): JSONObject {
        val shopId = token.shopId
        // The desk must be of the shop, and a record, when given, must be of the shop and of this
        // desk.
        require(
            desk.deptId == shopId &&
                (record == null || (record.deptId == shopId && record.deskId == desk.id)),
        )
        val request = JSONObject()
        request.put("kind", "DESK")
        if (reportBackend) {
            request.put("reportBackend", true)
        }
        val body = JSONObject()
        body.put("desk", JSON.toJSON(desk, SerializeConfig.globalInstance))
        body.put("record", JSON.toJSON(record, SerializeConfig.globalInstance))
        body.put("status", desk.useStatus)
        request.put("body", body)
        return request
    }

    /**
     * Trims and upper-cases with the root locale before matching storage values; unlike
     * fromStorageValue, an unknown value fails with IllegalArgumentException naming the raw input.
     */
    @JvmStatic
    fun requireFromStorageValue(value: String?): OrderLifecycleStatus {
        val normalized = value?.trim()?.uppercase(Locale.ROOT)
        return requireNotNull(OrderLifecycleStatus.entries.firstOrNull { it.storageValue == normalized }) {
            "未知订单业务状态 value=$value"
        }
    }

    /**
     * Example: shop 3 and item 77 give "kds_item_root:3:77"; the stored value is the owning root
     * item id.
     */
    @JvmStatic
    fun rootKey(shopId: Long, itemId: Long): String = "kds_item_root:$shopId:$itemId"

    /**
     * Example: count 2 on a counted dish gives 2; a weighed dish with quantity 1.35 gives 1.35
     * whatever the count; count 0 gives 0 either way.
     */
    @JvmStatic
    fun saleMultiplier(item: OrderGoodsItemEntity, count: Int): BigDecimal {
        if (count <= 0) {
            return BigDecimal.ZERO
        }
        if (item.weightDishes == true) {
            // Weighed dishes sell by their positive quantity only.
            return item.quantity?.takeIf { it.signum() > 0 } ?: BigDecimal.ZERO
        }
        return BigDecimal.valueOf(count.toLong())
    }

    // Order fields with decimals stripped of trailing zeros, so equal amounts compare equal.
    internal fun normalized(entity: OrderInfoEntity) = entity.fields().mapValues { (_, value) ->
        if (value is BigDecimal) {
            // BigDecimal.equals compares scale too, so 12.50 and 12.5 would differ; stripping
            // trailing zeros makes 12.50 become 12.5, and any zero becomes a scale-0 zero.
            if (value.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else value.stripTrailingZeros()
        } else {
            value
        }
    }

    @JvmStatic
    fun saveInTransaction(
        database: CoreRoomDatabase,
        snapshot: KdsStateSnapshot,
        token: ShopDataScopeToken,
    ): KdsStateSnapshot? {
        // Saves a kitchen snapshot for one root item and returns the routed snapshot when it was
        // newer and was written, or null otherwise.
        snapshot.requireValid()
        val packageItem = snapshot.packageItem
        val rootItemId = snapshot.rootItemId
        val shopId = token.shopId
        // The snapshot must belong to the token's shop.
        require(snapshot.shopId == shopId)
        ShopDataScope.requireUnchanged(token)
        // Needs an open transaction so that the reads and writes below are applied together.
        check(database.inTransaction())
        val dao = database.coreKeyValueDao()
        // All stored records of this root under any order id; false makes a bad stored record
        // throw instead of being skipped.
        val stored = storedFamilies(database, token.shopId, listOf(rootItemId), false) { }
        val latestStored = latest(ArrayList(stored.map { it.second }))
        // A root stored as a package item cannot be saved as a goods item, or the other way round.
        if (latestStored != null && latestStored.packageItem != packageItem) {
            throw IllegalArgumentException("厨房根菜品类型不一致")
        }
        // The root is looked up only in the table that matches its package flag.
        val goodsItem = if (packageItem) null else database.orderGoodsItemDao().getById(rootItemId, shopId)
        val packageRow = if (packageItem) database.orderPackageItemDao().getById(rootItemId, shopId) else null
        val sourceOrderId = goodsItem?.orderId ?: packageRow?.orderId
        // The snapshot is routed to the order that holds the root row now, or kept on its own
        // order when no row exists.
        var routed = snapshot.routedTo(sourceOrderId ?: snapshot.orderId)
        val orderId = routed.orderId
        // The parent order must already be stored; otherwise IllegalArgumentException.
        val order = database.orderInfoDao().getByIdForShop(orderId, shopId)
            ?: throw IllegalArgumentException("厨房状态父订单尚未到达")
        // A root item that is gone from a returned or cancelled order may still carry its kitchen state.
        val voided = sourceOrderId == null && order.orderStatus in setOf("RETURN", "CANCEL", "REFUSE", "VOID")
        // The root row must belong to the resolved order, unless it is gone and the order is in
        // one of the listed void statuses.
        if (sourceOrderId != orderId && !voided) {
            throw IllegalArgumentException("厨房状态菜品与父订单不符")
        }
        val quantity = goodsItem?.quantity ?: packageRow?.quantity?.let { BigDecimal(it.toInt()) }
        // Outside that void case a null or negative quantity fails; zero is accepted.
        if (!voided && (quantity == null || quantity.signum() < 0)) {
            throw IllegalArgumentException("厨房原始菜品缺少有效数量")
        }
        // A stored record with the same event id must carry the same fact.
        if (latestStored != null && latestStored.eventId == routed.eventId && !latestStored.sameFact(routed)) {
            throw IllegalArgumentException("相同厨房事件身份携带不同事实")
        }
        // Only a strictly higher version is newer; an equal version keeps the stored state.
        val newer = latestStored == null || routed.compareVersion(latestStored) > 0
        if (!newer) {
            // An older or equal version keeps the stored state, only rerouted to the resolved order.
            routed = requireNotNull(latestStored).routedTo(orderId)
        }
        val rows = routed.rows
        // Each kitchen row's owner key must name this root; a row owned by another root fails, and
        // a non-numeric owner value throws NumberFormatException.
        val owners = dao.getByKeys(rows.map { rootKey(shopId, it.itemId) })
        for (owner in owners) {
            if (owner.value.toLong() != rootItemId) {
                throw IllegalArgumentException("厨房分份行已经属于其它菜品")
            }
        }
        // Example: shop 3, order 501 and root 77 give "kds_state:3:501:77".
        val key = "kds_state:${token.shopId}:${routed.orderId}:${routed.rootItemId}"
        val encoded = routed.encodeState()
        // Records of the same root under other order ids are stale once the root is routed here,
        // and are deleted.
        val staleKeys = stored.map { it.first.key }.filter { it != key }
        val current = stored.singleOrNull { it.first.key == key }
        // Nothing is written when the encoded state is unchanged and there is nothing stale; the
        // method then returns null.
        if (current?.first?.value != encoded || staleKeys.isNotEmpty()) {
            dao.insertOrReplace(CoreKeyValueEntity(key, encoded))
            if (staleKeys.isNotEmpty()) {
                dao.deleteByKeys(staleKeys)
            }
            // Owner keys of rows that dropped out are deleted only when they still name this root,
            // so a row now owned by another root is kept.
            val currentItemIds = rows.mapTo(HashSet()) { it.itemId }
            stored.flatMap { it.second.rows }
                .filter { it.itemId !in currentItemIds }
                .distinctBy { it.itemId }
                .forEach { row -> dao.deleteByKeyAndValue(rootKey(shopId, row.itemId), rootItemId.toString()) }
            // Owner keys are rewritten for every current row.
            dao.insertOrReplaceAll(rows.map { CoreKeyValueEntity(rootKey(shopId, it.itemId), rootItemId.toString()) })
            // A rewrite caused only by rerouting or stale keys returns null, since the incoming
            // snapshot was not newer.
            if (newer) {
                return routed
            }
        }
        return null
    }

    @JvmStatic
    fun storedFamilies(database: CoreRoomDatabase, shopId: Long, rootIds: Collection<Long>, skipInvalid: Boolean, onInvalidRoot: (Long) -> Unit): List<Pair<CoreKeyValueEntity, KdsStateSnapshot>> {
        // Reads every kds_state record of the given roots in the shop and decodes each into its
        // snapshot; with skipInvalid, records that fail to decode are reported through
        // onInvalidRoot and logged instead of thrown.
        if (rootIds.isEmpty()) return emptyList()
        val uniqueRootIds = rootIds.toSet()
        // 900 ids plus 3 prefix arguments stay under SQLite's bound-parameter limit.
        return uniqueRootIds.chunked(900).flatMap { ids ->
            val prefix = "kds_state:$shopId:"
            // Reads through the generated key-value DAO's database; the cast throws
            // ClassCastException for another DAO implementation.
            val roomDatabase = (database.coreKeyValueDao() as CoreKeyValueDao_Impl).__db
            // Matches keys "kds_state:<shopId>:<orderId>:<rootItemId>" whose last segment is one of the ids.
            val builder = StringBuilder("\n        SELECT * FROM core_key_value\n        WHERE `key` LIKE ? || '%'\n          AND CAST(substr(`key`, length(?) +\n              instr(substr(`key`, length(?) + 1), ':') + 1) AS INTEGER) IN (")
            // The SQL takes the segment after the first colon past the prefix. Example: prefix
            // "kds_state:3:" (length 12) and key "kds_state:3:501:77": substr from 13 is "501:77",
            // its colon is at 4, so the root is read from position 17 as 77.
            appendPlaceholders(builder, ids.size)
            builder.append(")\n    ")
            // Argument count is the ids plus the three prefix slots.
            val query = RoomSQLiteQuery.acquire(builder.toString(), ids.size + 3)
            // The prefix fills the three leading placeholders in the order they appear in the SQL.
            query.bindString(1, prefix)
            query.bindString(2, prefix)
            query.bindString(3, prefix)
            // Root ids bind from index 4, after the prefix slots.
            var index = 4
            for (id in ids) {
                query.bindLong(index, id)
                index++
            }
            roomDatabase.assertNotSuspendingTransaction()
            val cursor = roomDatabase.query(query, null)
            try {
                val keyIndex = getColumnIndexOrThrow(cursor, "key")
                val valueIndex = getColumnIndexOrThrow(cursor, "value")
                val updatedAtIndex = getColumnIndexOrThrow(cursor, "updated_at")
                val entities = ArrayList<CoreKeyValueEntity>(cursor.count)
                while (cursor.moveToNext()) {
                    val key = if (cursor.isNull(keyIndex)) null else cursor.getString(keyIndex)
                    val value = if (cursor.isNull(valueIndex)) null else cursor.getString(valueIndex)
                    val updatedAt = cursor.getLong(updatedAtIndex)
                    // Key and value are asserted non-null, so a NULL in either throws
                    // NullPointerException.
                    entities.add(CoreKeyValueEntity(key!!, value!!, updatedAt))
                }
                entities
            } finally {
                cursor.close()
                query.release()
            }
        }.mapNotNull { entity ->
            try {
                // Decoding also checks the shop, the root and the exact key, which rejects keys
                // that only matched the loose LIKE pattern.
                decodeStoredFamily(shopId, uniqueRootIds, entity)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // Without skipInvalid the first bad record aborts the whole read.
                if (!skipInvalid) throw exception
                // The root id is taken from the last key segment; a key whose last segment is not
                // a number reports nothing.
                entity.key.substringAfterLast(':', entity.key).toLongOrNull()?.let(onInvalidRoot)
                Toaster.logSyncFailure("KdsStateStore", "跳过无效厨房记录 shopId=$shopId key=${entity.key}", entity.value, exception)
                null
            }
        }
    }

    private fun decodeStoredFamily(
        shopId: Long,
        expectedRootIds: Set<Long>,
        entity: CoreKeyValueEntity,
    ): Pair<CoreKeyValueEntity, KdsStateSnapshot> {
        // The record must decode to this shop and to one of the requested roots.
        val snapshot = HandlerCompat.decodeState(entity.value)
        require(snapshot.shopId == shopId && snapshot.rootItemId in expectedRootIds)
        // The key must rebuild exactly from the decoded order and root, so a record filed under
        // the wrong key is refused.
        require(entity.key == "kds_state:$shopId:${snapshot.orderId}:${snapshot.rootItemId}")
        return entity to snapshot
    }

    fun put(rows: PreparedMutationRows, value: OrderInfoEntity, entity: OrderInfoEntity?) {
        // Order rows use the extension column map, with the stored row as baseline when given.
        rows.put("order_info", value.fields(), entity?.fields())
    }

    @JvmStatic
    fun put(rows: PreparedMutationRows, value: CoreKeyValueEntity, entity: CoreKeyValueEntity?) {
        rows.put("core_key_value", fields(value), if (entity != null) fields(entity) else null)
    }

    @JvmStatic
    fun put(rows: PreparedMutationRows, value: DeskInfoEntity, entity: DeskInfoEntity?) {
        rows.put("desk_info", fields(value), if (entity != null) fields(entity) else null)
    }

    @JvmStatic
    fun put(rows: PreparedMutationRows, value: DeskRecordEntity, entity: DeskRecordEntity?) {
        // Desk records use the extension map, whose columns are mostly camel case.
        rows.put("desk_record", value.fields(), entity?.fields())
    }

    @JvmStatic
    fun put(rows: PreparedMutationRows, value: OrderAdditionalRecordEntity, entity: OrderAdditionalRecordEntity?) {
        rows.put("order_additional_record", fields(value), if (entity != null) fields(entity) else null)
    }

    @JvmStatic
    fun put(rows: PreparedMutationRows, value: OrderProcessOrderLinkEntity, entity: OrderProcessOrderLinkEntity?) {
        rows.put("order_process_order_link", fields(value), if (entity != null) fields(entity) else null)
    }

    @JvmStatic
    fun put(rows: PreparedMutationRows, value: OrderProcessUploadTaskEntity, entity: OrderProcessUploadTaskEntity?) {
        rows.put("order_process_upload_task", value.fields(), entity?.fields())
    }

    @JvmStatic
    fun put(rows: PreparedMutationRows, value: OrderInfoDetailEntity, entity: OrderInfoDetailEntity?) {
        rows.put("order_info_detail", fields(value), if (entity != null) fields(entity) else null)
    }

    @JvmStatic
    fun put(rows: PreparedMutationRows, value: OrderGoodsItemEntity, entity: OrderGoodsItemEntity?) {
        rows.put("order_goods_item", fields(value), if (entity != null) fields(entity) else null)
    }

    @JvmStatic
    fun put(rows: PreparedMutationRows, value: OrderPackageItemEntity, entity: OrderPackageItemEntity?) {
        rows.put("order_package_item", fields(value), if (entity != null) fields(entity) else null)
    }

    @JvmStatic
    fun put(rows: PreparedMutationRows, value: OrderTaxRecordEntity, entity: OrderTaxRecordEntity?) {
        rows.put("order_tax_record", fields(value), if (entity != null) fields(entity) else null)
    }

    @JvmStatic
    fun put(rows: PreparedMutationRows, value: OrderPaymentEntity, entity: OrderPaymentEntity?) {
        // Payment rows use the extension map defined below.
        rows.put("order_payment", value.fields(), entity?.fields())
    }

    /**
     * Replaces one child table of an order: rows of [before] missing from [next] are deleted, and
     * each row of [next] is put with the row of the same id in [before] as its baseline.
     */
    private fun <T> `prepare$lambda$1$replace`(
        rows: PreparedMutationRows,
        tableName: String,
        before: List<T>,
        next: List<T>,
        id: (T) -> Long?,
        put: (T, T?) -> Unit,
    ) {
        // Ids are compared with equality, null included. Example: before ids {1,2,3} and next ids
        // {2,4} delete rows 1 and 3, put 2 against before row 2 and put 4 with no baseline;
        // unchanged rows are put too.
        val nextIds = next.map(id).toSet()
        before.filter { id(it) !in nextIds }.forEach { rows.delete(tableName, mapOf("id" to id(it))) }
        next.forEach { row -> put(row, before.firstOrNull { id(it) == id(row) }) }
    }

    /**
     * Prepares an order write outside of a transaction: queues the row puts and deletes
     * into [rows] and builds the order and desk report payloads.
     */
    @JvmStatic
    internal fun prepare(
        db: CoreRoomDatabase,
        rows: PreparedMutationRows,
        token: ShopDataScopeToken,
        order: OrderInfoEntity,
        oldOrder: OrderInfoEntity?,
        deskRecord: DeskRecordEntity?,
        oldDeskRecord: DeskRecordEntity?,
        desk: DeskInfoEntity?,
        oldDesk: DeskInfoEntity?,
        detail: OrderInfoDetailEntity,
        goods: ArrayList<OrderGoodsItemEntity>,
        packages: ArrayList<OrderPackageItemEntity>,
        replaceItems: Boolean,
        records: OrderPreparedFeeRecords?,
        goodsDeltas: List<PreparedGoodsInventoryDelta>,
        reportFull: Boolean,
        processes: List<OrderProcessEntity>,
        ownerSn: String,
        approvalContinuationDetailId: Long?,
        operatorId: String?,
        approvalContinuationRequiredStatus: String?,
        commitContext: OrderMutationCommitContext?,
        approvalContinuation: OrderApprovalContinuationEntity?,
        dryRun: Boolean,
    ): PreparedOrderWrite {
        // Refuses to run inside a transaction; an open one fails with
        // PREPARED_ORDER_REQUIRES_NO_TRANSACTION.
        check(!db.inTransaction()) { "PREPARED_ORDER_REQUIRES_NO_TRANSACTION" }
        val orderId = requireNotNull(order.id)
        val shopId = token.shopId
        // The order must be of the shop and have a positive id.
        require(order.deptId == shopId && orderId > 0L)
        // The revision must grow, a missing one counting as 0. Example: with old revision 4 the
        // new one must be at least 5; with no old order it must be at least 1.
        require((order.revision ?: 0) > (oldOrder?.revision ?: 0))
        // An order whose payment session blocks mutation now fails with
        // OrderPaymentSessionOccupiedException before any row is queued.
        PayStatus.load(orderId, db, token)?.takeIf {
            it.blocksMutationAt(System.currentTimeMillis())
        }?.let {
            throw OrderPaymentSessionOccupiedException(orderId)
        }
        put(
            rows,
            order,
            oldOrder,
        )
        // Desk and desk record are queued only when given, each against its old value.
        desk?.let { put(rows, it, oldDesk) }
        deskRecord?.let { put(rows, it, oldDeskRecord) }
        val oldDetails = db.orderInfoDetailDao().getByOrderId(orderId, shopId)
        val oldGoods = db.orderGoodsItemDao().getByOrderId(orderId, shopId)
        val oldPackages = db.orderPackageItemDao().getByOrderId(orderId, shopId)
        // With replaceItems, stored goods and package items absent from the new lists are deleted;
        // without it, stored rows stay and the given rows are added or updated.
        if (replaceItems) {
            oldGoods.filter { old -> goods.none { it.id == old.id } }
                .forEach { rows.delete("order_goods_item", mapOf("id" to it.id)) }
            oldPackages.filter { old -> packages.none { it.id == old.id } }
                .forEach { rows.delete("order_package_item", mapOf("id" to it.id)) }
            // With replaceItems every stored detail other than this one is deleted too.
            oldDetails.filter { it.id != detail.id }
                .forEach { rows.delete("order_info_detail", mapOf("id" to it.id)) }
        }
        put(
            rows,
            detail,
            oldDetails.firstOrNull { it.id == detail.id },
        )
        goods.forEach { command ->
            put(rows, command, oldGoods.firstOrNull { it.id == command.id })
        }
        packages.forEach { command ->
            put(rows, command, oldPackages.firstOrNull { it.id == command.id })
        }
        val oldTaxes = db.orderTaxRecordDao().getByOrderId(orderId, shopId)
        val oldAdditional = db.orderAdditionalRecordDao().getByOrderId(orderId, shopId)
        // Null records leave taxes and additional fees untouched; otherwise rows absent from the
        // new lists are deleted and the rest are queued against their stored rows.
        records?.let { records ->
            oldTaxes
                .filter { old -> records.taxes.none { it.id == old.id } }
                .forEach { rows.delete("order_tax_record", mapOf("id" to it.id)) }
            oldAdditional
                .filter { old -> records.additional.none { it.id == old.id } }
                .forEach { rows.delete("order_additional_record", mapOf("id" to it.id)) }
            records.taxes.forEach { tax ->
                put(rows, tax, oldTaxes.firstOrNull { it.id == tax.id })
            }
            records.additional.forEach { additional ->
                put(rows, additional, oldAdditional.firstOrNull { it.id == additional.id })
            }
        }
        // Each inventory delta is queued against its before row, and its after row is kept for the
        // dirty markers.
        val rawImpactedGoods = goodsDeltas.map { delta ->
            rows.put(
                "goods_inventory",
                fields(delta.after),
                fields(delta.before),
            )
            delta.after
        }
        // Dirty markers for the touched goods are queued against the values now stored under their
        // keys.
        GoodsInventoryManager
            .prepareDirtyMarkers(ArrayList(rawImpactedGoods))
            .forEach {
                put(
                    rows,
                    it,
                    db.coreKeyValueDao().getByKey(it.key),
                )
            }
        // Each new process must be of the shop; it is queued with its links and local upload task.
        processes.forEach { process ->
            require(process.deptId == shopId)
            val plan = CursorUtil.prepareLocal(process, ownerSn, emptyList())
            put(rows, process)
            plan.links.forEach { put(rows, it, null) }
            put(rows, plan.task, null)
        }
        // Completing an approval continuation: the stored detail and its stored continuation must
        // exist and an operator id must be given; a missing one fails with
        // IllegalArgumentException.
        approvalContinuationDetailId?.let { detailId ->
            val continuationDetail = requireNotNull(
                oldDetails.firstOrNull {
                    it.id == detailId
                },
            )
            val old = requireNotNull(db.orderApprovalContinuationDao().getByDetailId(detailId, shopId))
            requireNotNull(operatorId)
            // The caller names the continuation's action; the stored context is the one this
            // commit continues.
            val status = OrderApprovalContinuationPolicy.requireMatchingContinuation(
                decision = continuationDetail.approveStatus,
                continuation = old,
                expectedActionType = requireNotNull(approvalContinuationRequiredStatus),
                expectedContextJson = old.contextJson,
                batchOrderId = continuationDetail.orderId,
                orderId = orderId,
            )
            // The continuation policy must report the continuation as PENDING.
            check(status == "PENDING")
            // No goods or package row may already be stored under the continued detail.
            check(
                oldGoods.none { it.detailId == detailId } &&
                    oldPackages.none { it.detailId == detailId },
            )
            // The stored continuation is queued as COMMITTED with the current time as its update
            // time, all other fields unchanged.
            rows.put(
                "order_approval_continuation",
                fields(
                    OrderApprovalContinuationEntity(old.detailId, old.shopId, old.orderId, old.actionType, old.contextJson, "COMMITTED", old.createdAt, System.currentTimeMillis(), old.isDeleted, old.deletedAt),
                ),
                fields(old),
            )
        }
        // A continuation given by the caller is queued against the stored row for its detail, if
        // any.
        approvalContinuation?.let {
            val old = db.orderApprovalContinuationDao().getByDetailId(it.detailId, shopId)
            rows.put("order_approval_continuation", fields(it), old?.let { previous -> fields(previous) })
        }
        // Same receipt handling as prepareReceipt: the receipt carries the command id, the order,
        // its revision and the detail id, and the inbox lease must still hold.
        commitContext?.let { context ->
            require(
                context.orderId == orderId && context.writeAuthority.shopId == shopId,
            )
            put(
                rows,
                HandlerCompat.prepareCommitted(
                    context,
                    OrderMutationCommitResult(context.commandId, orderId, requireNotNull(order.revision), detail.id),
                    shopId,
                ),
                null,
            )
            DpKt.prepare(context, shopId)?.let {
                put(rows, it, null)
            }
            val inbox = requireNotNull(db.syncLedgerDao().getInbox(shopId, context.inboxEventId))
            check(
                inbox.state == "RECEIVED" &&
                    inbox.receivedAt == context.inboxLeaseReceivedAtMillis,
            ) {
                "订单命令 Inbox 租约已经失效"
            }
            rows.put(
                "sync_inbox_event",
                inbox.copy(processedAt = System.currentTimeMillis()).fields(),
                inbox.fields(),
            )
        }
        // The after bundle: with replaceItems only the given rows; otherwise the stored rows plus
        // the given ones.
        val detailsAfter =
            (if (replaceItems) emptyList() else oldDetails.filter { it.id != detail.id }) + detail
        val itemsAfter = (if (replaceItems) emptyList() else oldGoods) + goods
        val packagesAfter =
            (if (replaceItems) emptyList() else oldPackages) + packages
        // Payments are taken as stored; processes are the stored ones plus the new ones.
        val paymentsAfter = db.orderPaymentDao().getByOrderId(orderId, shopId)
        val taxesAfter = records?.taxes ?: oldTaxes
        val additionalAfter = records?.additional ?: oldAdditional
        val processesAfter = db.orderProcessDao().getByOrderIds(shopId, listOf(orderId)) + processes
        val bundle = OrderSyncBundle(
            order, deskRecord, detailsAfter, itemsAfter, packagesAfter, paymentsAfter,
            taxRecords = taxesAfter, additionalRecords = additionalAfter, processes = processesAfter,
        )
        // A dry run only needs the resulting bundle, without report rows or payloads.
        if (dryRun) return PreparedOrderWrite(JSONArray(), bundle, JSONArray(), false)
        // A full report is forced by reportFull or by an explicit continuation, and queues a
        // freshly calculated report row.
        val forceFullReport = reportFull || approvalContinuation != null
        if (forceFullReport) {
            val statuses = bundle.details.associate { detail ->
                requireNotNull(detail.id) to detail.approveStatus
            }
            val prices = DpKt.calculate(
                db, order, statuses, bundle.items, bundle.packageItems, token,
            )
            val reportRow = WindowCompat.row(shopId, orderId, prices)
            put(
                rows,
                reportRow,
                db.coreKeyValueDao().getByKey(reportRow.key),
            )
        }
        // The flow config is read before and after building the submission; a change in between
        // fails with PREPARED_FLOW_CONFIG_CHANGED rather than being overwritten.
        val flowConfigBefore = db.orderFlowConfigDao().getById(orderId)
        val prepared = OrderReportRemoteRepository.prepareSubmission(db, bundle, token)
        prepared.flowConfig?.let { config ->
            check(db.orderFlowConfigDao().getById(orderId) == flowConfigBefore) {
                "PREPARED_FLOW_CONFIG_CHANGED"
            }
            put(
                rows,
                config,
                flowConfigBefore,
            )
        }
        // One ORDER entry with the prepared body.
        val orderBodies = JSONArray().apply {
            add(
                JSONObject().apply {
                    put("kind", "ORDER")
                    put("orderId", orderId)
                    put("body", prepared.body)
                },
            )
        }
        val deskBody = JSONArray()
        desk?.let { desk ->
            val status = desk.useStatus
            deskBody.add(
                JSONObject().apply {
                    put("kind", "DESK")
                    // reportBackend is true when the use status changed or there is no old desk.
                    // Example: old USING and new EMPTY gives true; unchanged EMPTY gives false.
                    put("reportBackend", oldDesk?.useStatus != status)
                    put(
                        "body",
                        JSONObject().apply {
                            put("desk", JSON.toJSON(desk, SerializeConfig.globalInstance))
                            put(
                                "record",
                                JSON.toJSON(
                                    deskRecord,
                                    SerializeConfig.globalInstance,
                                ),
                            )
                            put("status", status)
                        },
                    )
                },
            )
        }
        // The last argument is true when the write carries any inventory delta.
        return PreparedOrderWrite(
            orderBodies,
            bundle,
            deskBody,
            goodsDeltas.isNotEmpty(),
        )
    }

    // Overloads of fields() turn each entity into an ordered map keyed by its column name.

    @JvmStatic
    fun fields(entity: OrderInfoDetailEntity): LinkedHashMap<String, Any?> =
        linkedMapOf(
            "id" to entity.id,
            "order_id" to entity.orderId,
            "source" to entity.source,
            "lot_num" to entity.lotNum,
            "lot_time" to entity.lotTime,
            "action" to entity.action,
            "remark" to entity.remark,
            "approve_status" to entity.approveStatus,
            "audit_name" to entity.auditName,
            "audit_time" to entity.auditTime,
            "dept_id" to entity.deptId,
            "create_by" to entity.createBy,
            "create_time" to entity.createTime,
            "update_by" to entity.updateBy,
            "update_time" to entity.updateTime,
            "source_sn" to entity.sourceSn,
        )

    // Desk keys are camel case, unlike the other entities.
    @JvmStatic
    fun fields(entity: DeskInfoEntity): LinkedHashMap<String, Any?> =
        linkedMapOf(
            "id" to entity.id,
            "name" to entity.name,
            "sort" to entity.sort,
            "status" to entity.status,
            "useStatus" to entity.useStatus,
            "areaId" to entity.areaId,
            "modelId" to entity.modelId,
            "deptId" to entity.deptId,
            "remark" to entity.remark,
        )

    /**
     * Tax record columns, also used as the before image when there is a previous row.
     */
    @JvmStatic
    fun fields(entity: OrderTaxRecordEntity): LinkedHashMap<String, Any?> =
        linkedMapOf(
            "id" to entity.id,
            "status" to entity.status,
            "order_id" to entity.orderId,
            "tax_id" to entity.taxId,
            "tax_name" to entity.taxName,
            "tax_amount" to entity.taxAmount,
            "dept_id" to entity.deptId,
            "create_by" to entity.createBy,
            "create_time" to entity.createTime,
        )

    @JvmStatic
    fun fields(entity: OrderFlowConfigEntity): LinkedHashMap<String, Any?> =
        linkedMapOf(
            "id" to entity.id,
            "order_type" to entity.orderType,
            "pay_model" to entity.payModel,
            "auto_settle" to entity.autoSettle,
            "pay_timeout_min" to entity.payTimeoutMin,
            "create_by" to entity.createBy,
            "create_time" to entity.createTime,
            "auto_receiving" to entity.autoReceiving,
            "dept_id" to entity.deptId,
        )

    /**
     * Additional fee record columns in the same layout as tax records.
     */
    @JvmStatic
    fun fields(entity: OrderAdditionalRecordEntity): LinkedHashMap<String, Any?> =
        linkedMapOf(
            "id" to entity.id,
            "status" to entity.status,
            "order_id" to entity.orderId,
            "additional_id" to entity.additionalId,
            "additional_name" to entity.additionalName,
            "additional_amount" to entity.additionalAmount,
            "dept_id" to entity.deptId,
            "create_by" to entity.createBy,
            "create_time" to entity.createTime,
        )

    /**
     * Process-order link rows have no id column; they are queued with no baseline when processes
     * are prepared.
     */
    @JvmStatic
    fun fields(entity: OrderProcessOrderLinkEntity): LinkedHashMap<String, Any?> =
        linkedMapOf(
            "dept_id" to entity.deptId,
            "process_id" to entity.processId,
            "order_id" to entity.orderId,
            "relation_type" to entity.relationType,
        )

    /**
     * Inventory rows have no id column; both images come from this map.
     */
    @JvmStatic
    fun fields(entity: GoodsInventoryEntity): LinkedHashMap<String, Any?> =
        linkedMapOf(
            "dept_id" to entity.deptId,
            "target_type" to entity.targetType,
            "target_id" to entity.targetId,
            "spec_id" to entity.specId,
            "is_spec" to entity.isSpec,
            "goods_name" to entity.goodsName,
            "spec_name" to entity.specName,
            "count" to entity.count,
            "version" to entity.version,
            "deduct_count" to entity.deductCount,
            "remain_today" to entity.remainToday,
            "inventory_mode" to entity.inventoryMode,
            "daily_limit" to entity.dailyLimit,
            "warning_enabled" to entity.warningEnabled,
            "warning_percent" to entity.warningPercent,
        )

    /**
     * Approval continuation columns; the state column holds values such as COMMITTED as written
     * above.
     */
    @JvmStatic
    fun fields(entity: OrderApprovalContinuationEntity): LinkedHashMap<String, Any?> =
        linkedMapOf(
            "detail_id" to entity.detailId,
            "shop_id" to entity.shopId,
            "order_id" to entity.orderId,
            "action_type" to entity.actionType,
            "context_json" to entity.contextJson,
            "state" to entity.state,
            "created_at" to entity.createdAt,
            "updated_at" to entity.updatedAt,
            "is_deleted" to entity.isDeleted,
            "deleted_at" to entity.deletedAt,
        )

    /**
     * Column names must match the table exactly, including haspractice and kdsprocess, which are
     * written without underscores.
     */
    @JvmStatic
    fun fields(entity: OrderGoodsItemEntity): LinkedHashMap<String, Any?> =
        linkedMapOf(
            "id" to entity.id,
            "detail_id" to entity.detailId,
            "goods_id" to entity.goodsId,
            "name" to entity.name,
            "category_id" to entity.categoryId,
            "code" to entity.code,
            "price" to entity.price,
            "discount_price" to entity.discountPrice,
            "vip_price" to entity.vipPrice,
            "discount_status" to entity.discountStatus,
            "discount_rate" to entity.discountRate,
            "unit_id" to entity.unitId,
            "stall_id" to entity.stallId,
            "has_specification" to entity.hasSpecification,
            "has_ingredient" to entity.hasIngredient,
            "ingredient_limit" to entity.ingredientLimit,
            "haspractice" to entity.hasPractice,
            "required_practice" to entity.requiredPractice,
            "practice_multiple" to entity.practiceMultiple,
            "weight_dishes" to entity.weightDishes,
            "exclusive" to entity.exclusive,
            "ingredient_items" to entity.ingredientItems,
            "practice_items" to entity.practiceItems,
            "remark" to entity.remark,
            "make_time" to entity.makeTime,
            "max_count" to entity.maxCount,
            "date_range" to entity.dateRange,
            "week_range" to entity.weekRange,
            "time_range" to entity.timeRange,
            "temp_price_change" to entity.tempPriceChange,
            "used_discount" to entity.usedDiscount,
            "min_count" to entity.minCount,
            "increment_count" to entity.incrementCount,
            "description" to entity.description,
            "order_id" to entity.orderId,
            "category_name" to entity.categoryName,
            "unit_name" to entity.unitName,
            "serve_meal" to entity.serveMeal,
            "kdsprocess" to entity.kdsProcess,
            "meal_end_time" to entity.mealEndTime,
            "quantity" to entity.quantity,
            "mealed_count" to entity.mealedCount,
            "refund_count" to entity.refundCount,
            "dept_id" to entity.deptId,
            "create_by" to entity.createBy,
            "create_time" to entity.createTime,
            "update_by" to entity.updateBy,
            "update_time" to entity.updateTime,
            "cover" to entity.cover,
            "spec_id" to entity.specId,
            "practice_amount" to entity.practiceAmount,
            "ingredient_amount" to entity.ingredientAmount,
            "rush_status" to entity.rushStatus,
            "rush_time" to entity.rushTime,
            "spec_name" to entity.specName,
        )

    /**
     * Package item columns; items holds the package's nested items in whatever form the entity
     * stores them.
     */
    @JvmStatic
    fun fields(entity: OrderPackageItemEntity): LinkedHashMap<String, Any?> =
        linkedMapOf(
            "id" to entity.id,
            "detail_id" to entity.detailId,
            "package_id" to entity.packageId,
            "code" to entity.code,
            "name" to entity.name,
            "status" to entity.status,
            "price" to entity.price,
            "category_id" to entity.categoryId,
            "remark" to entity.remark,
            "order_id" to entity.orderId,
            "category_name" to entity.categoryName,
            "serve_meal" to entity.serveMeal,
            "cover" to entity.cover,
            "meal_end_time" to entity.mealEndTime,
            "quantity" to entity.quantity,
            "mealed_count" to entity.mealedCount,
            "refund_count" to entity.refundCount,
            "dept_id" to entity.deptId,
            "items" to entity.items,
            "create_by" to entity.createBy,
            "create_time" to entity.createTime,
            "update_by" to entity.updateBy,
            "update_time" to entity.updateTime,
            "kdsprocess" to entity.kdsProcess,
        )

    // Each fields() overload maps an entity's columns to their values, in column order.
    @JvmStatic
    fun OrderInfoEntity.fields(): LinkedHashMap<String, Any?> =
        linkedMapOf(
            "id" to id,
            "order_sn" to orderSn,
            "is_deleted" to isDeleted,
            "deleted_at" to deletedAt,
            "take_no" to takeNo,
            "order_type" to orderType,
            "order_method" to orderMethod,
            "dining_type" to diningType,
            "order_status" to orderStatus,
            "order_source" to orderSource,
            "vip_mem_id" to vipMemId,
            "phone" to phone,
            "total_amount" to totalAmount,
            "coupon_amount" to couponAmount,
            "discount_amount" to discountAmount,
            "pay_amount" to payAmount,
            "erase_amount" to eraseAmount,
            "change_amount" to changeAmount,
            "actual_amount" to actualAmount,
            "discount_type" to discountType,
            "discount_value" to discountValue,
            "discount_diff_amount" to discountDiffAmount,
            "service_rate" to serviceRate,
            "service_fee" to serviceFee,
            "meal_end_time" to mealEndTime,
            "remark" to remark,
            "pay_type" to payType,
            "desk_record_id" to deskRecordId,
            "desk_id" to deskId,
            "desk_area_id" to deskAreaId,
            "tax_no" to taxNo,
            "service_staff_id" to serviceStaffId,
            "service_staff_name" to serviceStaffName,
            "additional_fee_item" to additionalFeeItem,
            "reason" to reason,
            "settle_amount" to settleAmount,
            "settle_time" to settleTime,
            "dept_id" to deptId,
            "revision" to revision,
            "create_by" to createBy,
            "create_time" to createTime,
            "update_by" to updateBy,
            "update_time" to updateTime,
            "order_mode" to orderMode,
            "additional_fee" to additionalFee,
            "tax_amount" to taxAmount,
            "goods_income" to goodsIncome,
            "calculate" to calculate,
            "currency_point" to currencyPoint,
            "currency_calculation" to currencyCalculation,
            "reception_pay" to receptionPay,
            "billing_date" to billingDate,
            "handover_id" to handoverId,
            "reported" to reported,
            "device_sn" to deviceSn,
            "auto_settle" to autoSettle,
            "settle_user_id" to settleUserId,
            "settle_source" to settleSource,
            "locked" to locked,
        )

    /**
     * Payment columns, used by the order_payment put overload for both images.
     */
    @JvmStatic
    fun OrderPaymentEntity.fields(): LinkedHashMap<String, Any?> =
        linkedMapOf(
            "id" to id,
            "order_id" to orderId,
            "pay_no" to payNo,
            "pay_status" to payStatus,
            "total_amount" to totalAmount,
            "pay_type" to payType,
            "channel_type" to channelType,
            "qr_code" to qrCode,
            "pay_time" to payTime,
            "expire_time" to expireTime,
            "remark" to remark,
            "dept_id" to deptId,
            "create_by" to createBy,
            "create_time" to createTime,
            "update_by" to updateBy,
            "update_time" to updateTime,
            "pay_type_name" to payTypeName,
            "pay_source" to paySource,
            "vip_mem_id" to vipMemId,
            "source" to source,
            "fee_rate" to feeRate,
            "fee_amount" to feeAmount,
            "routing_type" to routingType,
            "target_id" to targetId,
            "handover_id" to handoverId,
            "collection_staff_id" to collectionStaffId,
            "collection_staff_name" to collectionStaffName,
            "collection_source_sn" to collectionSourceSn,
            "refund_staff_id" to refundStaffId,
            "refund_staff_name" to refundStaffName,
            "refund_source_sn" to refundSourceSn,
            "confirmed_change_amount" to confirmedChangeAmount,
            "confirmed_change_time" to confirmedChangeTime,
            "refunded_amount" to refundedAmount,
        )

    /**
     * Upload task columns; state, boundary and attempt fields are the ones the boundary step
     * rewrites.
     */
    @JvmStatic
    fun OrderProcessUploadTaskEntity.fields(): LinkedHashMap<String, Any?> =
        linkedMapOf(
            "dept_id" to deptId,
            "process_id" to processId,
            "order_id" to orderId,
            "record_id" to recordId,
            "owner_sn" to ownerSn,
            "transport" to transport,
            "state" to state,
            "boundary_id" to boundaryId,
            "boundary_type" to boundaryType,
            "request_payload" to requestPayload,
            "request_digest" to requestDigest,
            "attempt_count" to attemptCount,
            "next_attempt_at_millis" to nextAttemptAtMillis,
            "lease_token" to leaseToken,
            "lease_until_millis" to leaseUntilMillis,
            "last_error" to lastError,
            "created_at_millis" to createdAtMillis,
            "updated_at_millis" to updatedAtMillis,
            "acknowledged_at_millis" to acknowledgedAtMillis,
        )

    /**
     * Only is_deleted and deleted_at are snake case here, matching the column names the desk
     * record query in load reads.
     */
    @JvmStatic
    fun DeskRecordEntity.fields(): LinkedHashMap<String, Any?> =
        linkedMapOf(
            "is_deleted" to isDeleted,
            "deleted_at" to deletedAt,
            "id" to id,
            "deskId" to deskId,
            "dinerNumber" to dinerNumber,
            "orderId" to orderId,
            "memberId" to memberId,
            "memberText" to memberText,
            "serviceStaffText" to serviceStaffText,
            "openDeskRemarkText" to openDeskRemarkText,
            "closeTime" to closeTime,
            "status" to status,
            "deptId" to deptId,
            "orderFlowStatus" to orderFlowStatus,
            "deskFlowStatus" to deskFlowStatus,
            "orderType" to orderType,
            "createBy" to createBy,
            "createTime" to createTime,
            "updateBy" to updateBy,
            "updateTime" to updateTime,
        )

    /**
     * Inbox event columns; processed_at is what prepareReceipt and prepare set when a command
     * commits.
     */
    @JvmStatic
    fun SyncInboxEntity.fields(): LinkedHashMap<String, Any?> =
        linkedMapOf(
            "event_id" to eventId,
            "shop_id" to shopId,
            "source_sn" to sourceSn,
            "event_type" to eventType,
            "state" to state,
            "received_at" to receivedAt,
            "processed_at" to processedAt,
            "last_error" to lastError,
        )
}

/**
 * The payment-mutation barrier of the order in the token's shop: its stored payment-session lease
 * and risk hold as a projection; null when the order has none stored.
 */
internal fun PayStatus.Companion.load(
    orderId: Long,
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
): OrderPaymentMutationBarrierProjection? =
    OrderPaymentSessionLeaseRegistry(OrderPaymentSessionReleaseQueue)
        .load(token.shopId, orderId, database, token)
        ?.toMutationBarrierProjection()

/**
 * Queues each inventory change of a mutation (after state, with the before state, if any, as its baseline)
 * and returns the backend requests that confirm them: one INVENTORY entry per target, setting the
 * target's resulting stock; a target without a stock count is sent as unlimited.
 */
internal fun EdgeToEdgeBase.prepare(
    database: CoreRoomDatabase,
    rows: PreparedMutationRows,
    token: ShopDataScopeToken,
    changes: List<Pair<GoodsInventoryEntity?, GoodsInventoryEntity>>,
): JSONArray {
    // The scope is checked before any row is queued and again before returning.
    ShopDataScope.requireUnchanged(token)
    val requests = JSONArray()
    // Example: a GOODS target with id 42 and count 8 yields one INVENTORY entry with id 42, the
    // GOODS update type, NORMAL and count 8.
    for ((before, after) in changes) {
        // A target without a stored row (before null) is written as a new row.
        require(
            (before == null || before.deptId == token.shopId && before.targetType == after.targetType && before.targetId == after.targetId) &&
                after.deptId == token.shopId && after.targetId > 0L,
        ) { "库存变更不属于当前店铺或目标不一致" }
        // The after row is queued against the before row, or with no baseline when before is null.
        rows.put("goods_inventory", KdsStateStore.fields(after), before?.let { KdsStateStore.fields(it) })
        // An unknown target type fails with IllegalArgumentException after the row has already
        // been queued.
        val type = when (GoodsInventoryTargetType.entries.firstOrNull { it.value == after.targetType }) {
            GoodsInventoryTargetType.GOODS -> GoodsInventoryUpdateType.GOODS
            GoodsInventoryTargetType.SPECIFICATION -> GoodsInventoryUpdateType.SPECIFICATION
            GoodsInventoryTargetType.INGREDIENT -> GoodsInventoryUpdateType.INGREDIENT
            GoodsInventoryTargetType.PACKAGE -> GoodsInventoryUpdateType.PACKAGE
            null -> throw IllegalArgumentException("未知库存目标类型 type=${after.targetType}")
        }
        val count = after.count
        requests.add(JSONObject().apply {
            put("kind", "INVENTORY")
            put("shopId", token.shopId)
            put("body", JSONObject().apply {
                put("deptId", token.shopId)
                put("id", after.targetId)
                put("type", type.value)
                // A null count sends UNLIMITED and a JSON null count; any count, zero included,
                // sends NORMAL.
                put("stockStrategy", if (count == null) GoodsInventoryStockStrategy.UNLIMITED.name else GoodsInventoryStockStrategy.NORMAL.name)
                put("count", count)
            })
        })
    }
    // A scope change during the loop fails here instead of returning requests for the wrong shop.
    ShopDataScope.requireUnchanged(token)
    return requests
}
