package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.selvero.xyxpos.core.print.model.KdsPrintAction
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogSwitch
import com.selvero.xyxpos.ordersystem.advertisement.R

/**
 * The dialog edits a local draft keyed on selectedActions, so toggles are not reported until
 * confirm, and a new set passed in by the caller resets the draft.
 */
@Composable
fun PrinterKdsPrintActionsDialog(
    selectedActions: Set<KdsPrintAction>,
    onDismiss: () -> Unit,
    onConfirm: (Set<KdsPrintAction>) -> Unit,
) {
    // 创建本地可修改的状态副本
    val draftActions = remember(selectedActions) { mutableStateOf(selectedActions) }

    // Only the confirm callback hands the draft to onConfirm; both other callbacks go to
    // onDismiss, so leaving the dialog any other way drops the edits.
    PrinterDetailDialog(
        stringResource(R.string.setting_ui_print_policy),
        onDismiss,
        { onConfirm(draftActions.value) },
        onDismiss,
    ) {
        item {
            KdsPrintActionsSelector(
                selectedActions = draftActions.value,
                onActionsChange = { draftActions.value = it },
            )
        }
    }
}

@Composable
private fun KdsPrintActionsSelector(
    selectedActions: Set<KdsPrintAction>,
    onActionsChange: (Set<KdsPrintAction>) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.sdp()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One checkbox per enum entry, in declaration order; unchecking every entry is allowed and
        // confirms an empty set.
        KdsPrintAction.entries.forEach { action ->
            CoreDialogCheckBoxRow(
                checked = selectedActions.contains(action),
                title = stringResource(action.labelRes),
                onCheckedChange = { isChecked ->
                    val newActions = if (isChecked) {
                        // plus and minus build a new set instead of mutating the old one, so the
                        // state holder sees a new value; adding an action already present or
                        // removing an absent one leaves the set unchanged.
                        selectedActions.plus(action)
                    } else {
                        selectedActions.minus(action)
                    }
                    onActionsChange(newActions)
                },
            )
        }
    }
}

/**
 * Stateless content: the caller owns copies, the auto-print flag and the actions, and must store
 * each change itself; printActions opens the selection dialog only through onPrintActionsClick.
 */
@Composable
fun PrinterKdsSettingsContent(
    copies: Int,
    onCopiesChange: (Int) -> Unit,
    autoPrintOrder: Boolean,
    onAutoPrintOrderChange: (Boolean) -> Unit,
    printActions: Set<KdsPrintAction>,
    onPrintActionsClick: () -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(16.sdp()),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.sdp()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.setting_ui_copies),
                modifier = Modifier.weight(1f),
                fontSize = 24.ssp(),
                lineHeight = 32.ssp(),
            )
            // Copies are limited to the range 1..9
            TextButton(
                onClick = { onCopiesChange(copies - 1) },
                modifier = Modifier.sizeIn(minWidth = 44f.sdpAtLeast(60), minHeight = 44f.sdpAtLeast(60)),
                enabled = copies > 1,
                contentPadding = PaddingValues(horizontal = 12f.sdp(), vertical = 8f.sdp()),
            ) {
                Text("-")
            }
            Text(
                text = copies.toString(),
                fontSize = 24.ssp(),
                lineHeight = 32.ssp(),
            )
            TextButton(
                onClick = { onCopiesChange(copies + 1) },
                modifier = Modifier.sizeIn(minWidth = 44f.sdpAtLeast(60), minHeight = 44f.sdpAtLeast(60)),
                enabled = copies < 9,
                contentPadding = PaddingValues(horizontal = 12f.sdp(), vertical = 8f.sdp()),
            ) {
                Text("+")
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.setting_kds_auto_print_order),
                modifier = Modifier.weight(1f),
                fontSize = 24.ssp(),
                lineHeight = 32.ssp(),
            )
            CoreDialogSwitch(autoPrintOrder, onAutoPrintOrderChange)
        }
        // Background and clickable come before padding, so the white rounded area and the touch
        // target both include the padding; heightIn keeps the row at least the adapted 44 size.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44f.sdpAtLeast(72))
                .background(Color.White, RoundedCornerShape(8.sdp()))
                .clickable(onClick = onPrintActionsClick)
                .padding(horizontal = 24.sdp(), vertical = 16.sdp()),
            horizontalArrangement = Arrangement.spacedBy(24.sdp()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.setting_ui_print_policy),
                modifier = Modifier.weight(1f),
                fontSize = 24.ssp(),
                fontWeight = FontWeight.SemiBold,
                lineHeight = 32.ssp(),
            )
            // The summary follows enum declaration order, not the set's iteration order, and an
            // empty set shows the "none" label instead of a blank string.
            Text(
                text = KdsPrintAction.entries
                    .filter { it in printActions }
                    .map { stringResource(it.labelRes) }
                    .joinToString(separator = stringResource(R.string.core_kds_print_action_separator))
                    .ifEmpty { stringResource(R.string.core_ui_none) },
                modifier = Modifier.weight(2f),
                color = Color(0xFF626262),
                fontSize = 24.ssp(),
                textAlign = TextAlign.End,
                lineHeight = 32.ssp(),
            )
            Text(
                text = "\u203a",
                fontSize = 24.ssp(),
                lineHeight = 32.ssp(),
            )
        }
    }
}
