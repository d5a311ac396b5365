/*
 * Completes local settlement of a self-service order after approval, first checking under the shop
 * scope that the order belongs to the token's shop and is not terminal. An activation-page entry
 * runs this on the IO dispatcher with a newly captured token.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.ordersystem.activation.ActivationActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 店铺作用域未变化且订单仍待结算时完成本地结算；结算未成功则抛出异常 */
suspend fun OrderUtil.finishApprovalSettlementCompleted(dataScopeToken: ShopDataScopeToken, targetOrderId: Long) {
    val guard = ShopDataScope.withUnchanged(dataScopeToken) {
        repository.isSettlementPending(targetOrderId, dataScopeToken)
    }
    // A missing order or a terminal status returns quietly without settling.
    if (!guard) return
    // Checked again outside the guarded block, right before the settlement writes.
    ShopDataScope.requireUnchanged(dataScopeToken)
    val ok = completeOrderSettlement(
        CoreDatabaseManager.database,
        targetOrderId,
        PaymentRequestSource.SELF,
        dataScopeToken
    )
    // A false result is turned into an exception, so the caller cannot mistake it for success.
    if (!ok) {
        throw IllegalStateException("接单已完成但自助订单尚未结算 orderId=$targetOrderId")
    }
}

/** 在 IO 调度器上执行激活页的收尾工作 */
suspend fun ActivationActivity.resumeActivationWhenOrderManagerReady(requestShopId: Long) =
    withContext(Dispatchers.IO) {
        OrderUtil.finishApprovalSettlementCompleted(ShopDataScope.captureToken(), requestShopId)
    }

/**
 * The order still waits for its settlement: it stands for the token's shop and its status is not a
 * terminal one (settled, cancelled, refused, returned, voided).
 */
private fun LocalTableOrderRepository.isSettlementPending(orderId: Long, token: ShopDataScopeToken): Boolean {
    // The lookup uses both the id and the token's shop id, so an order from another shop reads as
    // absent.
    val order = orderInfoDao.getByIdForShop(orderId, token.shopId) ?: return false
    return OrderLifecycleStatus.requireFromStorageValue(order.orderStatus) !in OrderLifecycleStatus.terminalStatuses
}
