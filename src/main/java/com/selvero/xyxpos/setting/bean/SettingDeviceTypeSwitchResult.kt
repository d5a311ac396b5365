/*
 * Wraps the CoreDevicePurposeOption chosen as the target of a device type switch.
 */
package com.selvero.xyxpos.setting.bean

import com.selvero.xyxpos.core.ui.device.CoreDevicePurposeOption

data class SettingDeviceTypeSwitchResult(
    val targetOption: CoreDevicePurposeOption,
)
