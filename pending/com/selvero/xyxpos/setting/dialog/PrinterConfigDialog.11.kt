package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.print.model.PrinterOutputType
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogRadioIndicator
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.setting.bean.printer.PrinterConnectionMethodOption

@Composable
fun PrinterSingleChoiceRow(
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The padding is applied after clickable, so the whole row, including its padded edges,
    // responds to taps.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = sdpAtLeast(44f, 60))
            .background(Color(0xFFF7F7F8), RoundedCornerShape(sdp(16)))
            .clickable(onClick = onClick)
            .padding(horizontal = sdp(18), vertical = sdp(14)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The indicator gets the same onClick, so tapping it has the same effect as tapping the
        // row.
        CoreDialogRadioIndicator(
            selected = selected,
            onClick = onClick
        )
        // The weight makes the title fill the leftover width, which pushes the badge to the
        // trailing edge.
        Text(
            text = title,
            modifier = Modifier
                .weight(1f)
                .padding(start = sdp(10)),
            color = Color(0xFF111827),
            fontSize = ssp(22),
            fontWeight = FontWeight.Medium
        )
        if (selected) {
            // The first padding keeps the badge away from the title. The padding after the
            // background is the space inside the pill.
            Text(
                text = stringResource(R.string.core_common_selected),
                modifier = Modifier
                    .padding(start = sdp(12))
                    .background(Color(0xFFFFEAD9), CircleShape)
                    .padding(horizontal = sdp(8), vertical = sdp(2)),
                color = Color(0xFFFF6A00),
                fontSize = ssp(16),
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}


@Composable
fun QuantityActionButton(
    isAdd: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // The touch box is sized through sdpAtLeast, separately from the drawn circle, and the circle
    // stays centred inside it.
    val buttonSize = sdpAtLeast(44f, 44)
    Box(
        modifier = Modifier
            .size(buttonSize)
            .clickable(
                enabled = enabled,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .size(sdp(44))
                .background(
                    color = if (isAdd) Color(0xFFFF5C00) else Color(0xFFFFF1E8),
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            val iconVector = if (isAdd) Icons.Filled.Add else Icons.Filled.Remove
            Icon(
                imageVector = iconVector,
                contentDescription = null,
                modifier = Modifier.size(sdp(21)),
                tint = if (isAdd) Color.White else Color(0xFFFF5C00)
            )
        }
    }
}

@Composable
fun rememberPrinterDeviceOptions(
    outputType: PrinterOutputType,
    connectionMethod: PrinterConnectionMethodOption
): List<PrinterDeviceOption> {
    val context = LocalContext.current
    // The state is remembered without keys, so when a key changes the previous list stays visible
    // until the new load assigns its result. On first composition callers always get an empty
    // list.
    val options = remember { mutableStateOf(emptyList<PrinterDeviceOption>()) }
    // Reload the device list whenever the context, output type or connection method changes
    LaunchedEffect(context, outputType, connectionMethod) {
        // If a key changes mid-load, LaunchedEffect cancels this coroutine, so a stale result
        // never overwrites the newer one.
        options.value = PrinterDeviceProvider.list(
            context = context,
            outputType = outputType,
            connectionMethod = connectionMethod
        )
    }
    return options.value
}
