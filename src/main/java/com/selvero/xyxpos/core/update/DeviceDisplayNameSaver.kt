/*
 * Saves a new display name for this device under the current shop data scope, then clears the
 * cached device list.
 */
package com.selvero.xyxpos.core.update

import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.setting.SettingShopDeviceRepository

class DeviceDisplayNameSaver {
    suspend fun saveToCoreDeviceInfo(name: String) {
        val scope = ShopDataScope.captureToken()
        val sn = DeviceIdentifierUtils.cachedDeviceSn().trim()
        val nextName = name.trim()
        // Both checks throw before any write: a blank SN raises IllegalStateException, a blank
        // name IllegalArgumentException.
        check(sn.isNotBlank()) { "设备 SN 不能为空" }
        require(nextName.isNotBlank()) { "设备名称不能为空" }
        val result = OrderSyncBridge.updateLocalDeviceDisplayName(sn, scope, nextName)
        check(result.isAllSuccess) { "设备名称保存失败" }
        // 名称已变更，清空缓存的设备列表。
        SettingShopDeviceRepository.cachedDevices = null
    }
}
