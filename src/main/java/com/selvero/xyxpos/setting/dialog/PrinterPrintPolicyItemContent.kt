/*
 * Draws one row of a printer pick list, where kind decides both the type each element of items is
 * cast to and what currentSelection holds. Kind 0 is a single choice among dispatch policies
 * compared by equality. Kind 2 is a single choice among device options compared by optionKey, with
 * a nullable selection. Kind 1 and any other kind are multi-choice rows whose state holds a Set
 * tested by membership. Each branch builds its handler with remember keyed on the selection state
 * and the item.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.data.order.MasterBusinessNetworkRequestExecuteLambda
import com.selvero.xyxpos.core.data.shop.ShopStallEntity
import com.selvero.xyxpos.core.print.model.KdsPrintAction
import com.selvero.xyxpos.core.print.model.PrintDispatchPolicy
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogRadioIndicator
import com.selvero.xyxpos.setting.SettingScreenKtSettingRowsLambda
import com.selvero.xyxpos.setting.toSettingLabel
import com.selvero.xyxpos.setting.bean.printer.PrinterDeviceOption

/**
 * List item of the printer pick dialogs. [kind] tells what [items] holds:
 * 0 dispatch policies, 1 KDS stalls, 2 printer devices, otherwise KDS print actions.
 */
class PrinterPrintPolicyItemContent(
    val items: List<*>,
    val currentSelection: MutableState<*>,
    val kind: Int,
) {
    @Composable
    operator fun invoke(index: Int) {
        // Any kind other than 0, 1 or 2 falls to the else branch, so an unknown kind is treated as
        // a list of KDS print actions and cast that way.
        when (kind) {
            0 -> {
                val policy = items[index] as PrintDispatchPolicy
                // The cast needs currentSelection to hold a non-null PrintDispatchPolicy when kind
                // is 0; any other value, null included, throws ClassCastException.
                val selected = (currentSelection.value as PrintDispatchPolicy) == policy
                // The keys are the state object and the policy, so when a row slot is reused for a
                // different policy it gets a fresh handler instead of one bound to the previous
                // item.
                val onClick = remember(currentSelection, policy) {
                    SettingScreenKtSettingRowsLambda(policy, 13, currentSelection)
                }
                // The whole row is the selectable target with radio semantics, so a tap anywhere
                // on it runs onClick. The selected row gets a tinted background and darker text.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = sdp(72))
                        .background(
                            if (selected) Color(0xFFFFF1E8) else Color.White,
                            RoundedCornerShape(sdp(8)),
                        )
                        .selectable(selected = selected, enabled = true, role = Role.RadioButton, onClick = onClick)
                        .padding(horizontal = sdp(24), vertical = sdp(12)),
                    horizontalArrangement = Arrangement.spacedBy(sdp(16)),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CoreDialogRadioIndicator(selected, null)
                    Text(
                        text = policy.toSettingLabel(),
                        modifier = Modifier.weight(1f),
                        color = if (selected) Color(0xFF9A4A19) else Color(0xFF48515E),
                        fontSize = ssp(22),
                        fontWeight = FontWeight.Medium,
                        lineHeight = ssp(33),
                    )
                }
            }
            1 -> {
                val entity = items[index] as ShopStallEntity
                // For stalls the set is tested for the stall's id, not the entity, so the Set must
                // hold ids for a stall to show as checked.
                val checked = (currentSelection.value as Set<*>).contains(entity.id)
                val onClick = remember(currentSelection, entity) {
                    SettingScreenKtSettingRowsLambda(entity, 10, currentSelection)
                }
                KdsStallOptionRow(entity, checked, onClick)
            }
            2 -> {
                val option = items[index] as PrinterDeviceOption
                // A null selection gives null on the left, so while option keys are non-null, no
                // row shows as selected.
                val selected = (currentSelection.value as PrinterDeviceOption?)?.optionKey == option.optionKey
                val onClick = remember(currentSelection, option) {
                    SettingScreenKtSettingRowsLambda(currentSelection, 12, option)
                }
                PrinterSingleChoiceRow(option.name, selected, onClick)
            }
            else -> {
                val action = items[index] as KdsPrintAction
                // Here the set is tested for the KdsPrintAction itself, so membership depends on
                // the action's own equality.
                val checked = (currentSelection.value as Set<*>).contains(action)
                val onCheckedChange = remember(currentSelection, action) {
                    MasterBusinessNetworkRequestExecuteLambda(action, 3, currentSelection)
                }
                // The row is toggleable with checkbox semantics, so a tap anywhere on it flips the
                // checked value through onCheckedChange.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = sdpAtLeast(44f, 72))
                        .background(
                            if (checked) Color(0xFFFFF1E8) else Color.White,
                            RoundedCornerShape(sdp(8)),
                        )
                        .toggleable(value = checked, enabled = true, role = Role.Checkbox, onValueChange = onCheckedChange)
                        .padding(horizontal = sdp(24), vertical = sdp(12)),
                    horizontalArrangement = Arrangement.spacedBy(sdp(16)),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // With onCheckedChange set to null, the Checkbox only displays the state, and
                    // the row handles the tap.
                    Checkbox(checked = checked, onCheckedChange = null, enabled = true)
                    // The label comes from the action's labelRes string resource, while kind 0
                    // formats its policy with toSettingLabel.
                    Text(
                        text = stringResource(action.labelRes),
                        modifier = Modifier.weight(1f),
                        color = Color(0xFF48515E),
                        fontSize = ssp(22),
                        lineHeight = ssp(33),
                    )
                }
            }
        }
    }
}
