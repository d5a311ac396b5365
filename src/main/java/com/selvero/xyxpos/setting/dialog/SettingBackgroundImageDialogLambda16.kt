/*
 * Writes the same four injected states in one of two ways, chosen by the classId fixed at
 * construction; the argument is cast without a check, so a value of the wrong type throws
 * ClassCastException.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.runtime.MutableState

import com.selvero.xyxpos.core.ui.authorization.CoreStaffAuthorizationUserUiState

// 两个回调共用同一组状态：classId 为 0 时处理选中的图片路径，其余情况处理选中的授权员工
internal class SettingBackgroundImageDialogLambda16(
    private val classId: Int,
    private val firstState: MutableState<Any?>,
    private val secondState: MutableState<Any?>,
    private val thirdState: MutableState<Any?>,
    private val fourthState: MutableState<Any?>
) : (Any?) -> Unit {
    override fun invoke(argument: Any?) {
        when (classId) {
            0 -> {
                val path = argument as String
                firstState.value = path
                secondState.value = path
                // For example, the path "/a.png" leaves the first and second states at "/a.png",
                // the third at null and the fourth at false.
                thirdState.value = null
                fourthState.value = false
            }
            else -> {
                val option = argument as CoreStaffAuthorizationUserUiState
                firstState.value = true
                secondState.value = option.id
                thirdState.value = ""
                fourthState.value = null
            }
        }
    }
}
