/*
 * Runs the reboot on the IO dispatcher and shows a toast when it reports failure.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.ordersystem.advertisement.R
import com.hjq.toast.Toaster
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 尝试重启设备；无法重启时提示使用设备电源键。
 */
internal suspend fun SettingActivity.rebootDevice() {
    val rebooted = withContext(Dispatchers.IO) {
        // This one-argument call resolves to a different rebootDevice that takes the activity, not
        // to this extension.
        rebootDevice(this@rebootDevice)
    }
    if (!rebooted) {
        Toaster.show(
            getString(R.string.core_common_restart_unavailable_use_the_device_power_button),
        )
    }
}
