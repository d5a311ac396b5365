package com.selvero.xyxpos.setting

import android.content.Context
import com.selvero.xyxpos.ordersystem.device.DeviceBindingStore
import com.selvero.xyxpos.sync.order.InventoryConfigurationSyncRequest4
import com.selvero.xyxpos.sync.order.OrderSyncTaskService

// Spare: the first commit's SettingPrinterConfigsLoader.deviceUnbind, which nothing calls; it names
// a reset request type and binding call this build does not have (kept here, out of the loader).

/**
 * 设备解绑后按门店重置同步运行时。
 */
suspend fun SettingPrinterConfigsLoader.deviceUnbind(
    context: Context,
    shopId: Long,
    expectedShopId: Long,
    request: InventoryConfigurationSyncRequest4,
) {
    val applicationContext = context.applicationContext
    // The application context is stored instead of the Activity's, so it outlives this screen.
    OrderSyncTaskService.applicationContext = applicationContext
    OrderSyncTaskService.resetRuntimeForScopeChange(
        "deviceUnbind shopId=$shopId",
        expectedShopId,
        request,
    ) {
        // The binding for shopId is cleared through the reset call's block; expectedShopId is
        // passed separately.
        DeviceBindingStore.clearBinding(applicationContext, shopId)
    }
}
