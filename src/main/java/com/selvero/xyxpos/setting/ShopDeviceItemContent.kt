/*
 * Renders one entry of a mixed-type lazy settings list, choosing by the runtime type of the item
 * at the given index. Device states become row cards, stall entities become tappable checkbox
 * rows, and items of any other type render nothing. Stall selection lives in two caller-owned
 * MutableState holders, a select-all flag and an explicit id set.
 */
package com.selvero.xyxpos.setting

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.core.data.shop.ShopStallEntity
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCheckboxIndicator
import com.selvero.xyxpos.setting.bean.SettingShopDevicePageUiState
import com.selvero.xyxpos.setting.bean.SettingShopDeviceUiState
import com.selvero.xyxpos.setting.component.SettingShopDeviceRowCard

/**
 * The id set only decides the checkbox while the select-all flag is false.
 */
internal class ShopDeviceItemContent(
    private val items: List<Any>,
    private val uiState: SettingShopDevicePageUiState,
    private val onShopDeviceModeChange: (SettingShopDeviceUiState) -> Unit,
    private val onDeleteShopDevice: (SettingShopDeviceUiState) -> Unit,
    private val availableStalls: List<ShopStallEntity>,
    private val selectedStallIds: MutableState<Set<Long>>,
    private val selectAllStalls: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside the bounds of items throws from List.get.
        when (val item = items[index]) {
                is SettingShopDeviceUiState -> SettingShopDeviceRowCard(
                    item,
                    canSetMaster = !uiState.loading,
                    onSetMasterClick = onShopDeviceModeChange,
                    onDeleteClick = onDeleteShopDevice
                )

                is ShopStallEntity -> Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Toggles this stall; leaving select-all keeps the other stalls selected
                            val selected = if (selectAllStalls.value) {
                                // With stalls 1, 2 and 3 and select-all on, tapping stall 2 yields
                                // the set {1, 3} and turns the flag off.
                                availableStalls.map { it.id }.toSet()
                            } else {
                                selectedStallIds.value
                            }
                            // A new set is assigned rather than mutated, so Compose sees a changed
                            // value and recomposes.
                            selectedStallIds.value = if (item.id in selected) selected - item.id else selected + item.id
                            selectAllStalls.value = false
                        }
                        .padding(vertical = 16.sdp()),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The onClick is null, so taps are handled by the row's clickable modifier.
                    CoreDialogCheckboxIndicator(
                        selectAllStalls.value || item.id in selectedStallIds.value,
                        null
                    )
                    // A null stall name shows as empty text.
                    Text(text = item.name.orEmpty(), fontSize = 26.ssp())
                }
            }
    }
}
