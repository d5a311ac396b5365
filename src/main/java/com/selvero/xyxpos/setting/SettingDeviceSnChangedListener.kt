/*
 * Updates the serial number shown on one of two screens when the device serial changes. A classId
 * of 0 selects the settings screen; any other value selects the activation screen.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.base.BaseActivity
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.ordersystem.activation.ActivationActivity
import com.selvero.xyxpos.setting.bean.SettingAboutDeviceInfoUiState

/**
 * 设备序列号刷新监听器，classId 为 0 时刷新设置页，否则刷新激活页。
 */
internal class SettingDeviceSnChangedListener(
    private val activity: BaseActivity,
    private val classId: Int,
) : DeviceIdentifierUtils.DeviceSnChangedListener {

    /**
     * The activity must match classId. If it does not, the cast below throws ClassCastException.
     */
    override fun onDeviceSnChanged(oldSn: String, newSn: String) {
        when (classId){
            0->{
                // Surrounding whitespace is trimmed, and a blank serial is shown as "--". For
                // example, " AB12 " becomes "AB12", and "   " becomes "--".
                val normalizedDeviceSn = newSn.trim().ifBlank { "--" }
                (activity as SettingActivity).aboutDeviceInfo =
                    activity.aboutDeviceInfo.copy(serialNumber = normalizedDeviceSn)
            }
            else->{
                (activity as ActivationActivity).refreshDeviceSnText(newSn, source = "SysApi刷新")
            }
        }

    }
}
