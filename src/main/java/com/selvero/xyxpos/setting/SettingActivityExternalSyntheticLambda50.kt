package com.selvero.xyxpos.setting

import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.setting.bean.SettingDeviceCardUiState
import kotlinx.coroutines.launch
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken

/**
 * Runs one settings action on the captured arguments; [id] selects which.
 */
class SettingActivityExternalSyntheticLambda50(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val id: Int,
) : () -> Unit {
    override fun invoke() {
        when (id) {
            0 -> {
                // A printer card's switch: the list shows the new state at once and is rolled
                // back by updatePrinters when the store fails.
                val activity = first as SettingActivity
                val device = second as SettingDeviceCardUiState
                val enabled = third as Boolean
                val previousDevices = activity.printerDevices
                val token = ShopDataScope.captureToken()
                activity.printerDevices = previousDevices.map { config ->
                    if (config.id == device.deviceId) config.copy(enabled = enabled) else config
                }
                activity.lifecycleScope.launch {
                    activity.updatePrinters(previousDevices, device, enabled, token)
                }
            }
            4 -> {
                // Execution check of an app-update source (the application's update source
                // provider): the source stays valid only while the master fence it was captured
                // under is current and this device keeps the host role it had then.
                val request = first as DeviceControlRequestContext
                val host = second as Boolean
                val fence = third as SyncLeaderFenceToken
                request.requireCurrent(fence)
                check(OrderSyncBridge.localHostState.value == host)
            }
        }
    }
}
