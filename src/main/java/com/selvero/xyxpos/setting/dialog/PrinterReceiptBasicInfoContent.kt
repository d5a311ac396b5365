/*
 * Renders the basic-information section of a printer configuration dialog as stateless
 * composables. Every edit builds a copy of the incoming PrinterConfigDialogUiState and passes it
 * to onUiStateChange, so the caller owns the state and must recompose with the value it receives,
 * or taps will appear to do nothing. PrinterReceiptBasicInfoContent lays out four parts in order:
 * the connection-method chips (for non-built-in devices only), a name field paired with a card
 * that depends on the connection method, the paper-width choice, and a warning banner.
 * PrinterInfoPair decides whether each pair of cards is stacked or placed side by side. The device
 * chooser is never opened here; this section only requests it by setting the overlay field.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.focus.onFocusChanged
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogRadioIndicator
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.core.ui.widght.CoreManagedBasicTextField
import com.selvero.xyxpos.core.ui.widght.IPAddressView
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogOverlay
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogUiState
import com.selvero.xyxpos.setting.bean.printer.PrinterConnectionMethodOption
import com.selvero.xyxpos.setting.bean.printer.PrinterPaperSpecOption
import com.selvero.xyxpos.setting.toSettingLabel

/**
 * Shared accent colour for the selected chip's border, its text and check badge, and the warning
 * banner's icon.
 */
val PrinterDesignOrange = Color(0xFFFF5C00)

/**
 * The chips are drawn in this list's order. BUILT_IN is not in the list, so the chip row can never
 * select it; a built-in connection can only come from state set elsewhere.
 */
val PrinterExternalConnectionMethods = listOf(
    PrinterConnectionMethodOption.USB,
    PrinterConnectionMethodOption.ETHERNET,
    PrinterConnectionMethodOption.WIFI,
    PrinterConnectionMethodOption.BLUETOOTH
)

/**
 * When wideForm is true, each PrinterInfoPair stacks its two cards at full width; when false, the
 * two cards share one row in equal halves.
 */
@Composable
fun PrinterReceiptBasicInfoContent(
    uiState: PrinterConfigDialogUiState,
    onUiStateChange: (PrinterConfigDialogUiState) -> Unit,
    wideForm: Boolean
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(18.sdp()),
        horizontalAlignment = Alignment.Start
    ) {
        // Built-in devices skip the chip row, so their connectionMethod cannot be changed from
        // this screen, and the right-hand card shows whatever method the state already holds.
        if (!uiState.isBuiltInDevice) {
            PrinterSectionLabel(stringResource(R.string.setting_ui_connection_method))
            PrinterConnectionMethodRow(uiState, onUiStateChange)
        }

        PrinterSectionLabel(stringResource(R.string.setting_ui_printer_information))

        // The name field writes printerName through a state copy, and the paired card writes the
        // field that fits the current connection method.
        PrinterInfoPair(
            wideForm = wideForm,
            left = { modifier ->
                PrinterTextInputCard(
                    label = stringResource(R.string.setting_ui_printer_name),
                    value = uiState.printerName,
                    placeholder = stringResource(R.string.setting_ui_enter_printer_name),
                    onValueChange = { onUiStateChange(uiState.copy(printerName = it)) },
                    modifier = modifier
                )
            },
            right = { modifier ->
                PrinterConnectionValueCard(uiState, onUiStateChange, modifier)
            }
        )

        // The right slot is an empty Spacer. In row mode it takes the other half of the width, so
        // the paper-width card matches the name card above it. In stacked mode it only adds the
        // spacing.
        PrinterInfoPair(
            wideForm = wideForm,
            left = { modifier ->
                PrinterPaperWidthCard(uiState, onUiStateChange, modifier)
            },
            right = { modifier ->
                Spacer(modifier)
            }
        )

        // The banner is always shown, whatever the connection method or built-in flag.
        PrinterBeepWarning()
    }
}

@Composable
fun PrinterSectionLabel(text: String) {
    Text(
        text = text,
        color = Color(0xFF747B89),
        fontSize = 23.ssp(),
        fontWeight = FontWeight.Medium
    )
}

/**
 * Each slot gets the modifier it must apply to its root. weight(1f) only exists inside RowScope,
 * so the modifier is built here and handed down; a slot that ignores it loses its equal-half width
 * in row mode.
 */
@Composable
fun PrinterInfoPair(
    wideForm: Boolean,
    left: @Composable (Modifier) -> Unit,
    right: @Composable (Modifier) -> Unit
) {
    if (wideForm) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(20.sdp()),
            horizontalAlignment = Alignment.Start
        ) {
            left(Modifier.fillMaxWidth())
            right(Modifier.fillMaxWidth())
        }
    } else {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(20.sdp()),
            verticalAlignment = Alignment.Top
        ) {
            // Both slots get weight 1, so the row's width minus the 20sdp gap is split evenly
            // between them.
            left(Modifier.weight(1f))
            right(Modifier.weight(1f))
        }
    }
}

@Composable
fun PrinterTextInputCard(
    label: String,
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier
) {
    // Focus is kept per card with remember and only drives alignment: text sits at the end while
    // the field is idle and at the start while it is being edited.
    var isFocused by remember { mutableStateOf(false) }
    Row(
        modifier = modifier
            .heightIn(min = 82.sdp())
            .background(Color.White, RoundedCornerShape(7.sdp()))
            .padding(horizontal = 20.sdp(), vertical = 7.sdp()),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        PrinterInfoLabel(label)
        CoreManagedBasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 60.sdp())
                .onFocusChanged {
                    // hasFocus is also true when a child of the field holds focus, so the card
                    // stays start-aligned as long as focus is anywhere inside the field.
                    isFocused = it.hasFocus  // 直接赋值
                },
            singleLine = true,
            textStyle = TextStyle(
                color = Color(0xFF343B47),
                fontSize = 22.ssp(),
                textAlign =   if (isFocused) TextAlign.Start else TextAlign.End  ,
                lineHeight = 30.ssp()
            ),
            // The managed field has no placeholder slot: an empty value shows the placeholder
            // through the decoration box, aligned like the text.
            decorationBox = { innerTextField ->
                Box(contentAlignment = if (isFocused) Alignment.CenterStart else Alignment.CenterEnd) {
                    // The placeholder is drawn behind the inner field only while value is empty,
                    // so it disappears as soon as the first character reaches the state. It uses
                    // the same Box alignment, so it flips sides with focus just as the text does.
                    if (value.isEmpty()) Text(placeholder, color = Color(0xFF9CA3AF), fontSize = 22.ssp())
                    innerTextField()
                }
            }
        )
    }
}

/**
 * The label has a fixed width of 190sdp so that values line up across cards. Long labels shrink
 * toward 17ssp on one line instead of wrapping.
 */
@Composable
fun PrinterInfoLabel(text: String) {
    CoreAutoSizeText(
        text = text,
        modifier = Modifier.width(190.sdp()),
        color = Color(0xFF555D6A) ,
        fontSize = 24.ssp(),
        minFontSize = 17.ssp(),
        fontWeight = FontWeight.Medium,
        maxLines = 1
    )
}

/**
 * The method chooses the card: a fixed read-only text for built-in, an IP entry for Ethernet and
 * Wi‑Fi, and a device picker for USB and Bluetooth.
 */
@Composable
fun PrinterConnectionValueCard(
    uiState: PrinterConfigDialogUiState,
    onUiStateChange: (PrinterConfigDialogUiState) -> Unit,
    modifier: Modifier
) {
    when (uiState.connectionMethod) {
        PrinterConnectionMethodOption.BUILT_IN -> {
            PrinterReadonlyInfoCard(
                label = stringResource(R.string.setting_ui_printer_device),
                value = stringResource(R.string.setting_ui_pos_built_in),
                modifier = modifier
            )
        }

        PrinterConnectionMethodOption.ETHERNET,
        PrinterConnectionMethodOption.WIFI -> {
            PrinterIpInputCard(
                value = uiState.printerIp,
                onValueChange = { onUiStateChange(uiState.copy(printerIp = it)) },
                modifier = modifier
            )
        }

        PrinterConnectionMethodOption.USB,
        PrinterConnectionMethodOption.BLUETOOTH -> {
            // The device options depend on both outputType and connection method. The picker shows
            // the name of the option whose optionKey equals selectedDeviceKey.
            val options = rememberPrinterDeviceOptions(uiState.outputType, uiState.connectionMethod)
            // If no option matches, for example when nothing has been chosen yet or the saved key
            // is not among the current options, the card shows the choose-printer prompt instead
            // of a name.
            val selectedName = options.firstOrNull { it.optionKey == uiState.selectedDeviceKey }?.name
                ?: stringResource(R.string.setting_ui_choose_printer)
            // Tapping only sets overlay to DeviceChooser; the host must react to that state to
            // show the chooser and later write selectedDeviceKey.
            PrinterClickableInfoCard(
                label = stringResource(R.string.setting_ui_printer_device),
                value = selectedName,
                onClick = { onUiStateChange(uiState.copy(overlay = PrinterConfigDialogOverlay.DeviceChooser)) },
                modifier = modifier
            )
        }
    }
}

@Composable
fun PrinterConnectionMethodRow(
    uiState: PrinterConfigDialogUiState,
    onUiStateChange: (PrinterConfigDialogUiState) -> Unit
) {
    // defaultPrinterName is composable, because it reads string resources. It therefore has to be
    // resolved here during composition; it cannot be called inside the click lambda.
    val currentDefaultName = uiState.connectionMethod.defaultPrinterName()
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.sdp()),
        verticalAlignment = Alignment.Top
    ) {
        // Each chip builds its state copy from the uiState captured at composition. A tap
        // therefore always switches from the method shown on screen.
        PrinterExternalConnectionMethods.forEach { method ->
            val selected = uiState.connectionMethod == method
            // Resolved during composition for the same reason as currentDefaultName, and captured
            // by this chip's click handler.
            val deviceName = method.defaultPrinterName()
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 72.sdp())
                    .background(Color.White, RoundedCornerShape(7.sdp()))
                    .border(
                        width = 2.sdp(),
                        color = if (selected) PrinterDesignOrange else Color.Transparent,
                        shape = RoundedCornerShape(7.sdp())
                    )
                    .clickable {
                        // Replace the name only while it is still empty or the previous method's default
                        val nextUiState = uiState.copy(
                            connectionMethod = method,
                            printerName = if (uiState.printerName.isBlank() || uiState.printerName == currentDefaultName) {
                                // For example, with USB selected and the name still equal to the
                                // USB default, tapping the Wi‑Fi chip sets the name to the Wi‑Fi
                                // default. A name the user typed stays as it is, and a
                                // whitespace-only name counts as blank and is replaced.
                                deviceName
                            } else {
                                uiState.printerName
                            }
                        )
                        // A tap on the chip that is already selected still sends a copy. In that
                        // case the name is either kept or set to the same default, so nothing
                        // visible changes.
                        onUiStateChange(nextUiState)
                    },
                contentAlignment = Alignment.Center
            ) {
                val labelRes = when (method) {
                    PrinterConnectionMethodOption.BUILT_IN -> R.string.setting_ui_pos_built_in
                    PrinterConnectionMethodOption.USB -> R.string.setting_ui_usb
                    PrinterConnectionMethodOption.ETHERNET -> R.string.setting_ui_ethernet_port
                    PrinterConnectionMethodOption.WIFI -> R.string.setting_ui_wifi
                    PrinterConnectionMethodOption.BLUETOOTH -> R.string.setting_ui_bluetooth
                }
                // Chip labels shrink from 23ssp down to 16ssp so each stays on one line within a
                // quarter of the row.
                CoreAutoSizeText(
                    text = stringResource(labelRes),
                    modifier = Modifier.padding(horizontal = 8.sdp()),
                    color = if (selected) PrinterDesignOrange else Color(0xFF8C94A2),
                    fontSize = 23.ssp(),
                    minFontSize = 16.ssp(),
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    maxLines = 1
                )
                // Only the selected chip gets the corner badge. It sits at the bottom-end, and its
                // top-start corner is rounded so it fits inside the chip's border.
                if (selected) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .size(28.sdp())
                            .background(PrinterDesignOrange, RoundedCornerShape(topStart = 8.sdp())),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Check,
                            contentDescription = null,
                            modifier = Modifier.size(18.sdp()),
                            tint = Color.White
                        )
                    }
                }
            }
        }
    }
}

/**
 * The entered address reaches printerIp only through the caller's callback. Any splitting into
 * parts or checking of the value is left to IPAddressView.
 */
@Composable
fun PrinterIpInputCard(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier
) {
    Row(
        modifier = modifier
            .heightIn(min = 82.sdp())
            .background(Color.White, RoundedCornerShape(7.sdp()))
            .padding(horizontal = 20.sdp(), vertical = 7.sdp()),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        PrinterInfoLabel(stringResource(R.string.setting_ui_printer_ip))

        IPAddressView(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * Only the 58 and 80 receipt specs are offered. If paperSpec holds any other value, neither
 * indicator is shown as selected.
 */
@Composable
fun PrinterPaperWidthCard(
    uiState: PrinterConfigDialogUiState,
    onUiStateChange: (PrinterConfigDialogUiState) -> Unit,
    modifier: Modifier
) {
    Row(
        modifier = modifier
            .heightIn(min = 82.sdp())
            .background(Color.White, RoundedCornerShape(7.sdp()))
            .padding(horizontal = 20.sdp()),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        PrinterInfoLabel(stringResource(R.string.setting_ui_paper_width))
        // The radio indicator and its label text both write the same paperSpec, so tapping either
        // one selects the option.
        listOf(PrinterPaperSpecOption.RECEIPT_58, PrinterPaperSpecOption.RECEIPT_80).forEach { option ->
            val selected = uiState.paperSpec == option
            CoreDialogRadioIndicator(
                selected = selected,
                onClick = { onUiStateChange(uiState.copy(paperSpec = option)) }
            )
            Spacer(modifier = Modifier.width(6.sdp()))
            Text(
                text = option.toSettingLabel(),
                modifier = Modifier.clickable { onUiStateChange(uiState.copy(paperSpec = option)) },
                color = Color(0xFF343B47) ,
                fontSize = 21.ssp()
            )
            // The 28sdp gap is added after every option, including the last, so some trailing
            // space stays inside the card.
            Spacer(modifier = Modifier.width(28.sdp()))
        }
    }
}

/**
 * A card with the same size and label layout as the others but with no click handler, used for the
 * fixed built-in device text.
 */
@Composable
fun PrinterReadonlyInfoCard(
    label: String,
    value: String,
    modifier: Modifier
) {
    Row(
        modifier = modifier
            .heightIn(min = 82.sdp())
            .background(Color.White, RoundedCornerShape(7.sdp()))
            .padding(horizontal = 20.sdp()),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        PrinterInfoLabel(label)
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = Color(0xFF343B47) ,
            fontSize = 22.ssp(),
            textAlign = TextAlign.End
        )
    }
}

/**
 * clickable comes before padding in the chain, so the whole card, including its padded edges,
 * reacts to taps.
 */
@Composable
fun PrinterClickableInfoCard(
    label: String,
    value: String,
    onClick: () -> Unit,
    modifier: Modifier
) {
    Row(
        modifier = modifier
            .heightIn(min = 82.sdp())
            .background(Color.White, RoundedCornerShape(7.sdp()))
            .clickable(onClick = onClick)
            .padding(horizontal = 20.sdp()),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        PrinterInfoLabel(label)
        // A long device name shrinks toward 16ssp on one line and stays end-aligned next to the
        // drop-down arrow.
        CoreAutoSizeText(
            text = value,
            modifier = Modifier.weight(1f),
            color = Color(0xFF343B47) ,
            fontSize = 22.ssp(),
            minFontSize = 16.ssp(),
            textAlign = TextAlign.End,
            maxLines = 1
        )
        Icon(
            imageVector = Icons.Default.ArrowDropDown,
            contentDescription = null,
            modifier = Modifier
                .padding(start = 8.sdp())
                .size(24.sdp()),
            tint = Color(0xFF9CA3AF)
        )
    }
}

/**
 * Shows the enable-beep label next to explanatory text instead of a toggle. The text may shrink to
 * 14ssp and use two lines.
 */
@Composable
fun PrinterBeepCard(modifier: Modifier) {
    Row(
        modifier = modifier
            .heightIn(min = 82.sdp())
            .background(Color.White, RoundedCornerShape(7.sdp()))
            .padding(horizontal = 20.sdp()),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        PrinterInfoLabel(stringResource(R.string.setting_ui_enable_beep))
        CoreAutoSizeText(
            text = stringResource(R.string.setting_printer_beep_unavailable),
            modifier = Modifier.weight(1f),
            color = Color(0xFF8C8C8C) ,
            fontSize = 20.ssp(),
            minFontSize = 14.ssp(),
            maxLines = 2,
        )
    }
}

/**
 * A full-width banner with the accent icon and beep warning text, capped at two lines.
 */
@Composable
fun PrinterBeepWarning() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFFFF1E8), RectangleShape)
            .border(0.sdp(), Color.Transparent, RectangleShape)
            .padding(horizontal = 22.sdp(), vertical = 16.sdp()),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.sdp())
    ) {
        Text(text = "ⓘ", color = PrinterDesignOrange, fontSize = 22.ssp())
        Text(
            text = stringResource(R.string.setting_ui_beep_warning),
            color = Color(0xFF7C4A2D),
            fontSize = 19.ssp(),
            maxLines = 2
        )
    }
}

/**
 * Maps each connection method to its localised default printer name. Because it reads string
 * resources, it can only be called during composition.
 */
@Composable
fun PrinterConnectionMethodOption.defaultPrinterName(): String {
    return when (this) {
        PrinterConnectionMethodOption.BUILT_IN ->
            stringResource(R.string.setting_ui_default_built_in_printer)
        PrinterConnectionMethodOption.USB ->
            stringResource(R.string.setting_ui_default_usb_printer)
        PrinterConnectionMethodOption.ETHERNET ->
            stringResource(R.string.setting_ui_default_ethernet_printer)
        PrinterConnectionMethodOption.WIFI ->
            stringResource(R.string.setting_ui_default_wifi_printer)
        PrinterConnectionMethodOption.BLUETOOTH ->
            stringResource(R.string.setting_ui_default_bluetooth_printer)
    }
}
