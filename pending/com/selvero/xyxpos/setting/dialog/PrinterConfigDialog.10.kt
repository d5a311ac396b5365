package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.print.model.PrinterOutputType
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.setting.toSettingLabel
import com.selvero.xyxpos.setting.bean.printer.KitchenConfigDetail
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogUiState
import com.selvero.xyxpos.setting.bean.printer.PrinterSceneEditorUiState
import compose.icons.FontAwesomeIcons
import compose.icons.fontawesomeicons.Solid
import compose.icons.fontawesomeicons.solid.Check

@Composable
fun PrinterKitchenConfigDialog(
    scene: PrinterSceneEditorUiState,
    onDismiss: () -> Unit,
    onConfirm: (PrinterSceneEditorUiState) -> Unit
) {
    // Keyed on scene, so a new scene from the caller throws away unconfirmed edits. Sub-dialogs
    // change only this draft, and the caller sees it only through onConfirm.
    var draft by remember(scene) { mutableStateOf(scene) }
    // Null shows the summary dialog. Every sub-dialog sets this back to null on both dismiss and
    // confirm, so cancelling one drops only that sub-dialog's changes and keeps earlier edits in
    // the draft.
    var step by remember { mutableStateOf<KitchenConfigDetail?>(null) }
    var stalls by remember { mutableStateOf<List<StallLiteItem>>(emptyList()) }
    val isPreview = LocalInspectionMode.current
    LaunchedEffect(Unit) { if (isPreview) stalls = emptyList() }
    when (step) {
        null -> {
            // Dismissing here drops the whole draft. Only confirm hands the edited draft to the
            // caller.
            PrinterDetailDialog(
                title = stringResource(R.string.setting_ui_kitchen_output_config),
                onDismiss = onDismiss,
                onConfirm = { onConfirm(draft) },
                itemSpacing = 20
            ) {
                item {
                    PrinterClickableRow(
                        label = stringResource(R.string.setting_ui_print_stall_range),
                        value = stalls.filter { it.id in draft.selectedStallIds }.joinToString { it.name },
                        onClick = { step = KitchenConfigDetail.StallScope }
                    )
                }
                item {
                    PrinterClickableRow(
                        label = stringResource(R.string.setting_ui_document_rule),
                        value = draft.documentRules.size.toString(),
                        onClick = { step = KitchenConfigDetail.DocumentRule }
                    )
                }
                item {
                    PrinterClickableRow(
                        label = stringResource(R.string.setting_ui_print_policy),
                        value = draft.dispatchPolicy.name,
                        onClick = { step = KitchenConfigDetail.PrintPolicy }
                    )
                }
            }
        }

        KitchenConfigDetail.StallScope -> {
            PrinterStallSelectionDialog(
                stalls = stalls,
                selectedMode = draft.printItemsMode,
                selectedStallIds = draft.selectedStallIds,
                onDismiss = { step = null },
                onConfirm = { mode, ids ->
                    draft = draft.copy(printItemsMode = mode, selectedStallIds = ids)
                    step = null
                }
            )
        }

        KitchenConfigDetail.DocumentRule -> {
            PrinterDocumentRuleDialog(
                rules = draft.documentRules,
                onDismiss = { step = null },
                onConfirm = {
                    draft = draft.copy(documentRules = it)
                    step = null
                }
            ) { step = null }

        }

        KitchenConfigDetail.PrintPolicy -> {
            PrinterPrintPolicyDialog(
                selectedPolicy = draft.dispatchPolicy,
                onDismiss = { step = null },
                onConfirm = {
                    draft = draft.copy(dispatchPolicy = it)
                    step = null
                }
            ) { step = null }
        }
    }
}

@Composable
fun PrinterLabelBasicInfoContent(
    state: PrinterConfigDialogUiState,
    onUiStateChange: (PrinterConfigDialogUiState) -> Unit,
) {
    PrinterLabelTypeRow(
        stringResource(
            when (state.outputType) {
                PrinterOutputType.Receipt -> R.string.setting_ui_receipt_printer
                PrinterOutputType.Label -> R.string.setting_ui_label_printer
                PrinterOutputType.Unknown -> R.string.setting_ui_unknown_printer
            }
        )
    )
    // Each edit copies the state passed in, so the caller must pass the new state back before the
    // next edit, or that edit starts from the old values.
    PrinterEditableRow(
        label = stringResource(R.string.setting_ui_printer_name),
        value = state.printerName,
        placeholder = stringResource(R.string.setting_ui_enter_printer_name),
        onValueChange = { onUiStateChange(state.copy(printerName = it)) }
    )
    PrinterClickableRow(
        label = stringResource(R.string.setting_ui_connection_method),
        value = state.connectionMethod.toSettingLabel(),
        onClick = {
            val next = when (state.connectionMethod) {
                PrinterConnectionMethod.Wifi -> PrinterConnectionMethod.Ethernet
                PrinterConnectionMethod.Ethernet -> PrinterConnectionMethod.Bluetooth
                PrinterConnectionMethod.Bluetooth -> PrinterConnectionMethod.Wifi
                PrinterConnectionMethod.Usb -> PrinterConnectionMethod.Wifi
            }
            onUiStateChange(state.copy(connectionMethod = next))
        }
    )
    PrinterConnectionFormContent(state, onUiStateChange)
    PrinterLabelPaperSpecRow(
        state.paperSpec,
        { onUiStateChange(state.copy(paperSpec = it)) }
    )
}

@Composable
fun PrinterLabelPaperSpecItem(
    text: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier.clickable(onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(sdp(10)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The circle is always 24 so the row does not shift when selected. The selected look is a
        // filled circle with no border, and the unselected look is a transparent circle with a 1.5
        // grey outline.
        Box(
            modifier = Modifier
                .size(sdp(24))
                .background(
                    color = if (selected) Color(0xFFFF6A00) else Color.Transparent,
                    shape = CircleShape
                )
                .border(
                    width = if (selected) 0.dp else sdp(1.5f),
                    color = if (selected) Color.Transparent else Color(0xFFE4E4E4),
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            if (selected) {
                Icon(
                    FontAwesomeIcons.Solid.Check,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(sdp(16))
                )
            } else {
                Spacer(modifier = Modifier.size(sdp(1)))
            }
        }
        Text(
            text = text,
            color = Color(0xFF111827),
            fontSize = ssp(22)
        )
    }
}
