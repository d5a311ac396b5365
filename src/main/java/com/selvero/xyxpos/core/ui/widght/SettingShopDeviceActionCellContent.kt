/*
 * Wraps one call to SettingShopDeviceActionCell as a composable function object. It captures the
 * device UI state, modifier, enabled flag and the click and toggle callbacks, each of which
 * receives that state.
 */
package com.selvero.xyxpos.core.ui.widght

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.setting.bean.SettingShopDeviceUiState
import com.selvero.xyxpos.setting.component.SettingShopDeviceActionCell

class SettingShopDeviceActionCellContent(
    private val state: SettingShopDeviceUiState,
    private val modifier: Modifier,
    private val enabled: Boolean,
    private val onClick: (SettingShopDeviceUiState) -> Unit,
    private val onToggle: (SettingShopDeviceUiState) -> Unit,
) : @Composable (Composer, Int) -> Unit {
    @Composable
    override fun invoke(composer: Composer, changed: Int) {
        // The composer and changed arguments are ignored, and the captured values are forwarded in
        // constructor order.
        SettingShopDeviceActionCell(state, modifier, enabled, onClick, onToggle)
    }
}
