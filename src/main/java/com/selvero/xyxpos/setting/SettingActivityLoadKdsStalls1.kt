package com.selvero.xyxpos.setting

import android.content.Context
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.ordersystem.activation.ActivationResponse
import com.selvero.xyxpos.ordersystem.device.DeviceShopBindingReconciler
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import kotlin.coroutines.Continuation

/**
 * Coroutine bodies on three captured values; [id] selects which. The application's startup steps
 * run them with runBlocking and read the result of kind 9.
 */
class SettingActivityLoadKdsStalls1(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    private val id: Int,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = when (id) {
        4 -> {
            // Token refresh: a binding the backend verified refreshes the stored shop binding
            // before the new token is confirmed under the captured shop token (as activation does).
            val application = first as Context
            val response = second as ActivationResponse
            val token = third as ShopDataScopeToken
            ShopDataScope.requireUnchanged(token)
            response.verifiedBinding?.let { DeviceShopBindingReconciler.refreshCurrentBinding(application, it) }
            Unit
        }
        else -> {
            // Kind 9. Asks the master (first: its SN) for the length and SHA-256 of the public resource
            // at the given URL; the stream then reads it in RESOURCE_CHUNK requests.
            val masterSn = first as String
            val url = second as String
            val request = third as DeviceControlRequestContext
            OrderSyncTaskService.requestDeviceControl(masterSn, "RESOURCE_META", JSONObject().put("url", url), request)
        }
    }
}
