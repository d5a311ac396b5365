/*
 * Guards shop-scoped work with a zero-argument function object that re-checks a captured shop
 * scope token and device serial. classId 0 only checks the scope and the cached serial. Any other
 * id rebuilds the local device binding from stored fields and returns its device id once it is
 * bound to the token's shop and that serial.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreDeviceOnlineStore
import com.selvero.xyxpos.core.device.CoreLocalDeviceBindingInfo
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.ordersystem.device.DeviceBindingStore
import com.selvero.xyxpos.ordersystem.device.toBackendDeviceType
import com.selvero.xyxpos.sync.order.OrderSyncTaskService

/**
 * Checks that the shop scope and device identity captured in [token] and [deviceSn] still hold.
 */
class PosApplicationScopeLambda(
    private val token: ShopDataScopeToken,
    private val deviceSn: String,
    private val classId: Int
) : Function0<Any?> {
    override fun invoke(): Any? {
        return when (classId) {
            0 -> checkDeviceIdentity()
            else -> requireBoundDeviceId()
        }
    }

    private fun checkDeviceIdentity() {
        ShopDataScope.requireUnchanged(token)
        // Throws IllegalStateException with TOKEN_DEVICE_IDENTITY_CHANGED when the cached serial
        // differs from the captured one.
        check(DeviceIdentifierUtils.cachedDeviceSn() == deviceSn) { "TOKEN_DEVICE_IDENTITY_CHANGED" }
    }

    private fun requireBoundDeviceId(): Long {
        ShopDataScope.requireUnchanged(token)
        val provider = CoreDeviceOnlineStore.provider
        var info: CoreLocalDeviceBindingInfo? = null
        // With no provider or no stored snapshot, info stays null and requireNotNull below throws.
        if (provider != null) {
            val snapshot = DeviceBindingStore.loadStrictFieldSnapshot(provider.application)
            if (snapshot != null) {
                val deviceType = OrderSyncTaskService.currentLocalDeviceType()?.toBackendDeviceType()
                info = CoreLocalDeviceBindingInfo(
                    snapshot.deviceId,
                    snapshot.sn,
                    snapshot.name,
                    deviceType,
                    snapshot.bind,
                    OrderSyncTaskService.currentLocalIsHost(),
                    snapshot.shopId,
                    snapshot.isLocal
                )
            }
        }
        val binding = requireNotNull(info)
        // bound must be exactly true, so a null flag fails like false.
        require(binding.bound == true && binding.shopId == token.shopId && binding.sn == deviceSn)
        // The scope is checked again after the binding load, so a change during it is caught
        // before the id is returned.
        ShopDataScope.requireUnchanged(token)
        val deviceId = requireNotNull(binding.deviceId)
        // Rejects 0 and negative ids as well as null.
        require(deviceId > 0L)
        return deviceId
    }
}
