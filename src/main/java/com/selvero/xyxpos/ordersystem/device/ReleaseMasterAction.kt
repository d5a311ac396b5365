/*
 * Releases a switch reservation on one target device and reports whether that succeeded.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import org.json.JSONObject

internal class ReleaseMasterAction(
    private val queue: MasterSwitchReleaseQueue,
    private val source: String,
    private val request: DeviceControlRequestContext
) {
    /**
     * When the target is this device, the reservation is released through the queue's gate and
     * true is returned without any network call.
     */
    suspend operator fun invoke(transactionId: String, targetSn: String): Boolean = if (targetSn == source) {
        queue.reservations.release(request.token.shopId, transactionId, source)
        true
    } else {
        val body = OrderSyncTaskService.requestDeviceControl(
            sn = targetSn,
            action = "RELEASE_MASTER",
            payload = JSONObject().put("id", transactionId),
            requestContext = request
        )
        // Otherwise the target's "released" field is the result; org.json throws JSONException if
        // the field is missing.
        body.getBoolean("released")
    }
}
