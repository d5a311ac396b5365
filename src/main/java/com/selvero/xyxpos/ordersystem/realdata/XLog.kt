package com.selvero.xyxpos.ordersystem.realdata

import android.content.Context
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.ordersystem.device.DeviceBindingStore
import com.selvero.xyxpos.sync.model.canHoldLeaderAuthority
import com.selvero.xyxpos.sync.order.OrderSyncTaskService

/**
 * Which backend push role this device holds (the first commit had merged this into the label
 * printer SDK's `XLog`). The cloud push is listened to by the shop's serving master only: a bound
 * device, of a purpose that can lead, that the LAN election made host. Replicas get the same data
 * from the master over the LAN.
 */
internal object XLog {
    fun resolve(context: Context): BackendPushRoleAccess {
        val appContext = context.applicationContext
        val token = ShopDataScope.captureTokenOrNull()
        val runtime = OrderSyncTaskService.currentLocalRuntimeState()
        val binding = DeviceBindingStore.load(appContext)
        val deviceId = binding?.id
        val identity = if (
            token != null && runtime != null && runtime.isHost != null &&
            runtime.shopId == token.shopId && runtime.bindingGeneration == token.generation &&
            binding?.bind == true && deviceId != null && deviceId > 0L && binding.deptId == token.shopId
        ) {
            BackendPushIdentity(deviceId, token.shopId, token.generation, binding.sn, runtime.deviceType, runtime.isHost)
        } else {
            null
        }
        return BackendPushRoleAccess(
            deviceType = runtime?.deviceType,
            isHost = runtime?.isHost,
            identity = identity,
            allowsCloudListener = identity != null && identity.host && canHoldLeaderAuthority(identity.deviceType),
        )
    }

    /** True while [identity] is still this device's push identity. */
    fun isCurrentIdentity(context: Context, identity: BackendPushIdentity): Boolean =
        resolve(context).identity == identity
}
