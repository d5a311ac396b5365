/*
 * Fetches the current device type on the IO dispatcher, records it in the system summary and marks
 * it resolved, then moves the selected section back to GENERAL when that type cannot show it.
 * Printer configs load only if PRINTER is still selected after that check.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.setting.bean.SettingSection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 刷新系统配置摘要中的设备类型，并把当前设备不支持的分区切回通用设置。
 */
internal suspend fun SettingActivity.refreshGeneralSystemSummary() {
    val deviceType = withContext(Dispatchers.IO) { currentDeviceType() }
    // The type counts as resolved even when the fetched type is null.
    generalSystemSummary = generalSystemSummary.copy(
        deviceType = deviceType,
        deviceTypeResolved = true,
    )

    // Cash drawer settings need a known type that is neither KDS nor self service, and are off for
    // fixed-purpose devices.
    val supportsCashDrawerSettings = !fixedDevicePurpose &&
        deviceType != null &&
        deviceType != BackendDeviceType.KDS &&
        deviceType != BackendDeviceType.SELF_SERVICE
    when (selectedSection) {
        SettingSection.PRINTER -> {
            if (!supportsPrinterSettings(deviceType, true)) {
                selectedSection = SettingSection.GENERAL
            }
        }
        SettingSection.CASH_DRAWER,
        -> {
            if (!supportsCashDrawerSettings) {
                selectedSection = SettingSection.GENERAL
            }
        }
        SettingSection.KDS -> {
            if (deviceType != BackendDeviceType.KDS) {
                selectedSection = SettingSection.GENERAL
            }
        }
        else -> Unit
    }
    if (selectedSection == SettingSection.PRINTER) {
        loadPrinterConfigs()
    }
}
