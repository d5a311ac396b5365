/*
 * Decides whether a table order may proceed under the shop's pay-first flow, checks replayed
 * completed payments, and keeps order and cache bookkeeping consistent within one shop scope. The
 * prepayment check reads the order and flow config, then looks for active paid receipts among the
 * order's payments. The report mark and the confirmed-mutation cache refresh each re-check the
 * shop scope inside a Room transaction. The cache refresh runs on a marker row: refreshes run
 * first, and the marker is cleared only afterwards, so a failed refresh leaves it for a later
 * retry.
 */
@file:JvmName("MathKt")
@file:JvmMultifileClass

package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.AutoTableClearSettlementDecision
import com.selvero.xyxpos.core.data.order.OrderFlowConfigEntity
import com.selvero.xyxpos.core.data.order.OrderGoodsKdsProcess
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderMealCompletionPolicy
import com.selvero.xyxpos.core.data.order.OrderPaymentEntity
import com.selvero.xyxpos.core.data.order.OrderReportMarkResult
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettings
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.sync.order.same
import java.math.BigDecimal
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException

/**
 * A receipt stays active only while it is PAID and no REFUND row targets its id; e.g. PAID id 1
 * plus REFUND targetId 1 gives an empty list.
 */
internal fun activeReceipts(receipts: List<OrderPaymentEntity>): List<OrderPaymentEntity> {
    val refundedReceiptIds = receipts
        .filter { PayStatus.fromValue(it.payStatus) == PayStatus.REFUND }
        .mapNotNull { it.targetId }
        .toSet()
    return receipts.filter {
        PayStatus.fromValue(it.payStatus) == PayStatus.PAID &&
            it.id !in refundedReceiptIds
    }
}

internal fun canPass(
    tableOrder: OrderInfoEntity?,
    flowConfig: OrderFlowConfigEntity?,
    payments: List<OrderPaymentEntity>,
): Boolean {
    if (!requiresPrepayment(tableOrder, flowConfig)) return true
    // Missing identity or amounts, a negative pay amount, or an actual amount below the pay amount
    // blocks the order.
    if (tableOrder?.id == null ||
        tableOrder.deptId == null ||
        tableOrder.payAmount == null ||
        tableOrder.actualAmount == null ||
        tableOrder.payAmount < BigDecimal.ZERO ||
        tableOrder.actualAmount < tableOrder.payAmount
    ) return false
    // A zero pay amount needs no receipt.
    if (tableOrder.payAmount.signum() == BigDecimal.ZERO.signum()) return true
    // Only payments of this order's shop and id count.
    return activeReceipts(
        payments.filter {
            it.deptId == tableOrder.deptId &&
                it.orderId == tableOrder.id
        },
    ).isNotEmpty()
}

fun confirmedMutationCacheRefreshKey(shopId: Long): String {
    require(shopId > 0L)
    return "confirmed_mutation_cache_refresh:$shopId"
}

internal fun isLocallyCompleted(
    expectedDeptId: Long,
    expectedOrderId: Long,
    expectedPaymentId: Long,
    payment: OrderPaymentEntity?,
): Boolean {
    val actual = payment ?: return false
    // A missing or non-terminal payment is not yet complete; only a terminal one is checked
    // against the expected ids, and a mismatch throws instead of returning false.
    if (PayStatus.fromValue(actual.payStatus)?.isTerminal() != true) return false
    require(
        expectedDeptId > 0L &&
            expectedOrderId > 0L &&
            expectedPaymentId > 0L &&
            actual.deptId == expectedDeptId &&
            actual.orderId == expectedOrderId &&
            actual.id == expectedPaymentId,
    ) { "已完成支付重放的店铺、订单或支付身份冲突" }
    return true
}

internal fun markReportedResult(
    orderId: Long,
    database: CoreRoomDatabase,
    expectedShopToken: ShopDataScopeToken,
): OrderReportMarkResult {
    // A non-positive id returns (false, false) without opening a transaction.
    if (orderId <= 0L) {
        return OrderReportMarkResult(false, false)
    }
    val validateExecution: () -> Unit = {}
    val markReported: () -> OrderReportMarkResult = {
        `OrderReportStatusStore$$ExternalSyntheticLambda0`(database, orderId, expectedShopToken, 0).invoke() as OrderReportMarkResult
    }
    return CoreAppUpdateBusinessWork.track(
        "shop-transaction token=" + expectedShopToken + " database=" + System.identityHashCode(database),
    ) {
        database.runInTransaction(
            Callable {
                validateExecution()
                // The scope is re-checked inside the transaction, so a shop switch rolls the mark
                // back.
                ShopDataScope.requireUnchanged(expectedShopToken)
                markReported()
            },
        )
    }
}

/** Runs both refreshes even if the first fails; later failures are attached as suppressed. */
fun refreshCommittedMutationViews(first: () -> Unit, second: () -> Unit) {
    // The first failure is rethrown with later ones suppressed; cancellation propagates at once
    // and skips the remaining refresh.
    var failure: Exception? = null
    for (refresh in listOf(first, second)) {
        try {
            refresh()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (failure == null) {
                failure = e
            } else if (failure !== e) {
                failure.addSuppressed(e)
            }
        }
    }
    if (failure != null) {
        throw failure
    }
}

fun refreshConfirmedMutationCache(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    validateExecution: () -> Unit,
    refreshMarkedCache: (JSONObject) -> Unit,
    refreshMarkedViews: (CoreKeyValueEntity) -> Unit,
    onRefreshFailure: (String, Exception) -> Unit,
): Boolean {
    val shopId = token.shopId
    validateExecution()
    ShopDataScope.requireUnchanged(token)
    val dao = database.coreKeyValueDao()
    val key = confirmedMutationCacheRefreshKey(shopId)
    val marker = dao.getByKey(key)
    ShopDataScope.requireUnchanged(token)
    // No marker means nothing is pending, which counts as success.
    if (marker == null) {
        return true
    }
    return try {
        val json = JSON.parseObject(marker.value)
        // A marker naming another shop fails through onRefreshFailure and is left in place.
        if (json.getLongValue("shopId") != shopId) {
            throw IllegalArgumentException("库存缓存恢复标记店铺不匹配")
        }
        refreshCommittedMutationViews({ refreshMarkedCache(json) }, { refreshMarkedViews(marker) })
        val clearMarker: () -> Unit = {
            if (dao.getByKey(key) == marker) {
                dao.delete(marker)
            }
        }
        CoreAppUpdateBusinessWork.track(
            "shop-transaction token=" + token + " database=" + System.identityHashCode(database),
        ) {
            database.runInTransaction(
                Callable {
                    validateExecution()
                    ShopDataScope.requireUnchanged(token)
                    clearMarker()
                },
            )
        }
        // Success means no marker remains after the transaction.
        val cleared = dao.getByKey(key) == null
        ShopDataScope.requireUnchanged(token)
        cleared
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Any failure is reported with the raw marker text and gives false, keeping the marker for
        // retry.
        onRefreshFailure(marker.value, e)
        false
    }
}

/**
 * A null order under the BEFORE pay model still requires prepayment.
 */
fun requiresPrepayment(order: OrderInfoEntity?, flowConfig: OrderFlowConfigEntity?): Boolean =
    flowConfig?.payModel == "BEFORE" && order?.receptionPay != true

fun resolveAutoTableClearSettlementDecision(settings: ShopOrderFlowSettings): AutoTableClearSettlementDecision {
    if (!settings.autoTableClearEnabled) {
        return AutoTableClearSettlementDecision(true, null)
    }
    // The first flag is true in both branches; a negative delay is clamped, so -5 gives 0, and a
    // disabled auto-clear carries no delay.
    return AutoTableClearSettlementDecision(true, settings.autoTableClearDelayMinutes.coerceAtLeast(0))
}

