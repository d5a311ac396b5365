package com.selvero.xyxpos.ordersystem.realdata

import android.content.Context
import com.selvero.xyxpos.ordersystem.device.DeviceBindingStore
import com.selvero.xyxpos.sync.model.canHoldLeaderAuthority
import com.selvero.xyxpos.sync.order.OrderSyncTaskService

/**
 * The project code the shrinker merged into the label-printer SDK's XLog: which device role
 * listens to the backend's push. The serving master takes the shop's data from the cloud and
 * hands it to its peers (peers take it from the master, sync.XLog.receivesHostAdvertisements), so
 * only a device whose role decision is ready, that is the host and whose type may hold the
 * leader authority listens; the push identity is the bound backend device of that role.
 */
internal object XLog {
    fun resolve(context: Context): BackendPushRoleAccess {
        val state = OrderSyncTaskService.currentLocalRuntimeState()
        val binding = DeviceBindingStore.load(context.applicationContext)
        val deviceId = binding?.id?.takeIf { it > 0L }
        val host = state?.takeIf { it.roleReady }?.isHost
        val identity = if (state != null && host != null && deviceId != null && binding.deptId == state.shopId) {
            BackendPushIdentity(deviceId, state.shopId, state.bindingGeneration, state.sn, state.deviceType, host)
        } else {
            null
        }
        return BackendPushRoleAccess(
            deviceType = state?.deviceType,
            isHost = host,
            identity = identity,
            allowsCloudListener = identity != null && identity.host && canHoldLeaderAuthority(identity.deviceType),
        )
    }

    /** The push identity resolved now is still expected (same device, shop binding and role). */
    fun isCurrentIdentity(context: Context, expected: BackendPushIdentity): Boolean =
        resolve(context).identity == expected
}
