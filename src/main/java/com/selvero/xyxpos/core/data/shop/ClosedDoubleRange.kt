/*
 * Answers whether this device is bound as a self-service terminal for the token's shop. It reads
 * the strict device-binding snapshot, adds the local device type and host flag, and then maps the
 * type code. The answer is true only when the snapshot belongs to the token's shop and the code
 * maps to SELF_SERVICE.
 */
@file:JvmName("ClosedDoubleRange")

package com.selvero.xyxpos.core.data.shop

import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreDeviceOnlineStore
import com.selvero.xyxpos.core.device.CoreLocalDeviceBindingInfo
import com.selvero.xyxpos.ordersystem.PosApplication
import com.selvero.xyxpos.ordersystem.device.DeviceBindingStore
import com.selvero.xyxpos.ordersystem.device.toBackendDeviceType
import com.selvero.xyxpos.sync.order.OrderSyncTaskService

fun isSelfService(token: ShopDataScopeToken): Boolean {
    // The scope is checked before and after reading the binding, so a shop switch during the read
    // throws instead of answering for another shop.
    ShopDataScope.requireUnchanged(token)
    val provider = CoreDeviceOnlineStore.provider
    val info: CoreLocalDeviceBindingInfo? = if (provider != null) {
        val snapshot = DeviceBindingStore.loadStrictFieldSnapshot(provider.application)
        if (snapshot != null) {
            val localDeviceType = OrderSyncTaskService.currentLocalDeviceType()
            CoreLocalDeviceBindingInfo(
                snapshot.deviceId,
                snapshot.sn,
                snapshot.name,
                localDeviceType?.toBackendDeviceType(),
                snapshot.bind,
                OrderSyncTaskService.currentLocalIsHost(),
                snapshot.shopId,
                snapshot.isLocal,
            )
        } else {
            null
        }
    } else {
        null
    }
    ShopDataScope.requireUnchanged(token)
    // A missing provider or snapshot, a binding for another shop, or a null type code all give
    // false.
    val localDeviceTypeCode = info?.takeIf { it.shopId == token.shopId }?.localDeviceTypeCode
    val type = localDeviceTypeCode?.let { BackendDeviceType.fromValue(it) }
    return type == BackendDeviceType.SELF_SERVICE
}
