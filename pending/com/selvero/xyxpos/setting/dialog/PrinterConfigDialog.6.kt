package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.print.model.PrinterOutputType
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.AutoSizeDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.widget.CoreActionButtonText
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogUiState
import com.selvero.xyxpos.setting.bean.printer.PrinterConnectionMethodOption

    /**
     * 打印设置入口：入口页直接按小票/厨打展示各自连接方式。
     */
    @Composable
    fun PrinterConfigDialog(
        /**
         * 对话框是否显示。
         */
        visible: Boolean,
        /**
         * 外部指定的小票打印机名称，空值时沿用持久化名称。
         */
        receiptName: String,
        /**
         * 外部指定的厨打打印机名称，空值时沿用持久化名称。
         */
        kitchenName: String,
        /**
         * 旧版打印方式兼容参数，新设置入口已改为按打印机类型分别保存连接方式。
         */
        legacyMethod: PrinterMethod,
        /**
         * 关闭弹窗回调。
         */
        onDismiss: () -> Unit,
        /**
         * 旧版确认回调；当前直接展示的单项配置弹窗不会调用它。
         */
        onConfirm: (String, String, PrinterMethod) -> Unit,
    ) {
        // While hidden nothing is composed, so the state remembered in PrinterConfigScreen is
        // dropped and rebuilt the next time the dialog is shown.
        if (!visible) return

        PrinterConfigScreen(
            receiptName = receiptName,
            kitchenName = kitchenName,
            legacyMethod = legacyMethod,
            onDismiss = onDismiss,
            onConfirm = onConfirm
        )
    }

    private enum class PrinterConfigTab {
        /**
         * 小票打印机标签。
         */
        RECEIPT,

        /**
         * 厨房单打印机标签。
         */
        KITCHEN
    }

    @Composable
    private fun PrinterConfigScreen(
        /**
         * 外部传入的小票打印机名称。
         */
        receiptName: String,
        /**
         * 外部传入的厨打打印机名称。
         */
        kitchenName: String,
        /**
         * 旧版打印方式参数，用于从旧配置迁移到分类型连接方式。
         */
        legacyMethod: PrinterMethod,
        /**
         * 关闭整个打印机设置对话框。
         */
        onDismiss: () -> Unit,
        /**
         * 旧版整页确认回调的兼容参数，当前保存动作由单项弹窗完成。
         */
        onConfirm: (String, String, PrinterMethod) -> Unit,
    ) {
        // The initial state is rebuilt only when a name or legacyMethod changes. Recompositions
        // with the same inputs keep the same instance.
        val page = remember(
            receiptName,
            kitchenName,
            legacyMethod
        ) {
            // The entry page starts in ENTRY mode with no printer name or error. The receipt and
            // kitchen names are passed separately so each type can be shown with its own
            // connection method.
            buildInitialPrinterConfigUiState(
                mode = PrinterConfigDialogMode.ENTRY,
                printerName = "",
                compatibilityMethod = legacyMethod,
                errorMessage = "",
                receiptName = receiptName,
                kitchenName = kitchenName
            )
        }
        PrinterConfigDialogContent(
            state = page,
            onDismiss = onDismiss,
            onUiStateChange = { uiState -> uiState },
            onConfirm = {},
            onSave = {},
            onCancel = {},
            enabled = true
        )
    }

@Composable
fun PrinterConfigDialogContent(
    state: PrinterConfigDialogUiState,
    onDismiss: () -> Unit,
    onUiStateChange: (PrinterConfigDialogUiState) -> Unit,
    onConfirm: () -> Unit,
    onSave: () -> Unit,
    onCancel: () -> Unit,
    enabled: Boolean
) {
    val isReceipt = state.outputType == PrinterOutputType.RECEIPT
    val defaultPrinterName = defaultPrinterName(
        connectionMethod = state.connectionMethod
    )
    // The effect re-runs when the mode, name, method or derived default changes. After a fill the
    // name is no longer blank, so the next run does nothing.
    CoreLaunchedEffect(state.mode, state.printerName, state.connectionMethod, defaultPrinterName) {
        // 小票打印机名称为空时填入当前连接方式的默认名称
        if (isReceipt && state.printerName.isBlank()) {
            // Only printerName changes here. Every other field of the state is carried over by
            // copy.
            onUiStateChange(state.copy(printerName = defaultPrinterName))
        }
    }

    AutoSizeDialog(
        onDismissRequest = onDismiss
    ) {
        PrinterConfigLandscapeLayout(
            state = state,
            enabled = enabled,
            isReceipt = isReceipt,
            onDismiss = onDismiss,
            onUiStateChange = onUiStateChange,
            onConfirm = onConfirm,
            onSave = onSave,
            onCancel = onCancel
        )
    }
}

@Composable
fun PrinterConnectionFormContent(
    state: PrinterConfigDialogUiState,
    onUiStateChange: (PrinterConfigDialogUiState) -> Unit
) {
    // DISABLED shows no extra fields. USB and BLUETOOTH share the device picker, and NETWORK and
    // IPV4 share the IP row, so a new enum constant must be added to this when.
    when (state.connectionMethod) {
        PrinterConnectionMethodOption.BUILT_IN -> {
        }

        PrinterConnectionMethodOption.USB,
        PrinterConnectionMethodOption.BLUETOOTH -> {
            val deviceOptions = rememberPrinterDeviceOptions(
                outputType = state.outputType,
                connectionMethod = state.connectionMethod
            )
            // If no option matches the selected key, including when the list is empty, the row
            // shows the "choose printer" prompt instead of a name.
            val selectedDeviceName = deviceOptions.firstOrNull {
                it.optionKey == state.selectedDeviceKey
            }?.name ?: stringResource(R.string.setting_ui_choose_printer)
            val deviceLabel = stringResource(R.string.setting_ui_printer_device)
            PrinterClickableRow(
                label = deviceLabel,
                value = selectedDeviceName,
                onClick = {
                    onUiStateChange(openPrinterDeviceDialogUiState(state))
                }
            )
        }

        PrinterConnectionMethodOption.ETHERNET,
        PrinterConnectionMethodOption.WIFI -> {
            PrinterIpv4AddressRow(
                label = stringResource(R.string.setting_ui_printer_ip),
                value = state.printerIp,
                onValueChange = { ip ->
                    onUiStateChange(updatePrinterIpUiState(state, ip))
                }
            )
        }
    }
}

@Composable
fun PrinterConnectionMethodDialog(
    selectedMethod: PrinterConnectionMethodOption,
    onDismiss: () -> Unit,
    onConfirm: (PrinterConnectionMethodOption) -> Unit
) {
    // The choice is a local draft that resets whenever selectedMethod changes. The caller receives
    // it only through the confirm button, so cancel or outside dismiss discards it.
    var localMethod by remember(selectedMethod) {
        mutableStateOf(selectedMethod)
    }

    BaseDialog(
        onDismissRequest = onDismiss,
        config = BaseDialogConfig(
            widthDp = 780f,
            paddingDp = 0f,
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
            // Rows follow the enum declaration order, so reordering the constants reorders the
            // options.
            PrinterConnectionMethodOption.values().forEach { method ->
                PrinterRadioRow(
                    label = method.title,
                    selected = localMethod == method,
                    onClick = {
                        localMethod = method
                    }
                )
            }

            Spacer(Modifier.height(sdp(8)))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(
                    sdp(24),
                    Alignment.CenterHorizontally
                )
            ) {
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

@Composable
fun PrinterDetailDialog(
    title: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    onCancel: (() -> Unit)? = null,
    contentSpacingDp: Int = 12,
    content: @Composable ColumnScope.() -> Unit
) {
    // When onCancel is given, it replaces onDismiss both for an outside dismiss and for the cancel
    // button. Confirm always calls onConfirm.
    BaseDialog(
        onDismissRequest = onCancel ?: onDismiss,
        config = BaseDialogConfig(
            widthDp = if (LocalComposeWindowMetrics.current.isPortrait()) 760f else 1120f,
            paddingDp = 0f,
            cornerRadiusDp = 10f,
            background = DialogBackground.ColorBackground(Color(0xFFF4F4F5))
        )
    ) {
        // The layout is an 80-high title bar, a divider, the caller's content and an 82-high
        // action row.
        Column(
            modifier = Modifier.fillMaxWidth()
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(sdp(80))
                    .padding(horizontal = sdp(24)),
                contentAlignment = Alignment.CenterStart
            ) {
                Text(
                    text = title,
                    color = Color(0xFF405163),
                    fontSize = ssp(22),
                    lineHeight = ssp(32),
                    fontWeight = FontWeight.Medium
                )
            }

            PrinterDetailDivider()

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = sdp(24), vertical = sdp(32)),
                verticalArrangement = Arrangement.spacedBy(sdp(contentSpacingDp)),
                content = content
            )

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(sdp(82))
                    .padding(horizontal = sdp(28), vertical = sdp(18)),
                horizontalArrangement = Arrangement.spacedBy(sdp(24), Alignment.CenterHorizontally)
            ) {
                PrinterDetailAction(
                    text = stringResource(R.string.printer_dialog_action_confirm),
                    selected = true,
                    onClick = onConfirm
                )

                PrinterDetailAction(
                    text = stringResource(R.string.printer_dialog_action_cancel),
                    selected = false,
                    onClick = onCancel ?: onDismiss
                )
            }
        }
    }
}

@Composable
fun PrinterDetailDivider() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(sdp(1))
            .background(Color(0xFFDCE0E8), RectangleShape)
    )
}

@Composable
fun RowScope.PrinterDetailAction(
    text: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // weight(1f) shares the row width between the buttons, and widthIn then clamps each button to
    // 170–220.
    Box(
        modifier = Modifier
            .weight(1f)
            .widthIn(min = sdp(170), max = sdp(220))
            .heightIn(min = sdpAtLeast(44f, 56))
            .background(
                color = if (selected) Color(0xFFFF5C00) else Color.White,
                shape = RoundedCornerShape(sdp(999))
            )
            .then(
                if (selected) Modifier
                else Modifier.border(
                    width = sdp(1),
                    color = Color(0xFFD9DDE3),
                    shape = RoundedCornerShape(sdp(999))
                )
            )
            .clickable(onClick = onClick)
            .padding(horizontal = sdp(24), vertical = sdp(10)),
        contentAlignment = Alignment.Center
    ) {
        // Arguments are positional: text, modifier, color, then the two ssp sizes and the weight.
        CoreActionButtonText(
            text,
            Modifier,
            if (selected) Color.White else Color(0xFF4B5563),
            ssp(22),
            ssp(17),
            FontWeight.Medium
        )
    }
}
