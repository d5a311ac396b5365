/*
 * Draws the headings of the business settings page from one Function3, with the classId choosing
 * which one. classId 0 draws the page title and 1, 2 and 3 draw the basic, order and sync group
 * titles, while any other value draws the data reset group title. Each branch reads its text from
 * the captured state and passes only the second argument to renderWith.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.setting.bean.BusinessSettingPageUiState
import kotlin.jvm.functions.Function3

class SettingScreenExternalLambda15(
    private val state: BusinessSettingPageUiState,
    private val classId: Int
) : Function3<Any?, Any?, Any?, Any?> {
    override fun invoke(first: Any?, second: Any?, third: Any?): Any? {
        return when (classId) {
        0 -> {
            renderWith(second) {
                SettingPageTitle(title = state.title)
            }
            Unit
        }
        1 -> {
            renderWith(second) {
                SettingGroupTitle(
                    title = state.basicGroupTitle
                )
            }
            Unit
        }
        2 -> {
            renderWith(second) {
                SettingGroupTitle(
                    title = state.orderGroupTitle
                )
            }
            Unit
        }
        3 -> {
            renderWith(second) {
                SettingGroupTitle(
                    title = state.syncGroupTitle
                )
            }
            Unit
        }
        else -> {
            renderWith(second) {
                SettingGroupTitle(
                    title = state.dataResetGroupTitle
                )
            }
            Unit
        }
    }
    }
}
