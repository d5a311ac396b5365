/*
 * Shows the choosers that open over the printer configuration dialog and the rows and selectors
 * they are built from. PrinterConfigDialogOverlayContent reads state.overlay and renders one
 * dialog for it. Each dialog keeps its own draft in remembered state, so taps change only that
 * draft until confirm hands it to the caller's callback. The drafts are keyed on the values passed
 * in, so a new incoming value replaces an unsaved draft.
 */
@file:JvmMultifileClass
@file:JvmName("PrinterConfigDialogKt")

package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.print.model.KdsPrintAction
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCheckboxIndicator
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogOverlay
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogUiState
import com.selvero.xyxpos.setting.bean.printer.PrinterConnectionMethodOption
import com.selvero.xyxpos.setting.bean.printer.PrinterDeviceOption
import com.selvero.xyxpos.setting.bean.printer.PrinterDocumentRuleEditorUiState
import com.selvero.xyxpos.setting.toSettingLabel

// The choosers the printer dialog opens over itself (its state's overlay), split out of
// PrinterConfigDialogVariants.kt (same facade), and the overlay switch the first commit's dialog
// body held after its base dialog.

/**
 * At most one chooser shows over the printer dialog, picked by state.overlay. Each chooser's
 * dismiss only closes it; a confirmed choice goes through PrinterConfigDialogAction (kinds 0-3),
 * which also closes it.
 */
@Composable
internal fun PrinterConfigDialogOverlayContent(
    state: PrinterConfigDialogUiState,
    onUiStateChange: (PrinterConfigDialogUiState) -> Unit,
) {
    // With no overlay set, nothing is composed, and none of the remembered callbacks below are
    // created.
    val overlay = state.overlay ?: return
    // The lambda captures state, so it is keyed on state. A lambda kept from an older state would
    // copy stale values back and wipe later edits when it cleared the overlay.
    val onOverlayDismiss = remember(onUiStateChange, state) { { onUiStateChange(state.copy(overlay = null)) } }
    // The objects are matched by equality and DocumentRules by type, because it is a class. The
    // rules callback copies the confirmed list into frontDeskScene and clears the overlay in one
    // state update. It is also keyed on overlay, so each new DocumentRules instance gets a fresh
    // callback.
    when (overlay) {
        // The current kitchen print actions seed the chooser. PrinterConfigDialogAction kind 1
        // receives the confirmed set.
        PrinterConfigDialogOverlay.KdsPrintActionsChooser -> PrinterKdsPrintActionsDialog(
            state.kitchenScene.kdsPrintActions,
            onOverlayDismiss,
            remember(onUiStateChange, state) { PrinterConfigDialogAction(onUiStateChange, state, 1) },
        )
        // The built-in printer keeps its connection method.
        PrinterConfigDialogOverlay.FrontDeskDeviceChooser -> if (!state.isBuiltInDevice) {
            // For a built-in device, nothing is composed for this overlay, and state.overlay is
            // left unchanged.
            PrinterConnectionMethodDialog(
                state.connectionMethod,
                onOverlayDismiss,
                remember(onUiStateChange, state) { PrinterConfigDialogAction(onUiStateChange, state, 2) },
            )
        }
        // The offered devices depend on both the output type and the connection method.
        // state.selectedDeviceKey picks the preselected row, and kind 3 receives the chosen
        // option.
        PrinterConfigDialogOverlay.DeviceChooser -> PrinterDeviceChooserDialog(
            rememberPrinterDeviceOptions(state.outputType, state.connectionMethod),
            state.selectedDeviceKey,
            onOverlayDismiss,
            remember(onUiStateChange, state) { PrinterConfigDialogAction(onUiStateChange, state, 3) },
        )
        is PrinterConfigDialogOverlay.DocumentRules -> PrinterDocumentRuleDialog(
            state.frontDeskScene.documentRules,
            onOverlayDismiss,
            remember(onUiStateChange, state, overlay) {
                { rules: Any? ->
                    @Suppress("UNCHECKED_CAST")
                    onUiStateChange(
                        state.copy(
                            frontDeskScene = state.frontDeskScene.copy(
                                documentRules = (rules as List<PrinterDocumentRuleEditorUiState>).toList(),
                            ),
                            overlay = null,
                        ),
                    )
                }
            },
        )
        // The kitchen chooser edits the whole kitchenScene, and kind 0 receives the result.
        PrinterConfigDialogOverlay.KitchenDeviceChooser -> PrinterKitchenConfigDialog(
            state.kitchenScene,
            onOverlayDismiss,
            remember(onUiStateChange, state) { PrinterConfigDialogAction(onUiStateChange, state, 0) },
        )
    }
}

/**
 * Single-choice list of every connection method. Confirm passes the draft to onConfirm even when
 * it equals selectedMethod. Cancel and outside dismissal both call onDismiss without applying the
 * draft.
 */
@Composable
fun PrinterConnectionMethodDialog(
    selectedMethod: PrinterConnectionMethodOption,
    onDismiss: () -> Unit,
    onConfirm: (PrinterConnectionMethodOption) -> Unit
) {
    // Keyed on selectedMethod, so if the caller passes a different method while the dialog is
    // open, the unsaved draft is replaced by it.
    var localMethod by remember(selectedMethod) {
        mutableStateOf(selectedMethod)
    }

    BaseDialog(
        onDismiss = onDismiss,
        config = BaseDialogConfig(
            widthDp = 780f,
            cornerRadiusDp = 26f,
            background = DialogBackground.ColorBackground(Color.White)
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(horizontal = sdp(34), vertical = sdp(30)),
            verticalArrangement = Arrangement.spacedBy(sdp(24))
        ) {
            // Rows follow the enum's declaration order: BUILT_IN, USB, ETHERNET, WIFI, then
            // BLUETOOTH.
            PrinterConnectionMethodOption.values().forEach { method ->
                PrinterSingleChoiceRow(
                    title = method.toSettingLabel(),
                    selected = localMethod == method,
                    onClick = {
                        localMethod = method
                    }
                )
            }

            // The Column already puts 24 sdp between children, so this spacer makes the gap
            // between the last row and the buttons 24 + 8 + 24 = 56 sdp.
            Spacer(Modifier.height(sdp(8)))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(
                    sdp(24),
                    Alignment.CenterHorizontally
                )
            ) {
                // The dialog does not close itself on confirm. Closing depends on what the
                // onConfirm callback does with the state.
                PrinterDetailAction(
                    text = stringResource(R.string.printer_dialog_action_confirm),
                    selected = true,
                    onClick = { onConfirm(localMethod) }
                )
                PrinterDetailAction(
                    text = stringResource(R.string.printer_dialog_action_cancel),
                    selected = false,
                    onClick = onDismiss
                )
            }
        }
    }
}



/**
 * Wraps PrinterDeviceChooserContent in a 760 sdp base dialog and owns the draft selection it
 * edits.
 */
@Composable
fun PrinterDeviceChooserDialog(
    options: List<PrinterDeviceOption>,
    selectedKey: String?,
    onDismiss: () -> Unit,
    onConfirm: (PrinterDeviceOption) -> Unit
) {
    // Preselect the option matching the given key, falling back to the first option.
    val selectedOption = remember(options, selectedKey) {
        // For example, with option keys "a" and "b" and a selectedKey of "c" or null, "a" is
        // preselected. An empty list leaves the draft null, so confirm does nothing.
        mutableStateOf(options.firstOrNull { it.optionKey == selectedKey } ?: options.firstOrNull())
    }
    BaseDialog(
        onDismiss = onDismiss,
        config = BaseDialogConfig(
            widthDp = 760f,
            cornerRadiusDp = 26f,
            background = DialogBackground.ColorBackground(Color.White)
        )
    ) {
        PrinterDeviceChooserContent(
            onDismiss = onDismiss,
            selectedOption,
            onConfirm = onConfirm,
            options = options
        )
    }
}

/**
 * Multi-choice variant. The draft starts as selectedActions and is reset whenever a different set
 * is passed in. Confirm sends the draft, and the other two callbacks both go to onDismiss.
 */
@Composable
fun PrinterKdsPrintActionsDialog(
    selectedActions: Set<KdsPrintAction>,
    onDismiss: () -> Unit,
    onConfirm: (Set<KdsPrintAction>) -> Unit,
) {
    // 创建本地可修改的状态副本
    val draftActions = remember(selectedActions) { mutableStateOf(selectedActions) }

    PrinterDetailDialog(
        stringResource(R.string.setting_ui_print_policy),
        onDismiss,
        { onConfirm(draftActions.value) },
        onDismiss,
    ) {
        KdsPrintActionsSelector(
            selectedActions = draftActions.value,
            onActionsChange = { draftActions.value = it },
        )
    }
}

/**
 * One checkbox per KdsPrintAction entry, all in a single row. It holds no state of its own: each
 * toggle builds a new set from selectedActions and reports it upward.
 */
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
        KdsPrintAction.entries.forEach { action ->
            CoreDialogCheckBoxRow(
                checked = selectedActions.contains(action),
                title = stringResource(action.labelRes),
                onCheckedChange = { isChecked ->
                    val newActions = if (isChecked) {
                        // plus and minus return new sets rather than changing the current one.
                        // This lets the draft's value change and the dialog recompose. For
                        // example, unchecking A in {A, B} reports {B}.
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
 * The device list of the device chooser: one choice row per option (name, then its description),
 * the draft choice held in selectedOption; confirm hands the draft on, cancel dismisses. With no
 * option, the choose-printer prompt shows and confirm does nothing.
 */
@Composable
internal fun PrinterDeviceChooserContent(
    onDismiss: () -> Unit,
    selectedOption: MutableState<PrinterDeviceOption?>,
    onConfirm: (PrinterDeviceOption) -> Unit,
    options: List<PrinterDeviceOption>,
) {
    // Fixed title, then the option list, capped at 520 sdp high and scrolling beyond that, then
    // confirm and cancel.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = sdp(34), vertical = sdp(30)),
        verticalArrangement = Arrangement.spacedBy(sdp(24)),
    ) {
        Text(
            text = stringResource(R.string.setting_ui_choose_a_printer),
            color = Color(0xFF111827),
            fontSize = ssp(26),
            fontWeight = FontWeight.SemiBold,
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = sdp(520))
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(sdp(12)),
        ) {
            // An empty list shows only this prompt. The rows below are skipped and the draft stays
            // null.
            if (options.isEmpty()) {
                Text(
                    text = stringResource(R.string.setting_ui_choose_printer),
                    color = Color(0xFF6B7280),
                    fontSize = ssp(22),
                )
            }
            // A row shows the name alone when the description is blank, otherwise the name and
            // description on two lines. A row is marked selected when it equals the draft by ==.
            options.forEach { option ->
                PrinterSingleChoiceRow(
                    title = if (option.description.isBlank()) option.name else option.name + "\n" + option.description,
                    selected = selectedOption.value == option,
                    onClick = { selectedOption.value = option },
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(sdp(24), Alignment.CenterHorizontally),
        ) {
            // A null draft makes confirm a no-op, so onConfirm is never called without an option.
            PrinterDetailAction(
                text = stringResource(R.string.printer_dialog_action_confirm),
                selected = true,
                onClick = { selectedOption.value?.let(onConfirm) },
            )
            PrinterDetailAction(
                text = stringResource(R.string.printer_dialog_action_cancel),
                selected = false,
                onClick = onDismiss,
            )
        }
    }
}

/**
 * A checkbox row of the printer dialogs: the whole row toggles, and the new checked value goes to
 * onCheckedChange.
 */
@Composable
internal fun CoreDialogCheckBoxRow(
    checked: Boolean,
    title: String,
    onCheckedChange: (Boolean) -> Unit,
) {
    // clickable comes before padding, so the whole padded, shaded row is the tap target, and each
    // tap reports the opposite of checked.
    Row(
        modifier = Modifier
            .background(Color(0xFFF9FAFB), RoundedCornerShape(sdp(10)))
            .clickable { onCheckedChange(!checked) }
            .padding(horizontal = sdp(20), vertical = sdp(14)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(sdp(10)),
    ) {
        // The indicator is handed the same callback, so a change reported by the indicator reaches
        // the caller the same way a row tap does.
        CoreDialogCheckboxIndicator(checked, onCheckedChange)
        Text(
            text = title,
            color = Color(0xFF111827),
            fontSize = ssp(22),
            fontWeight = FontWeight.Medium,
        )
    }
}
