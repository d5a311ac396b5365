/*
 * Handles a request to confirm this device as master, and passes store-configuration sync progress
 * to the main thread. The master check runs only while the request flag is set. It waits for the
 * first frame and loads devices on IO. Then it clears the request and either finishes, sets the
 * master-switch target, or shows an error and finishes.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.data.realdata.StoreConfigurationSyncProgress
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.ordersystem.advertisement.R

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 外部请求确认本机为主机时：等首帧后读取门店设备列表，
 * 根据当前设备状态决定直接返回、弹出设主确认，或提示失败后返回。
 */
internal suspend fun SettingActivity.confirmLocalMasterIfRequested() {
    if (!localMasterConfirmationRequested) {
        return
    }
    awaitActivityFirstFrame()
    // Load errors become null and fall to the failure branch; cancellation is rethrown so the
    // coroutine still stops.
    val devices = try {
        withContext(Dispatchers.IO) {
            loadShopDeviceUiStates(false) {}
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        CoreLogger.e("SettingMasterSwitch", "\u8bfb\u53d6\u9996\u53f0\u8bbe\u4e3b\u76ee\u6807\u5931\u8d25", e)
        null
    }
    // Cleared after loading, success or not, so a later call returns at the first check.
    localMasterConfirmationRequested = false
    intent?.removeExtra("com.selvero.xyxpos.ordersystem.setting.EXTRA_SETTING_CONFIRM_LOCAL_MASTER")

    // 只有恰好一台当前设备时才视为有效目标。
    val currentDevice = devices?.singleOrNull { it.isCurrentDevice }
    // A null list, no current device, or several current devices all reach the error branch.
    if (currentDevice != null && currentDevice.isHost) {
        finishToPreviousPage("local_master_already_confirmed")
    } else if (currentDevice != null && currentDevice.canSetMaster) {
        shopDeviceMasterSwitchTarget = currentDevice
    } else {
        val message = getString(R.string.setting_device_list_loading_failed)
        CoreProminentNoticeManager.showError(message)
        finishToPreviousPage("local_master_target_unavailable")
    }
}

/**
 * 同步进度回到主线程（immediate）后交给配置页展示层处理。
 */
internal suspend fun SettingActivity.onStoreConfigurationSyncProgressCollected(
    progress: StoreConfigurationSyncProgress
) {
    withContext(Dispatchers.Main.immediate) {
        applyStoreConfigurationSyncProgress(progress)
    }
}
