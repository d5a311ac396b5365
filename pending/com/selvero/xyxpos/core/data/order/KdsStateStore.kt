package com.selvero.xyxpos.core.data.order

import androidx.room.util.getOperationCount
import com.elvishew.xlog.XLog
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.shop.ShopCurrencyCalculation
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopNoteType
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import okhttp3.ConnectionPool
import java.math.BigDecimal
import java.util.Locale
import kotlin.coroutines.CoroutineContext

object KdsStateStore : CoroutineContext.Key<Nothing> {

    @JvmStatic
    fun actualPaidAmount(
        receivedAmount: BigDecimal,
        payableAmount: BigDecimal,
        decimalPlaces: Int = CoreMoneyFormatter.decimalPlaces(),
        calculation: ShopCurrencyCalculation = CoreMoneyFormatter.currencyCalculation(),
    ): BigDecimal {
        // Amounts are handled as integer minor units, so only 0 to 3 decimal places are accepted.
        require(decimalPlaces in 0..3) { "订单金额精度必须在 0 到 3 位之间" }
        val receivedMinor = CoreMoneyFormatter.toMinorUnit(receivedAmount.max(BigDecimal.ZERO), decimalPlaces, calculation)
        // Negative inputs count as zero and the result never goes below zero. For example, 100.00
        // received against 86.50 payable at 2 places gives 10000 - 8650 = 1350, which is 13.50.
        val paidMinor = (receivedMinor - CoreMoneyFormatter.toMinorUnit(payableAmount.max(BigDecimal.ZERO), decimalPlaces, calculation))
            .coerceAtLeast(0L)
        val scale = CoreMoneyFormatter.normalizeDecimalPlaces(decimalPlaces)
        return BigDecimal.valueOf(paidMinor).movePointLeft(scale).setScale(scale, calculation.roundingMode)
    }

    /** Joins the discount note code and the single-line reason, or returns the bare reason for other types. */
    @JvmStatic
    fun buildSettlementReasonDescription(discountType: String?, reason: String?): String? {
        // Line breaks are removed, not replaced with spaces. A blank or null reason gives null.
        val normalized = reason?.trim()?.replace(Regex("[\\r\\n]+"), "")?.takeIf { it.isNotEmpty() } ?: return null
        val type = when (discountType) {
            "FREE" -> ShopNoteType.FREE_REASON
            "FIXED_AMOUNT", "PERCENTAGE" -> ShopNoteType.TABLE_OR_ORDER_DISCOUNT_REASON
            else -> return normalized
        }
        // Stored in the form "<note code>=<reason>".
        return "${type.code}=$normalized"
    }

    @JvmStatic
    fun committed(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        bundle: OrderSyncBundle,
        master: GoodsInventoryWriteAuthority.ServingMaster?,
    ) {
        // Cache entries are read and removed under the projection's own lock.
        synchronized(OrderReplicaMemoryProjection) {
            val orderId = requireNotNull(bundle.order.id)
            val key = OrderReplicaMemoryProjection.Key(orderId, token)
            val entries = OrderReplicaMemoryProjection.entries
            val map = entries[database]
            if (map != null) {
                val entry = map[key]
                if (entry?.bundle == bundle) {
                    map.remove(key)
                } else if (entry?.authority == master) {
                    // Drop the cached projection only when the committed revision has caught up with it.
                    val cachedRevision = entry?.bundle?.order?.revision ?: Int.MAX_VALUE
                    if (cachedRevision <= (bundle.order.revision ?: 0)) {
                        map.remove(key)
                    }
                }
                // An empty per-database map is dropped so that no empty map stays cached for that
                // database.
                if (map.isEmpty()) {
                    entries.remove(database)
                }
            }
        }
        // This runs after the cache update, so an exception here leaves the projection already
        // pruned.
        for (record in bundle.mutationReceipts) {
            val identity = OrderCommandPresentationCapture.Key.Identity(database, token, record.result.commandId)
            if (OrderCommandPresentationCapture.pending[identity] != null) {
                throw ClassCastException()
            }
        }
    }

    @JvmStatic
    fun fields(entity: CoreKeyValueEntity): LinkedHashMap<String, Any?> = linkedMapOf(
        "key" to entity.key,
        "value" to entity.value,
        "updated_at" to entity.updatedAt,
    )

    @JvmStatic
    fun fromStorageValue(value: String): OrderGoodsKdsProcess =
        OrderGoodsKdsProcess.entries.firstOrNull { it.storageValue == value } ?: OrderGoodsKdsProcess.WAIT_GARNISH

    @JvmStatic
    fun fromValue(value: String?): OrderApprovalStatus? =
        OrderApprovalStatus.entries.firstOrNull { it.name == value.orEmpty().trim().uppercase(Locale.ROOT) }

    /**
     * Returns true when a desk written as EMPTY still has active desk records in the database
     * that are not among the desk records written by the same mutations.
     */
    @JvmStatic
    fun hasUnexpectedOccupancy(guards: List<MutationRowGuard>, pool: ConnectionPool): Boolean {
        // Gives null unless the guard's query reads this table with a WHERE clause and the
        // after-row has exactly one value per column.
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

        val deskRecords = guards.mapNotNull { fields(it, "desk_record") }
        for (guard in guards) {
            val desk = fields(guard, "desk_info") ?: continue
            if (desk["useStatus"] != "EMPTY") continue
            // An id that won't parse or a deptId that isn't positive counts as occupied.
            val deskId = (desk["id"] as String?)?.toLongOrNull() ?: return true
            val deptId = (desk["deptId"] as String?)?.toLongOrNull()?.takeIf { it > 0L } ?: return true
            val writtenRecordIds = deskRecords
                .filter { it["deskId"] == deskId.toString() && it["deptId"] == deptId.toString() }
                .mapNotNull { it["id"] as String? }
                .toSet()
            val rows = pool.query(
                "SELECT id FROM desk_record WHERE deskId=$deskId AND deptId=$deptId" +
                    " AND is_deleted=0 AND deskFlowStatus IN ('USING','DINING','TO_BE_CLEANED')"
            )
            // Any active record not written by these same mutations means the desk is still in
            // use.
            if (rows.any { it.firstOrNull() !in writtenRecordIds }) return true
        }
        return false
    }

    @JvmStatic
    fun latest(snapshots: ArrayList<KdsStateSnapshot>): KdsStateSnapshot? {
        // Snapshots sharing an eventId must carry the same fact, or this throws
        // IllegalArgumentException.
        snapshots.groupBy { it.eventId }.values.forEach { group ->
            require(group.all { it.sameFact(group.first()) }) { "相同厨房事件身份携带不同事实" }
        }
        // Empty input gives null. On equal serviceTimeMs the first snapshot in the list wins.
        return snapshots.maxWithOrNull(compareBy { it.serviceTimeMs })
    }

    @JvmStatic
    fun lineAmount(
        item: OrderGoodsItemEntity,
        operation: Int = getOperationCount(item),
        money: OrderMoneyCalculationContext = OrderMoneyCalculationContext(
            CoreMoneyFormatter.decimalPlaces(),
            CoreMoneyFormatter.currencyCalculation(),
        ),
    ): BigDecimal {
        val calculation = money.calculation
        val decimalPlaces = money.decimalPlaces
        val quantity = saleMultiplier(item, operation)
        // A non-positive multiplier makes the whole line zero, including practice and ingredient
        // amounts.
        if (quantity <= BigDecimal.ZERO) return BigDecimal.ZERO
        // For weighed dishes, practice and ingredient amounts are added once. For other dishes
        // they are multiplied by the operation count.
        val baseQuantity = if (item.weightDishes == true) BigDecimal.ONE else BigDecimal(operation)
        val unitPrice = CoreMoneyFormatter.round((item.price ?: BigDecimal.ZERO).max(BigDecimal.ZERO), decimalPlaces, calculation)
        val pricedUnit = if (item.discountStatus == true) {
            // A rate is the percent taken off, so 20 makes a 50.00 price 40.00. A rate outside
            // 1..100 falls through to discountPrice.
            val discountRate = item.discountRate?.takeIf { it in 1..100 }
            if (discountRate != null) {
                val factor = BigDecimal((100 - discountRate).toLong()).divide(BigDecimal(100))
                money.multiply(unitPrice, factor)
            } else {
                // A negative discountPrice is ignored. Otherwise it is capped at the unit price.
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
}
