package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.print.model.PrintDispatchPolicy
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogScaffold
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.setting.bean.printer.PrinterPaperSpecOption
import com.selvero.xyxpos.setting.toSettingLabel

/**
 * Label paper size selector row.
 */
@Composable
private fun PrinterLabelPaperSpecRow(
    selected: PrinterPaperSpecOption,
    onSelect: (PrinterPaperSpecOption) -> Unit,
) {
    // This list sets both which sizes are offered and their order. If selected is not one of these
    // five, no item is shown as selected.
    val labelOptions = listOf(
        PrinterPaperSpecOption.LABEL_40_X_30,
        PrinterPaperSpecOption.LABEL_50_X_30,
        PrinterPaperSpecOption.LABEL_50_X_40,
        PrinterPaperSpecOption.LABEL_40_X_50,
        PrinterPaperSpecOption.LABEL_40_X_60,
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF7F7F8), RoundedCornerShape(18.sdp))
            .padding(horizontal = 20.sdp, vertical = 20.sdp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = stringResource(R.string.setting_ui_paper_width),
            modifier = Modifier.weight(1f),
            color = Color(0xFF111827),
            fontSize = 22.ssp,
            fontWeight = FontWeight.Medium
        )

        // With weights 1 and 3, the title takes a quarter of the row and the options take three
        // quarters. The options scroll sideways when they don't fit.
        Row(
            modifier = Modifier
                .weight(3f)
                .horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(20.sdp)
        ) {
            labelOptions.forEach { option ->
                val displayText = option.toSettingLabel().replace("x", "*")
                PrinterLabelPaperSpecItem(
                    text = displayText,
                    isSelected = option == selected,
                    onClick = { onSelect(option) })
            }

        }
    }
}


/**
 * Printer detail dialog printer type row.
 */
@Composable
private fun PrinterLabelTypeRow(
    title: String,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF7F7F8), RoundedCornerShape(18.sdp))
            .padding(horizontal = 20.sdp, vertical = 20.sdp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = stringResource(R.string.setting_ui_printer_type),
            modifier = Modifier.weight(1f),
            color = Color(0xFF111827),
            fontSize = 22.ssp,
            fontWeight = FontWeight.Medium
        )
        // The check mark is always drawn and the row has no click handler, so it only displays the
        // type and offers no choice.
        Box(
            modifier = Modifier
                .size(24.sdp)
                .background(Color(0xFFFF6A00), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier.size(16.sdp)
            )
        }
        Spacer(modifier = Modifier.width(10.sdp))
        Text(
            text = title,
            color = Color(0xFF111827),
            fontSize = 22.ssp
        )
    }

}

/**
 * Print policy dialog built on the printer detail dialog.
 */
@Composable
fun PrinterPrintPolicyDialog(
    selectedPolicy: PrintDispatchPolicy,
    onDismiss: () -> Unit,
    onConfirm: (PrintDispatchPolicy) -> Unit,
    onAction: (() -> Unit)?,
) {
    // Local selection restarts whenever the incoming policy changes
    var currentPolicy by remember(selectedPolicy) { mutableStateOf(selectedPolicy) }

    // The confirm lambda reads currentPolicy when it is invoked, so it reports the last choice.
    // The trailing lambda only updates this local state, and the caller hears about a change only
    // through onConfirm.
    PrinterDetailDialog(
        stringResource(R.string.setting_ui_print_policy),
        onDismiss,
        { onConfirm(currentPolicy) },
        onAction,
    ) { currentPolicy = it }
}

/**
 * Simple selection dialog with cancel and confirm actions.
 */
@Composable
fun PrinterSimpleSelectDialogLayout(
    title: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    content: LazyListScope.() -> Unit,
) {
    CoreDialogScaffold(
        title = title,
        onDismiss = onDismiss,
        dismissOnBackPress = false,
        dismissOnClickOutside = false,
        bottomBar = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(20.sdp)
            ) {
                OutlinedButton(onClick = onDismiss, modifier = Modifier.weight(1f)) {
                    Text(text = stringResource(R.string.common_ui_cancel))
                }
                // Save calls only onConfirm and never onDismiss, so the caller has to close the
                // dialog itself.
                Button(onClick = onConfirm, modifier = Modifier.weight(1f)) {
                    Text(text = stringResource(R.string.common_ui_save))
                }
            }
        },
    ) {
        // The caller's content lambda supplies all the list items.
        LazyColumn(content = content)
    }
}
