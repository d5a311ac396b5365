package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryDelta
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import java.math.BigDecimal

/**
 * Settlement amounts and the order's inventory occupancy that callers reach as `DpKt`.
 */
object DpKt {
    /**
     * Whether an order of [source] and [orderType] reaches this device under its receive-source
     * setting (OrderReceiveSourcePolicy): nothing chosen or ALL takes every order; otherwise POS
     * orders count as PAD, WECHAT as third-party delivery, SELF as kiosk, and SCAN as mobile
     * table order when dine-in at a desk, else as mobile quick order. Other sources are not shown.
     */
    @JvmStatic
    fun isVisible(sources: Set<OrderReceiveSource>, source: String?, orderType: String?): Boolean {
        if (sources.isEmpty() || OrderReceiveSource.ALL in sources) return true
        val receiveSource = when (ShopScanConfigSource.fromValue(source)) {
            ShopScanConfigSource.POS -> OrderReceiveSource.PAD
            ShopScanConfigSource.WECHAT -> OrderReceiveSource.THIRD_PARTY_DELIVERY
            ShopScanConfigSource.SELF -> OrderReceiveSource.KIOSK
            ShopScanConfigSource.SCAN -> when (OrderType.fromValue(orderType)) {
                OrderType.DINE_IN -> OrderReceiveSource.MOBILE_TABLE_ORDER
                OrderType.TAKE_OUT, OrderType.NO_TABLE_IN -> OrderReceiveSource.MOBILE_QUICK_ORDER
                null -> return false
            }
            else -> return false
        }
        return receiveSource in sources
    }

    /**
     * Inside the caller's transaction: records the stock the order now holds (what [calculate]
     * gives) as its consumption row, under the current write authority of the token's shop.
     */
    @JvmStatic
    fun applyInTransaction(
        database: CoreRoomDatabase,
        orderId: Long,
        occupancies: List<GoodsInventoryDelta>,
        token: ShopDataScopeToken,
        authority: GoodsInventoryWriteAuthority,
    ) {
        check(database.inTransaction())
        ShopDataScope.requireUnchanged(token)
        require(authority.shopId == token.shopId) { "库存写入权限不属于当前店铺" }
        database.coreKeyValueDao().insertOrReplace(WindowCompat.row(token.shopId, orderId, occupancies))
    }

    /**
     * The publication row of a committed command that carries a LAN publication envelope:
     * `order_mutation_publication:<shop>:<command>`, which the business recovery sweep sends on;
     * a command without an envelope publishes nothing.
     */
    @JvmStatic
    fun prepare(context: OrderMutationCommitContext, shopId: Long): CoreKeyValueEntity? {
        val envelope = context.publicationEnvelope?.takeIf { it.isNotBlank() } ?: return null
        require(shopId > 0L && context.writeAuthority.shopId == shopId)
        return CoreKeyValueEntity("order_mutation_publication:$shopId:${context.commandId}", envelope)
    }

    /**
     * The stock [order] holds, as positive counts per inventory target: every line that needs no
     * approval or whose batch is approved (PASS) in [approveStatuses]. An order closed without
     * settlement holds nothing.
     */
    @JvmStatic
    fun calculate(
        database: CoreRoomDatabase,
        order: OrderInfoEntity?,
        approveStatuses: Map<Long, String?>,
        items: List<OrderGoodsItemEntity>,
        packageItems: List<OrderPackageItemEntity>,
        token: ShopDataScopeToken,
    ): ArrayList<GoodsInventoryDelta> {
        val status = order?.orderStatus?.let(OrderLifecycleStatus::requireFromStorageValue)
        if (status in setOf(
                OrderLifecycleStatus.REFUSE,
                OrderLifecycleStatus.CANCEL,
                OrderLifecycleStatus.RETURN,
                OrderLifecycleStatus.VOID,
            )
        ) {
            return ArrayList()
        }
        fun occupies(detailId: Long?): Boolean =
            detailId == null || OrderApprovalStatus.fromValue(approveStatuses[detailId]) == OrderApprovalStatus.PASS
        return LocalTableOrderRepository({ database }).buildInventoryDeltas(
            items.filter { occupies(it.detailId) },
            packageItems.filter { occupies(it.detailId) },
            emptyList(),
            emptyList(),
            token,
        )
    }

    /** The goods amount after item discounts, before the order discount; never below zero. */
    @JvmStatic
    fun getDiscountedGoodsAmount(summary: OrderSettlementSummary): BigDecimal =
        CoreMoneyFormatter.subtractRounded(
            summary.originalAmount,
            summary.itemDiscountAmount,
            summary.money.decimalPlaces,
            summary.money.calculation,
        ).max(BigDecimal.ZERO)
}

/** The goods amount after item discounts; see [DpKt.getDiscountedGoodsAmount]. */
val OrderSettlementSummary.discountedGoodsAmount: BigDecimal
    get() = DpKt.getDiscountedGoodsAmount(this)
