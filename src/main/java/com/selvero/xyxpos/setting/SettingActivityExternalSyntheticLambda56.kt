/*
 * Runs a captured row action on SettingActivity by passing it to handleRowAction when invoked.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.setting.bean.SettingRowAction

class SettingActivityExternalSyntheticLambda56(
    val activity: SettingActivity,
    val action: SettingRowAction,
    val classId: Int,
) : Function0<Unit> {

    override fun invoke() {
        val i = this.classId
        val settingRowAction = this.action
        val settingActivity = this.activity
        // Every classId value leads to the same handleRowAction call.
        when (i) {
            0 -> settingActivity.handleRowAction(settingRowAction)
            else -> settingActivity.handleRowAction(settingRowAction)
        }
    }
}
