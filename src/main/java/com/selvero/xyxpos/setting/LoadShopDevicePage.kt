package com.selvero.xyxpos.setting

import com.selvero.xyxpos.ad.ui.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.setting.bean.SettingShopDeviceUiState
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.core.device.CoreDeviceOnlineStore
import android.os.SystemClock
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.setting.bean.SettingShopDevicePageUiState
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.sync.pickup.PickupSyncInitialize13
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 加载设置页的门店设备列表，并回写设备页状态。
 *
 * 设备列表依赖当前门店；未绑定门店时提示先绑定门店。
 */
internal suspend fun SettingActivity.loadShopDevicePage(traceStart: Long) {
    // 取消需要继续向外抛出，其余异常转成失败结果
    val result = try {
        Result.success(
            withContext(Dispatchers.IO) {
                fetchShopDevicePage(traceStartRealtimeMs = traceStart)
            },
        )
    } catch (throwable: Throwable) {
        if (throwable is CancellationException) throw throwable
        Result.failure(throwable)
    }
    result.onSuccess { page ->
        CoreLogger.i("SettingActivity",
            "setting_device_page finish result=success devices=${page.size} cost=${SystemClock.elapsedRealtime() - traceStart}ms",
        )
        shopDevicePageUiState = SettingShopDevicePageUiState(
            devices = page,
        )
    }.onFailure { throwable ->
        CoreLogger.e("SettingActivity", "setting_device_page finish result=error cost=${SystemClock.elapsedRealtime() - traceStart}ms")
        // copy keeps the device list already in state; only the loading flag and error message
        // change.
        shopDevicePageUiState = shopDevicePageUiState.copy(
            loading = false,
            errorMessage = if (ShopDataScope.currentShopIdOrNull() == null) {
                getString(R.string.setting_device_store_binding_required)
            } else {
                requestFailureTextOrNull(throwable)?.resolve(this@loadShopDevicePage)
                    ?: getString(R.string.setting_device_list_loading_failed)
            },
        )
    }
    // Cleared after success or failure; a rethrown cancellation skips this line and leaves the job
    // reference set.
    shopDeviceLoadJob = null
}

/**
 * Loads the shop's runtime devices and builds one row per device, devices in use first. With
 * useCache, a list cached for the current shop is returned as it is. A fresh list is cached for
 * the shop it was loaded for, only while that shop is still current.
 */
internal suspend fun SettingActivity.loadShopDeviceUiStates(
    useCache: Boolean,
    onShopChanged: () -> Unit,
): List<SettingShopDeviceUiState> {
    val token = ShopDataScope.captureToken()
    if (useCache) {
        SettingShopDeviceRepository.cachedDevices
            ?.takeIf { SettingShopDeviceRepository.cachedShopId == token.shopId }
            ?.let { return it }
    }
    val devices = CoreDeviceOnlineStore.loadRuntimeDevices(token, onShopChanged)
    val localSn = DeviceIdentifierUtils.cachedDeviceSn()
    // The viewer's own type decides whether it may promote other devices.
    val currentDeviceTypeCode = devices.firstOrNull { it.isLocal }?.deviceTypeCode
    val states = devices
        .map { info -> SettingShopDeviceRepository.buildDeviceUiState(this, info, localSn, currentDeviceTypeCode) }
        .sortedWith(SettingShopDeviceInUseComparator)
    ShopDataScope.withUnchanged(token) {
        SettingShopDeviceRepository.cachedDevices = states
        SettingShopDeviceRepository.cachedShopId = token.shopId
    }
    return states
}

/**
 * The device page's list, always loaded fresh.
 */
internal suspend fun SettingActivity.fetchShopDevicePage(traceStartRealtimeMs: Long): List<SettingShopDeviceUiState> {
    val devices = loadShopDeviceUiStates(false) {}
    CoreLogger.d("SettingActivity",
        "setting_device_page loaded devices=${devices.size} cost=${SystemClock.elapsedRealtime() - traceStartRealtimeMs}ms",
    )
    return devices
}

/**
 * Unbinds [state]'s device from the shop while the same shop is current, then reads the device
 * list again. A failure leaves the busy state and shows the request's own text, else the error's.
 */
internal suspend fun SettingActivity.unbindShopDevice(state: SettingShopDeviceUiState) {
    val token = ShopDataScope.captureToken()
    try {
        PickupSyncInitialize13.unbindRuntimeDevice(state, token)
        shopDevicePageUiState = shopDevicePageUiState.copy(loading = false)
        loadShopDevicePage()
    } catch (throwable: Throwable) {
        if (throwable is CancellationException) throw throwable
        CoreLogger.e("SettingActivity", "shop device unbind failed sn=${state.sn}", throwable)
        shopDevicePageUiState = shopDevicePageUiState.copy(loading = false)
        CoreProminentNoticeManager.showError(
            requestFailureTextOrNull(throwable)?.resolve(this)
                ?: throwable.message
                ?: throwable.javaClass.simpleName
        )
    }
}
