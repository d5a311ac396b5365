/*
 * Connects the order sync bridge to this app's LAN code by delegation alone: business messages go
 * to the BusinessMessageDispatcher object and payment sessions to OrderSyncTaskService. The class
 * holds no state, so the one shared INSTANCE serves every caller.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.CoreBusinessMessageDispatchResult
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionAcquireResult
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionRequest
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.order.OrderSyncTaskService

/**
 * The order sync bridge's way out to the LAN: business messages go through
 * [BusinessMessageDispatcher] (its arguments in the bridge's order), payment sessions are taken
 * through the order sync service.
 */
internal class PosApplicationOnCreate292 :
    com.selvero.xyxpos.core.data.order.BusinessMessageDispatcher,
    OrderSyncBridge.PaymentSessionCoordinator {

    /**
     * Every argument is passed on unchanged and in the same order, so the caller gets that
     * dispatcher's result as is; the nullable database and validateExecution are passed through as
     * given.
     */
    override suspend fun dispatchBusinessMessage(
        type: BusinessMessageType,
        payload: String?,
        orderId: Long?,
        tableId: Long?,
        businessKey: String?,
        shopId: Long,
        scopeToken: ShopDataScopeToken?,
        database: CoreRoomDatabase?,
        validateExecution: (() -> Unit)?,
    ): CoreBusinessMessageDispatchResult = BusinessMessageDispatcher.dispatchBusinessMessage(
        type,
        payload,
        orderId,
        tableId,
        businessKey,
        shopId,
        scopeToken,
        database,
        validateExecution,
    )

    /**
     * Acquiring a payment session needs the database, which is passed with the scope token to the
     * service.
     */
    override suspend fun acquire(
        orderId: Long,
        sessionId: String,
        request: OrderPaymentSessionRequest,
        scopeToken: ShopDataScopeToken,
        database: CoreRoomDatabase,
    ): OrderPaymentSessionAcquireResult =
        OrderSyncTaskService.acquireOrderPaymentSession(orderId, sessionId, request, scopeToken, database)

    /**
     * Releasing takes no database; the service's Boolean is returned as is.
     */
    override suspend fun release(orderId: Long, sessionId: String, scopeToken: ShopDataScopeToken): Boolean =
        OrderSyncTaskService.releaseOrderPaymentSession(orderId, sessionId, scopeToken)

    companion object {
        // JvmField exposes the instance as a static field for Java callers.
        @JvmField
        val INSTANCE = PosApplicationOnCreate292()
    }
}
