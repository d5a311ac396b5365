package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import kotlin.coroutines.Continuation
import org.json.JSONObject

/**
 * The device-control request handler the application installs on OrderSyncTaskService: each
 * pos_control_v1 action a peer sends (source sn, action, body) runs handleDeviceMasterSwitch under
 * the request's context. arity and completion are those of the compiled suspend lambda.
 */
internal class `DeviceMasterSwitchCoordinator$initialize$5`(
    private val arity: Int,
    private val completion: Continuation<*>?,
) : suspend (String, String, JSONObject, DeviceControlRequestContext) -> Any {
    override suspend fun invoke(
        source: String,
        action: String,
        body: JSONObject,
        context: DeviceControlRequestContext,
    ): Any = handleDeviceMasterSwitch(source, action, body, context)
}
