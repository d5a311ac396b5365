package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.setting.bean.printer.PrinterDeviceOption

@Composable
fun PrinterDeviceChooserDialog(
    options: List<PrinterDeviceOption>,
    selectedKey: String?,
    onDismiss: () -> Unit,
    onConfirm: (PrinterDeviceOption) -> Unit
) {
    // Preselect the option matching the given key, falling back to the first option.
    val selectedOption = remember(options, selectedKey) {
        // Null only when options is empty. The state is rebuilt whenever options or selectedKey
        // change, so any choice the user made in between is dropped.
        mutableStateOf(options.firstOrNull { it.optionKey == selectedKey } ?: options.firstOrNull())
    }
    BaseDialog(
        onDismiss = onDismiss,
        config = BaseDialogConfig(
            maxWidth = 760.dp,
            cornerRadius = 26.dp,
            background = DialogBackground.ColorBackground(Color.White)
        )
    ) {
        // The second argument is positional among named ones, so it has to stay in that
        // parameter's position.
        PrinterDeviceChooserContent(
            onDismiss = onDismiss,
            selectedOption,
            onConfirm = onConfirm,
            options = options
        )
    }
}

@Composable
internal fun PrinterDialogHeader(
    title: String,
    onBack: (() -> Unit)?,
    onClose: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 36.sdp, vertical = 18.sdp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The back button and its spacer appear only when onBack is given.
        if (onBack != null) {
            Box(
                modifier = Modifier
                    .size(48.sdp)
                    .background(Color(0xFFFFF1E8), RoundedCornerShape(8.sdp))
                    .clickable(onClick = onBack),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "\u2039",
                    color = Color(0xFFFF5C00),
                    fontSize = 34.ssp,
                    fontWeight = FontWeight.Medium
                )
            }
            Spacer(modifier = Modifier.width(14.sdp))
        }
        // weight(1f) takes all remaining width, so the close button stays at the right edge
        // whether or not the back button is shown.
        Text(
            text = title,
            modifier = Modifier
                .weight(1f)
                .padding(end = 20.sdp),
            color = Color(0xFF111827),
            fontSize = 30.ssp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 38.ssp
        )
        CoreDialogCloseButton(onClick = onClose)
    }
}

@Composable
internal fun PrinterDialogNeutralButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier
) {
    // clickable comes before padding, so the whole pill, padding included, responds to taps. A
    // 999.sdp radius is larger than half of any height here, so the ends are always fully round.
    Box(
        modifier = modifier
            .widthIn(min = 154.sdp, max = 220.sdp)
            .heightIn(min = sdpAtLeast(44f, 60))
            .border(
                width = 1.sdp,
                color = Color(0xFFD9DDE3),
                shape = RoundedCornerShape(999.sdp)
            )
            .background(Color.White, RoundedCornerShape(999.sdp))
            .clickable(onClick = onClick)
            .padding(horizontal = 24.sdp, vertical = 10.sdp),
        contentAlignment = Alignment.Center
    ) {
        // Text size may range between 24.ssp and 17.ssp so longer labels can still fit within the
        // 220.sdp maximum width.
        CoreActionButtonText(
            text = text,
            color = Color(0xFF4B5563),
            maxSp = 24.ssp,
            minSp = 17.ssp,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * Same layout as PrinterDialogNeutralButton, but with an orange border and text, SemiBold weight
 * and a 172.sdp minimum width. It is public and has a default modifier.
 */
@Composable
fun PrinterDialogOutlineButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .widthIn(min = 172.sdp, max = 220.sdp)
            .heightIn(min = sdpAtLeast(44f, 60))
            .border(
                width = 1.sdp,
                color = Color(0xFFFF6A00),
                shape = RoundedCornerShape(999.sdp)
            )
            .background(Color.White, RoundedCornerShape(999.sdp))
            .clickable(onClick = onClick)
            .padding(horizontal = 24.sdp, vertical = 10.sdp),
        contentAlignment = Alignment.Center
    ) {
        CoreActionButtonText(
            text = text,
            color = Color(0xFFFF6A00),
            maxSp = 24.ssp,
            minSp = 17.ssp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
