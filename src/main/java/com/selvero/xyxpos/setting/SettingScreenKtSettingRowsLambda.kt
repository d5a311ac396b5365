package com.selvero.xyxpos.setting

import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.data.shop.ShopStallEntity

/**
 * Click handlers of the printer pick dialogs' rows (PrinterPrintPolicyItemContent), chosen by [id]:
 * 10 toggles a KDS stall's id in the selected-id set held by [second]; 12 puts the printer device
 * option [second] into the selection state [first]; 13 puts the dispatch policy [first] into the
 * selection state [second].
 */
class SettingScreenKtSettingRowsLambda(
    private val first: Any?,
    private val id: Int,
    private val second: Any?,
) : () -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (id) {
            10 -> {
                val stallId = (first as ShopStallEntity).id
                val selection = second as MutableState<Any?>
                val selected = selection.value as Set<*>
                selection.value = if (stallId in selected) selected - stallId else selected + stallId
            }
            12 -> (first as MutableState<Any?>).value = second
            else -> (second as MutableState<Any?>).value = first
        }
    }
}
