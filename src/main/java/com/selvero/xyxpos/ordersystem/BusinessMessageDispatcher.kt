/*
 * Forwards a business message to OrderSyncTaskService and copies its result into the core result
 * type. Before dispatch it decides whether to capture a device-control request context: with a
 * beforeSend hook it runs the hook and then captures, a master data sync request captures without
 * a hook, and every other type sends no context. The same hook is also handed on as
 * validateExecution.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.CoreBusinessMessageDispatchResult
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.message.BusinessMessageDispatchResult
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import java.util.concurrent.CancellationException

internal object BusinessMessageDispatcher {

    /**
     * A null payload fails with IllegalArgumentException from requireNotNull, but only after any
     * beforeSend hook and context capture have already run.
     */
    suspend fun dispatchBusinessMessage(
        type: BusinessMessageType,
        payload: String?,
        batchNo: Long?,
        version: Long?,
        targetSn: String?,
        timeoutMillis: Long,
        dataScopeToken: ShopDataScopeToken?,
        controllableDeviceRepository: CoreRoomDatabase?,
        beforeSend: (() -> Unit)?
    ): CoreBusinessMessageDispatchResult {
        val businessRequestContext: DeviceControlRequestContext? = when {
            beforeSend != null -> {
                // The hook runs before capture, so if it throws, nothing is captured or
                // dispatched; capture errors in this branch reach the caller.
                beforeSend()
                OrderSyncTaskService.captureDeviceControlRequest(dataScopeToken)
            }

            type == BusinessMessageType.MASTER_DATA_SYNC_REQUEST -> {
                // Capture failures are ignored here, but cancellation is propagated.
                try {
                    OrderSyncTaskService.captureDeviceControlRequest(dataScopeToken)
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    null
                }
            }

            else -> null
        }

        // The bridge's order id, table id, business key and shop id arrive here as batchNo,
        // version, targetSn and timeoutMillis.
        val result: BusinessMessageDispatchResult = OrderSyncTaskService.dispatchBusinessMessage(
            type = type,
            payload = requireNotNull(payload),
            orderId = batchNo,
            tableId = version,
            businessKey = targetSn,
            shopId = timeoutMillis,
            scopeToken = dataScopeToken,
            requestContext = businessRequestContext,
            database = controllableDeviceRepository,
            validateExecution = beforeSend
        )
        // Copies messageId, targetSns, successSns and failedSns field by field into the core
        // result.
        return CoreBusinessMessageDispatchResult(
            messageId = result.messageId,
            targetSns = result.targetSns,
            successSns = result.successSns,
            failedSns = result.failedSns
        )
    }
}
