@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

/*
 * Supplies the two lazy-list item bodies of the customer display setting page, both taken from the
 * captured CustomerDisplaySettingPageUiState. Id 0 shows the page title and any other id shows the
 * notice card. Each body runs only when shouldExecute passes and otherwise skips to the group end,
 * which keeps the earlier output.
 */
package com.selvero.xyxpos.setting

import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.runtime.ComposerImpl

import com.selvero.xyxpos.setting.bean.CustomerDisplaySettingPageUiState
import com.selvero.xyxpos.setting.component.DmsSettingEntryKt

/** Lazy list item bodies of the customer display setting page, selected by [id]. */
class `SettingScreenKt$$ExternalSyntheticLambda40`(
    private val state: CustomerDisplaySettingPageUiState,
    private val id: Int
) : Function3<LazyItemScopeImpl, ComposerImpl, Int, Unit> {
    override fun invoke(itemScope: LazyItemScopeImpl, composer: ComposerImpl, changed: Int) {
        when (id) {
            0 -> {
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    SettingScreenKt.SettingPageTitle(state.title, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // The notice card gets state.notice and null as its second argument, so
                    // whatever that parameter controls is left to SettingInfoNoticeCard.
                    DmsSettingEntryKt.SettingInfoNoticeCard(state.notice, null, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
