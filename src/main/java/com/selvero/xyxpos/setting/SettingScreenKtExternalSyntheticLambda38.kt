/*
 * Supplies the composable bodies of two lazy-list items on the KDS setting page, chosen by id. Id
 * 0 lays out the timeout group's title and description in a column, and any other id draws the
 * station group title. Both read their text from the captured KdsSettingPageUiState, so the item
 * shows whatever that state held when the lambda was built. Each body runs only when the
 * composer's shouldExecute check passes; otherwise skipToGroupEnd keeps what was composed before.
 */
package com.selvero.xyxpos.setting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.setting.bean.KdsSettingPageUiState

/** Lazy list item bodies of the KDS setting page, selected by [id]. */
class `SettingScreenKt$$ExternalSyntheticLambda38`(
    private val state: KdsSettingPageUiState,
    private val id: Int
) {
    @Suppress("UNUSED_PARAMETER")
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        when (id) {
            0 -> {
                // Children are spaced by sdp(6), which scales 6 through ComposeAutoSizeKt, and
                // aligned to the start edge.
                Column(
                    verticalArrangement = Arrangement.spacedBy(sdp(6)),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The title uses ssp(28) with medium weight. The description below it uses
                    // ssp(20) and a different colour, and both read from state at composition
                    // time.
                    Text(
                        text = state.timeoutGroupTitle,
                        color = Color(4285231744L),
                        fontSize = ssp(28),
                        fontWeight = FontWeight.Medium,
                    )
                    Text(
                        text = state.timeoutGroupDescription,
                        color = Color(4288455599L),
                        fontSize = ssp(20),
                    )
                }
            }
            else -> {
                // Draws the station group title and passes null and false for the remaining
                // arguments.
                SettingGroupTitle(state.stationGroupTitle, null, null, null, false)
            }
        }
    }
}
