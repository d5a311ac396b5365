/*
 * Wraps a one-argument callback as a no-argument action and drops whatever the callback returns.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.ui.topbar.PosTopBarAction
import com.selvero.xyxpos.setting.bean.SettingRowAction

class SettingScreenLambda47(
    val callback: Function1<Any?, Any?>,
    val variant: Int,
) : Function0<Unit> {
    // The variant picks the fixed argument that is handed to the callback.
    override fun invoke() {
        when (variant) {
            0 -> callback(SettingRowAction.RESET_TABLE_DATA)
            // Variants 1 and 3 both pass "0"; any number outside 0 to 6 reaches OPEN_BACKGROUND.
            1 -> callback("0")
            2 -> callback(PosTopBarAction.SearchClick)
            3 -> callback("0")
            4 -> callback(false)
            5 -> callback(true)
            6 -> callback(null)
            else -> callback(SettingRowAction.OPEN_BACKGROUND)
        }
    }
}
