package com.selvero.xyxpos.sync.pickup

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.HandlerCompat
import com.selvero.xyxpos.core.data.order.OrderGoodsKdsProcess
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.pickup.PickupDish
import com.selvero.xyxpos.core.pickup.PickupFact
import com.selvero.xyxpos.core.pickup.PickupJson
import com.selvero.xyxpos.core.pickup.PickupOrder
import com.selvero.xyxpos.core.pickup.PickupRules
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * The host's pickup queue reader, which the shrinker had merged into the library class
 * kotlin.collections.CollectionsKt__IterablesKt (PickupSyncCallable and PickupSyncTask call it).
 */
object CollectionsKt__IterablesKt {
    /**
     * The pickup orders of the shop of [token]: approved orders that are not cancelled, returned,
     * refused or voided, created within the rules' display range before [now] and of an order
     * type or source the rules support (all when the rules name none), only [orderIds] when given;
     * newest first. Each carries its dishes (rows with a quantity left after refunds), its pickup
     * fact ("pickup_fact:<shopId>:<orderId>") and its kitchen state: the order is ready once every
     * dish passed the kitchen (kds_process "completed") or it was marked ready by hand; a manual
     * ready is allowed only while no kitchen works the order.
     */
    fun read(
        db: CoreRoomDatabase,
        token: ShopDataScopeToken,
        rules: PickupRules,
        now: Long,
        orderIds: List<Long>?,
        kitchenConfigured: Boolean,
    ): List<PickupOrder> {
        ShopDataScope.requireUnchanged(token)
        val shopId = token.shopId
        // order_info.create_time is local wall-clock text, which SQLite's strftime('%s') reads as
        // UTC, so the bound is moved by the local offset to compare like with like.
        val sinceEpochSecond = (now + TimeZone.getDefault().getOffset(now) -
            rules.displayTimeRangeHours * 3_600_000L) / 1000L
        val supported = rules.supportedOrderTypes.map { it.toString() }.toSet()
        val orders = db.orderInfoDao().getPickupCandidates(shopId, sinceEpochSecond).filter { order ->
            val id = order.id ?: return@filter false
            (orderIds == null || id in orderIds) &&
                (supported.isEmpty() || order.orderType in supported || order.orderSource in supported)
        }
        if (orders.isEmpty()) return emptyList()
        val ids = orders.mapNotNull { it.id }
        val itemsByOrder = db.orderGoodsItemDao().getByOrderIds(shopId, ids).groupBy { it.orderId }
        val dao = db.coreKeyValueDao()
        val facts = dao.getByKeys(ids.map { "pickup_fact:$shopId:$it" }).associate { row ->
            row.key.substringAfterLast(':').toLong() to PickupJson.fact(row.value)
        }
        // Orders of one desk record are the parts of a split order, numbered by id from 1.
        val splitSequences = orders.filter { it.deskRecordId != null }
            .groupBy { it.deskRecordId }
            .values
            .filter { it.size > 1 }
            .flatMap { parts -> parts.sortedBy { it.id }.mapIndexed { index, order -> order.id to index + 1 } }
            .toMap()
        val result = orders.map { order ->
            val orderId = requireNotNull(order.id)
            val items = itemsByOrder[orderId].orEmpty().filter { item ->
                (item.quantity ?: BigDecimal.ZERO) - (item.refundCount ?: BigDecimal.ZERO) > BigDecimal.ZERO
            }
            val dishes = items.map { item ->
                PickupDish(
                    requireNotNull(item.id),
                    item.name.orEmpty(),
                    ((item.quantity ?: BigDecimal.ZERO) - (item.refundCount ?: BigDecimal.ZERO))
                        .stripTrailingZeros().toPlainString(),
                    item.specName.orEmpty(),
                    item.ingredientItems.orEmpty(),
                    item.practiceItems.orEmpty(),
                    item.weightDishes == true,
                    item.unitName.orEmpty(),
                )
            }
            val completed = items.count { OrderGoodsKdsProcess.fromStorageValue(it.kdsProcess) == OrderGoodsKdsProcess.COMPLETED }
            val states = dao.getByKeyPrefix("kds_state:$shopId:$orderId:").map { HandlerCompat.decodeState(it.value) }
            val completedRows = states.flatMap { it.rows }
                .filter { it.process == OrderGoodsKdsProcess.COMPLETED.storageValue }
            val completionEventKey = completedRows.map { it.completedEventId }
                .filter { it.isNotBlank() }
                .distinct()
                .sorted()
                .joinToString(",")
            val lastKitchenCompletionAt = completedRows.maxOfOrNull { row ->
                parseTime(row.pickupReadyAt.ifBlank { row.changedAt })
            } ?: 0L
            val hasKitchenState = states.isNotEmpty()
            val fact = facts[orderId] ?: PickupFact(shopId = shopId, orderId = orderId)
            val kitchenReady = dishes.isNotEmpty() && completed == dishes.size
            val ready = kitchenReady || fact.manuallyReadyAt > 0L
            PickupOrder(
                orderId,
                order.takeNo,
                order.orderType,
                parseTime(order.createTime.orEmpty()),
                ready,
                when {
                    kitchenReady -> lastKitchenCompletionAt
                    ready -> fact.manuallyReadyAt
                    else -> 0L
                },
                dishes,
                fact,
                completed,
                hasKitchenState,
                lastKitchenCompletionAt,
                !kitchenConfigured || !hasKitchenState,
                completionEventKey,
                order.orderSource,
                splitSequences[order.id] ?: 0,
                order.deskId?.let { db.deskInfoDao().getById(it, shopId)?.name },
                order.orderSn,
            )
        }
        ShopDataScope.requireUnchanged(token)
        return result
    }

    /** Epoch milliseconds from stored time text ("yyyy-MM-dd HH:mm:ss", '/' also read, or millis); 0 when unreadable. */
    private fun parseTime(text: String): Long {
        if (text.isBlank()) return 0L
        text.toLongOrNull()?.let { return it }
        return runCatching {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(text.replace('/', '-'))?.time
        }.getOrNull() ?: 0L
    }
}
