package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.ui.device.CoreDevicePurposeOption
import com.selvero.xyxpos.core.update.DeviceDisplayNameSaver
import com.selvero.xyxpos.setting.bean.SettingShopDeviceUiState
import com.selvero.xyxpos.sync.pickup.PickupSyncInitialize13
import kotlinx.coroutines.CancellationException

/**
 * Device changes made from the settings dialogs: this device's display name and a device's type.
 */
object ShopRepository {
    /**
     * Failures come back as a failed Result; cancellation is rethrown.
     */
    suspend fun updateDeviceName(name: String): Result<Unit> {
        return try {
            DeviceDisplayNameSaver().saveToCoreDeviceInfo(name)
            Result.success(Unit)
        } catch (throwable: Throwable) {
            if (throwable is CancellationException) throw throwable
            Result.failure(throwable)
        }
    }

    suspend fun switchDeviceType(state: SettingShopDeviceUiState, option: CoreDevicePurposeOption) {
        PickupSyncInitialize13.switchDeviceTypeInBackground(state, option)
    }
}
