/*
 * Checks the preview UI state built by SettingPreviewDataKt under Robolectric with a plain
 * Application. The navigation lists each SettingSection once, in enum order. Each option group and
 * the customer display modes select exactly one option. Every switch row carries a TOGGLE_ action,
 * and the about page ends with the update check.
 */
package com.selvero.xyxpos.setting

import android.app.Application
import com.selvero.xyxpos.setting.bean.SettingRowAction
import com.selvero.xyxpos.setting.bean.SettingSection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingPreviewDataTest {
    @Test
    fun defaultStateListsEverySectionOnceInOrder() {
        val state = SettingPreviewDataKt.previewSettingScreenUiState
        // Comparing with the full entries list catches a missing, duplicated or reordered section.
        assertEquals(SettingSection.entries.toList(), state.navigationItems.map { it.section })
    }

    @Test
    fun defaultOptionGroupsSelectExactlyOneOption() {
        val state = SettingPreviewDataKt.previewSettingScreenUiState
        val groups = listOf(
            state.generalPage.fontSizeGroup,
            state.generalPage.cardBackgroundGroup,
            state.businessPage.sourceGroup,
            state.businessPage.tableRangeGroup,
        )
        // The group title is the assertion message, so a failure names the group.
        groups.forEach { group -> assertEquals(group.title, 1, group.options.count { it.selected }) }
        assertEquals(1, state.customerDisplayPage.displayModes.count { it.selected })
    }

    @Test
    fun defaultSwitchRowsCarryToggleActions() {
        val state = SettingPreviewDataKt.previewSettingScreenUiState
        val rows = state.generalPage.actionRows + state.businessPage.voicePromptRow +
            listOf(state.kdsPage.voicePromptRow, state.kdsPage.mergeSameDishRow, state.kdsPage.localSoldOutRow)
        // Only rows with a non-null switchChecked are switches and are checked; a switch row with
        // a null rowAction fails, since null == true is false.
        rows.filter { it.switchChecked != null }.forEach { row ->
            assertTrue(row.title, row.rowAction?.name?.startsWith("TOGGLE_") == true)
        }
        assertEquals(SettingRowAction.CHECK_APP_UPDATE, state.aboutPage.rows.last().rowAction)
    }
}
