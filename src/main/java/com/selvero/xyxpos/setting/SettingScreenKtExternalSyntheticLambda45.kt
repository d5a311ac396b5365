/*
 * Adapts single-value UI callbacks of the setting screen to the captured function, chosen by id.
 * Each branch casts its argument and converts it into the value the target expects: an option key,
 * a search-text action, a size, an integer or a device-type switch result. A wrong argument type
 * throws ClassCastException before function is called.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.ui.device.CoreDevicePurposeOption
import com.selvero.xyxpos.core.ui.topbar.PosTopBarAction
import com.selvero.xyxpos.setting.bean.SettingDeviceTypeSwitchResult
import com.selvero.xyxpos.setting.bean.SettingOptionUiState

/** One-argument callbacks of the setting screen that forward to [function], selected by [id]. */
class `SettingScreenKt$$ExternalSyntheticLambda45`(
    private val function: Function1<Any?, Any?>,
    private val id: Int
) : Function1<Any?, Unit> {
    override fun invoke(o: Any?) {
        when (id) {
            // Branches 0 and 3 both forward only the option's key, never the option itself.
            0 -> {
                val option = o as SettingOptionUiState
                val optionKey = option.optionKey
                function.invoke(optionKey)
            }
            1 -> {
                val keyword = o as String
                // The receiver gets a top bar action rather than the raw keyword string.
                val change = PosTopBarAction.SearchTextChange(keyword)
                function.invoke(change)
            }
            2 -> {
                val value = o as Long
                // Non-positive values fall back to 1073741824 (1 GiB).
                val size = if (value <= 0L) 1073741824L else value
                function.invoke(size)
            }
            3 -> {
                val option = o as SettingOptionUiState
                val optionKey = option.optionKey
                function.invoke(optionKey)
            }
            4 -> {
                // toInt truncates toward zero, so 3.7f becomes 3, -2.5f becomes -2 and NaN becomes
                // 0.
                val value = (o as Float).toInt()
                function.invoke(value)
            }
            else -> {
                val option = o as CoreDevicePurposeOption
                // The chosen purpose option is wrapped in a SettingDeviceTypeSwitchResult before
                // it is forwarded.
                val result = SettingDeviceTypeSwitchResult(option)
                function.invoke(result)
            }
        }
    }
}
