package com.selvero.xyxpos.setting

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.selvero.xyxpos.setting.bean.PlaceholderSettingPageUiState
import com.selvero.xyxpos.setting.component.SettingPlaceholderCard

/**
 * Lazy list items of a placeholder page; [kind] 0 shows the title, anything else the card.
 */
class SettingScreenKtLambda10(
    val pageState: PlaceholderSettingPageUiState,
    val kind: Int,
) {
    @Suppress("UNUSED_PARAMETER")
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Both items read the same pageState, so the title shows as the heading and again on the
        // card.
        when (kind) {
            0 -> SettingPageTitle(pageState.title)
            else -> SettingPlaceholderCard(pageState.title, pageState.description)
        }
    }
}
