package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.widght.CoreManagedOutlinedTextField
import com.selvero.xyxpos.core.ui.widght.IPAddressView
import com.selvero.xyxpos.ordersystem.advertisement.R

/**
 * Pill-shaped action button. When disabled it turns grey and ignores clicks.
 */
@Composable
internal fun PrinterDialogPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // The 999 radius exceeds any height this box can reach, so both ends stay fully round.
    // Background and clickable come before padding, so the colored shape and touch area include
    // the padding.
    Box(
        modifier = modifier
            .widthIn(min = 172.sdp(), max = 220.sdp())
            .heightIn(min = 44f.sdpAtLeast(60))
            .background(
                color = if (enabled) Color(0xFFFF6A00) else Color(0xFFD1D5DC),
                shape = RoundedCornerShape(999.sdp())
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 24.sdp(), vertical = 10.sdp()),
        contentAlignment = Alignment.Center
    ) {
        CoreActionButtonText(
            text = text,
            textColor = Color.White,
            fontSize = 24.ssp(),
            minFontSize = 17.ssp(),
            fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
internal fun PrinterDocumentRuleDialog(
    rules: List<Any?>,
    onDismiss: () -> Unit,
    onConfirm: (Any?) -> Unit,
    onSecondaryAction: (() -> Unit)? = null
) {
    // Keyed on rules, so a new list from the caller resets the draft. Edits stay local until
    // confirm, and dismissing drops them. The draft state list itself is handed to onConfirm.
    val draftRules = remember(rules) { mutableStateListOf<Any?>().apply { addAll(rules) } }
    PrinterDetailDialog(
        title = stringResource(R.string.setting_ui_documents_copies),
        onDismiss = onDismiss,
        onConfirm = { onConfirm(draftRules) },
        onSecondaryAction
    ) {
        // Each rule is shown through its toString(), since rules are typed as Any?.
        items(draftRules.size) { index ->
            Text(text = draftRules[index].toString())
        }
    }
}

@Composable
internal fun PrinterEditableRow(
    label: String,
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit
) {
    // Not keyed, so focus state survives recomposition for the life of this row. It drives the
    // alignment below, so text being edited starts at the left edge.
    val isFocused = remember { mutableStateOf(false) }
    // End-aligned while idle, start-aligned while the field has focus
    val textAlign = if (isFocused.value) TextAlign.Start else TextAlign.End

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF7F7F8), RoundedCornerShape(18.sdp()))
            .padding(horizontal = 20.sdp(), vertical = 12.sdp()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = Color(0xFF111827),
            fontSize = 22.ssp(),
            fontWeight = FontWeight.Medium
        )
        // Label and field both take weight 1f, so each gets half of the row's width after padding.
        CoreManagedOutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f).onFocusChanged { focusState ->
                isFocused.value = focusState.isFocused
            },
            singleLine = true,
            textStyle = TextStyle(
                color = Color.Black,
                fontSize = 22.ssp(),
                textAlign = textAlign,
                lineHeight = 30.ssp()
            ),
            placeholder = {
                Text(
                    text = placeholder,
                    color = Color(0xFF0A1127).copy(alpha = 0.2f),
                    textAlign = textAlign,
                )
            }
        )
    }
}

@Composable
internal fun PrinterIpv4AddressRow(
    label: String,
    value: String,
    onValueChange: (String) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF7F7F8), RoundedCornerShape(18.sdp()))
            .padding(horizontal = 20.sdp(), vertical = 12.sdp()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = Color(0xFF111827),
            fontSize = 22.ssp(),
            fontWeight = FontWeight.Medium
        )
        // Fixed width here, so the weighted label takes whatever space remains.
        IPAddressView(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.width(320.sdp()),
            null,
            false
        )
    }
}
