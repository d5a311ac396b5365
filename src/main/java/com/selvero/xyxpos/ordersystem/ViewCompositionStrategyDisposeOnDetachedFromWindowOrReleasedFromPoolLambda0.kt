package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderSyncDispatcher
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.order.currentTableStatusSnapshotAuthority
import com.selvero.xyxpos.sync.order.prepareOrderSyncPlan
import com.selvero.xyxpos.sync.order.schedulePreparedOrderRetry
import com.selvero.xyxpos.sync.order.sendOrderByDeviceRole
import kotlinx.coroutines.launch

/**
 * The order-sync bridge's authority providers; [classId] selects which one runs. Ids not listed
 * fall through to the table-status snapshot authority. Callers get back Any?, so each casts it to
 * the type its classId produces. Id 22 is the bridge's order dispatcher (onOrderChanged).
 */
class ViewCompositionStrategyDisposeOnDetachedFromWindowOrReleasedFromPoolLambda0(
    val classId: Int
) : (ShopDataScopeToken) -> Any?, OrderSyncDispatcher {

    override fun invoke(token: ShopDataScopeToken): Any? {
        return when (classId) {
            24 -> OrderSyncTaskService.resolveOrderMutationAuthority(token)
            else -> OrderSyncTaskService.currentTableStatusSnapshotAuthority(token)
        }
    }

    /**
     * Hands the committed order [orderId] to the LAN order sync: its snapshot is frozen into the
     * order task outbox for this device's role (every business peer on the serving master, the
     * master on a replica) and sent in the background; a send that can be retried goes back on
     * the outbox's retry schedule. False (the order was not taken, its sync-required marker
     * stays) when there is no sync runtime, no leader fence, no peer to send to or no snapshot.
     */
    override fun onOrderChanged(orderId: Long, database: CoreRoomDatabase, shopToken: ShopDataScopeToken): Boolean {
        check(classId == 22) { "not the order dispatcher classId=$classId" }
        ShopDataScope.requireUnchanged(shopToken)
        val manager = OrderSyncTaskService.syncManager ?: return false
        val config = OrderSyncTaskService.localConfig ?: return false
        val fence = manager.currentRoleCoordinatorToken() ?: return false
        val requestContext = OrderSyncTaskService.requireControlRequestContext(manager, shopToken)
        val targets = if (fence.leaderSn == config.sn) {
            manager.getBusinessPeers().map { it.profile.sn }.filter { it != config.sn }.distinct()
        } else {
            listOf(fence.leaderSn)
        }
        if (targets.isEmpty()) return false
        val bundle = LocalTableOrderRepository { database }.loadOrderSyncBundle(orderId) ?: return false
        val plan = OrderSyncTaskService.prepareOrderSyncPlan(
            database, shopToken, manager, config, orderId, targets, bundle, requestContext::requireCurrent
        )
        OrderSyncTaskService.scope.launch {
            try {
                val result = OrderSyncTaskService.sendOrderByDeviceRole(database, manager, orderId, shopToken, plan)
                if (!result.completed && result.retryable) {
                    OrderSyncTaskService.schedulePreparedOrderRetry(database, plan, shopToken)
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                CoreLogger.e("OrderSyncDispatcher", "订单同步发送失败 orderId=$orderId token=$shopToken", e)
                OrderSyncTaskService.schedulePreparedOrderRetry(database, plan, shopToken)
            }
        }
        return true
    }
}
