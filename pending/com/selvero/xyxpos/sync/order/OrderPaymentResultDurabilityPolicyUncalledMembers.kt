package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderMutationRequest
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A member the first commit kept in OrderPaymentResultDurabilityPolicy that nothing calls, written
 * against another version of the program: the shop-desk-id order command
 * (OrderUpdateShopDeskIdCommand/Result,
 * submitOrderMutationCommandValidate and executeMutation exist in no file of this build). It
 * stands here so the policy compiles without it.
 */
internal class OrderPaymentResultDurabilityPolicyUncalledMembers {
    suspend fun submit(
        database: CoreRoomDatabase,
        request: OrderMutationRequest,
        dataScope: ShopDataScopeToken,
        command: OrderUpdateShopDeskIdCommand,
    ): OrderUpdateShopDeskIdResult {
        val manager = OrderSyncTaskService.syncManager
        require(manager != null) { "订单命令原管理器尚未发布 token=$dataScope" }
        val context = OrderSyncTaskService.requireControlRequestContext(manager, dataScope)
        val roleDecision = manager.latestRoleDecision
        val origin = DeviceControlRequestContext.captureBusinessExecutionOrigin(context, roleDecision)
        // The caller's context is captured before the switch to IO, so the mutation receives the
        // caller's context, not the IO one.
        val app = coroutineContext
        OrderSyncTaskService.submitOrderMutationCommandValidate(app, command, origin, dataScope)
        return withContext(Dispatchers.IO) { executeMutation(request, dataScope, manager, database, app, command, origin) }
    }
}
