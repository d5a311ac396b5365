/*
 * Draws the settings navigation panel. The class holds the item list, the chosen section and a
 * click callback. Invoke lays the items out in a padded column that scrolls vertically, giving
 * each item a key and its own click lambda.
 */
package com.selvero.xyxpos.setting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.setting.bean.SettingNavigationItemUiState
import com.selvero.xyxpos.setting.bean.SettingSection
import com.selvero.xyxpos.setting.component.SettingNavigationItem

private class SettingNavigationPanelLambda1(
    private val list: List<SettingNavigationItemUiState>,
    private val section: SettingSection,
    private val function: (SettingNavigationItemUiState) -> Unit
) {
    // Scrollable column with one navigation entry per item; the entry whose section matches [section] is selected.
    @Composable
    operator fun invoke() {
        // Scroll comes before padding in the chain, so the padding sits inside the scrolled
        // content and moves with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 28.sdp(), vertical = 32.sdp()),
            verticalArrangement = Arrangement.spacedBy(12.sdp()),
            horizontalAlignment = Alignment.Start,
        ) {
            for (state in list) {
                // Keying by section ties each entry's remembered state to its section rather than
                // to its position in the list.
                key(state.section) {
                    SettingNavigationItem(
                        state,
                        state.section == section,
                        remember(function, state) { { function(state) } },
                    )
                }
            }
        }
    }
}
