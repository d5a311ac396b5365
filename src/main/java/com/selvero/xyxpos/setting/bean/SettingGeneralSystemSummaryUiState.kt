/*
 * Carries preformatted texts for the general system summary, alongside nullable device-type, host
 * and service-online values.
 */
package com.selvero.xyxpos.setting.bean

import com.selvero.xyxpos.core.data.device.BackendDeviceType

data class SettingGeneralSystemSummaryUiState(
    val soundValueText: String,
    val brightnessValueText: String,
    val networkValueText: String,
    val networkEnvironmentValueText: String,
    val languageValueText: String,
    val deviceType: BackendDeviceType?,
    val deviceTypeResolved: Boolean,
    val isHost: Boolean?,
    val deviceTypeText: String,
    val deviceNameText: String,
    val deviceServiceStatusText: String,
    val deviceServiceOnline: Boolean?
) {
    /**
     * True only when the device type is resolved and equals CASHIER; a null or unresolved type
     * gives false.
     */
    internal val supportsBackgroundSettings: Boolean
        get() = deviceTypeResolved && deviceType == BackendDeviceType.CASHIER
}
