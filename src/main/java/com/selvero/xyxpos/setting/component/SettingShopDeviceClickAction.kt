package com.selvero.xyxpos.setting.component

import com.selvero.xyxpos.setting.bean.SettingShopDeviceUiState

/**
 * Invokes the given callback with the captured shop device state.
 */
internal class SettingShopDeviceClickAction(
    private val onClick: (SettingShopDeviceUiState) -> Unit,
    private val state: SettingShopDeviceUiState,
) : () -> Unit {
    /**
     * Always passes the state captured at construction, even if a newer state exists.
     */
    override fun invoke() {
        onClick(state)
    }
}
