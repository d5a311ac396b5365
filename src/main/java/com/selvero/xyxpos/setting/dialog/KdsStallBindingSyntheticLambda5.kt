package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.selvero.xyxpos.core.data.shop.ShopStallEntity
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.setting.bean.printer.PrinterDeviceOption

/**
 * Lazy list content; [classId] 0 lists the stations, otherwise the printer devices
 * with a placeholder item when there are none.
 */
class KdsStallBindingSyntheticLambda5(
    @JvmField val items: List<*>,
    @JvmField val selectedIds: MutableState<*>,
    @JvmField val classId: Int
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        when (classId) {
            0 -> {
                // Station rows are keyed by the station id, so rows keep their state when
                // stations move. The item index picks the station and its selection state.
                scope.items(items.size, key = { index -> (items[index] as ShopStallEntity).id }) { index ->
                    PrinterPrintPolicyItemContent(items, selectedIds, 1)(index)
                }
            }
            else -> {
                // With no devices, a single placeholder item under the fixed key
                // printer_device_empty is added, so the list is never blank.
                if (items.isEmpty()) {
                    scope.item(key = "printer_device_empty") {
                        Text(
                            text = stringResource(R.string.setting_ui_choose_printer),
                            color = Color(0xFF6B7280),
                            fontSize = ssp(22),
                        )
                    }
                } else {
                    // Kind 2 of the item content renders device rows against the same
                    // selectedIds state.
                    scope.items(items.size, key = { index -> (items[index] as PrinterDeviceOption).optionKey }) { index ->
                        PrinterPrintPolicyItemContent(items, selectedIds, 2)(index)
                    }
                }
            }
        }
    }
}
