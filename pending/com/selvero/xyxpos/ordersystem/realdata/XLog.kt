package com.selvero.xyxpos.ordersystem.realdata

import android.content.Context
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.ordersystem.device.DeviceBindingStore
import com.selvero.xyxpos.sync.order.OrderSyncTaskService

/**
 * Who may listen to the backend's server push (project code the shrinker had merged into the
 * printer SDK's XLog): the device bound to the current shop binding, with its LAN role. A push
 * batch carries the shop's business data, which the master applies and hands on to its peers over
 * the LAN, so only the bound device that is the shop's master listens; no code names another rule.
 */
internal object XLog {
    fun resolve(context: Context): BackendPushRoleAccess {
        val deviceType = OrderSyncTaskService.currentLocalDeviceType()
        val isHost = OrderSyncTaskService.currentLocalIsHost()
        val binding = DeviceBindingStore.load(context)
        val token = ShopDataScope.captureTokenOrNull()
        val deviceId = binding?.id
        val identity = if (
            deviceId != null && binding.bind == true && token != null && binding.deptId == token.shopId &&
            deviceType != null && isHost != null
        ) {
            BackendPushIdentity(deviceId, token.shopId, token.generation, binding.sn, deviceType, isHost)
        } else {
            null
        }
        return BackendPushRoleAccess(deviceType, isHost, identity, identity != null && isHost == true)
    }

    /** Whether identity is still the push identity this device resolves to now. */
    fun isCurrentIdentity(context: Context, identity: BackendPushIdentity): Boolean =
        resolve(context).identity == identity
}
