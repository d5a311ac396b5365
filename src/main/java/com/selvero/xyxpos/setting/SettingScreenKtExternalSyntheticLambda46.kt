/*
 * Builds a no-argument click callback that hands the captured SettingRowAction to function. Every
 * id takes the same path, and a null action is passed through as null.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.setting.bean.SettingRowAction

/** Row click callbacks of the setting screen that pass [action] to [function]. */
class `SettingScreenKt$$ExternalSyntheticLambda46`(
    private val function: Function1<Any?, Any?>,
    private val action: SettingRowAction?,
    private val id: Int
) : Function0<Unit> {
    override fun invoke() {
        when (id) {
            0 -> {
                function.invoke(action)
            }
            1 -> {
                function.invoke(action)
            }
            2 -> {
                function.invoke(action)
            }
            else -> {
                function.invoke(action)
            }
        }
    }
}
