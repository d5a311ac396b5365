/*
 * Holds every SettingScreen argument, plus its two changed-flag words and its default-flag word.
 * When Compose invokes it with a Composer, it calls SettingScreen again with those same values.
 * This lets the screen's restart scope recompose it without going through its caller.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.selvero.xyxpos.setting

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

import com.selvero.xyxpos.setting.bean.SettingScreenUiState
import com.selvero.xyxpos.setting.bean.SettingSection

// Restarts SettingScreen with the captured arguments when its scope recomposes
class SettingScreenKtExternalSyntheticLambda2(
    val section: SettingSection,
    val state: SettingScreenUiState,
    val onNavigationSelected: (SettingNavigationId) -> Unit,
    val items: List<*>,
    val enabled: Boolean,
    val visible: Boolean,
    val onShopDeviceAction: (SettingShopDeviceAction) -> Unit,
    val onShopStallAction: (ShopStallAction) -> Unit,
    val onValueChange: (String) -> Unit,
    val onValueConfirm: (String) -> Unit,
    val onValueSelect: (String) -> Unit,
    val onItemChanged: Function2<*, *, *>,
    val onBack: () -> Unit,
    val onThemeModeChange: (DisplayThemeMode) -> Unit,
    val onDisplaySizeChange: (SettingDisplaySizeGroup) -> Unit,
    val onKdsDisplaySettingsAction: (KdsDisplaySettingsActionUi) -> Unit,
    val onKdsDisplaySettingsPreview: (KdsDisplaySettingsActionUi) -> Unit,
    val changedFlags: Int,
    val changedFlags1: Int,
    val defaultFlags: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, force: Int) {
        // Setting the lowest bit marks the restarted call as forced, so SettingScreen does not
        // skip merely because its captured arguments are unchanged.
        val updatedFlags = updateChangedFlags(changedFlags or 1)
        // The second word carries the flags for the later parameters and is only updated, not
        // forced; defaultFlags is passed on exactly as captured.
        val updatedFlags1 = updateChangedFlags(changedFlags1)
        // Arguments go in the captured order, followed by the Composer and the three flag words,
        // matching SettingScreen's parameter list.
        SettingScreen(
            section,
            state,
            onNavigationSelected,
            items,
            enabled,
            visible,
            onShopDeviceAction,
            onShopStallAction,
            onValueChange,
            onValueConfirm,
            onValueSelect,
            onItemChanged,
            onBack,
            onThemeModeChange,
            onDisplaySizeChange,
            onKdsDisplaySettingsAction,
            onKdsDisplaySettingsPreview,
            composer,
            updatedFlags,
            updatedFlags1,
            defaultFlags
        )
    }
}
