package com.selvero.xyxpos.setting.component

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.setting.bean.SettingShopDeviceUiState

/**
 * 以固定内边距渲染门店设备行。
 */
@Composable
fun SettingShopDeviceRowPadded(
    device: SettingShopDeviceUiState,
    canSetMaster: Boolean,
    onSetMasterClick: (SettingShopDeviceUiState) -> Unit,
    onDeleteClick: (SettingShopDeviceUiState) -> Unit,
) {
    // The 24 horizontal and 12 vertical sdp margin sits on this Box, outside
    // SettingShopDeviceDataRow. The row receives its device and callbacks unchanged, in the order
    // the row takes them.
    Box(
        modifier = Modifier.padding(horizontal = 24.sdp(), vertical = 12.sdp()),
        contentAlignment = Alignment.TopStart,
    ) {
        SettingShopDeviceDataRow(
            device = device,
            canSetMaster = canSetMaster,
            onSetMasterClick = onSetMasterClick,
            onDeleteClick = onDeleteClick,
        )
    }
}
