/*
 * Supplies the two lazy-list item bodies of the customer display setting page, both taken from the
 * captured CustomerDisplaySettingPageUiState. Id 0 shows the page title and any other id shows the
 * notice card. Each body runs only when shouldExecute passes and otherwise skips to the group end,
 * which keeps the earlier output.
 */
package com.selvero.xyxpos.setting

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.selvero.xyxpos.setting.bean.CustomerDisplaySettingPageUiState
import com.selvero.xyxpos.setting.component.SettingInfoNoticeCard

/** Lazy list item bodies of the customer display setting page, selected by [id]. */
class `SettingScreenKt$$ExternalSyntheticLambda40`(
    private val state: CustomerDisplaySettingPageUiState,
    private val id: Int
) {
    @Suppress("UNUSED_PARAMETER")
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        when (id) {
            0 -> SettingPageTitle(state.title)
            else -> {
                // The notice card gets state.notice and null as its second argument, so
                // whatever that parameter controls is left to SettingInfoNoticeCard.
                SettingInfoNoticeCard(state.notice)
            }
        }
    }
}
