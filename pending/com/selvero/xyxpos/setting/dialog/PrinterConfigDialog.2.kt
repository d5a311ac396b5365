package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.data.shop.ShopStallEntity
import com.selvero.xyxpos.core.kds.KdsStallBindingMode
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.button.CoreActionButtonText
import com.selvero.xyxpos.core.ui.button.CoreButtonTokens
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCheckboxIndicator
import com.selvero.xyxpos.core.ui.dialog.CoreDialogRadioIndicator
import com.selvero.xyxpos.core.ui.dialog.CoreFormDialog
import com.selvero.xyxpos.ordersystem.advertisement.R

@Composable
fun KdsStallBindingDialog(
    allStalls: List<ShopStallEntity>,
    initialMode: KdsStallBindingMode,
    initialBoundStallIds: Set<Long>,
    onDismiss: () -> Unit,
    onSubmit: (KdsStallBindingMode, Set<Long>) -> Unit,
) {
    // Keyed on the initial value, so the local edit is discarded whenever the caller passes a
    // different mode. Until then, user changes survive recomposition.
    var mode by remember(initialMode) { mutableStateOf(initialMode) }
    // Same reset rule as mode. The key is compared by equals, so a new set with the same ids keeps
    // the user's current selection.
    var boundStallIds by remember(initialBoundStallIds) { mutableStateOf(initialBoundStallIds) }
    // Partial binding needs at least one selected stall before it can be saved.
    val selectionMissing = mode == KdsStallBindingMode.PARTIAL && boundStallIds.isEmpty()

    CoreFormDialog(
        onDismiss = onDismiss,
        widthDp = 700f,
    ) {
        KdsStallBindingDialogContent(
            mode = mode,
            boundStallIds = boundStallIds,
            allStalls = allStalls,
            saveEnabled = !selectionMissing,
            onModeChange = { mode = it },
            onBoundStallIdsChange = { boundStallIds = it },
            onSubmit = { onSubmit(mode, boundStallIds) },
            onCancel = onDismiss,
        )
    }
}

@Composable
fun KdsStallDialogButton(
    text: String,
    containerColor: Color,
    contentColor: Color,
    onClick: () -> Unit,
) {
    // The start padding comes before background and clickable, so the gap to the previous button
    // is neither painted nor tappable. The inner padding comes after clickable, so the whole pill
    // responds to taps.
    Box(
        modifier = Modifier
            .padding(start = sdp(16))
            .background(containerColor, CoreButtonTokens.PillShape)
            .heightIn(min = sdpAtLeast(44f, 60))
            .clickable(onClick = onClick)
            .padding(horizontal = sdp(32), vertical = sdp(14)),
        contentAlignment = Alignment.Center,
    ) {
        CoreActionButtonText(
            text = text,
            color = contentColor,
            fontWeight = FontWeight.Medium,
            softWrap = false,
        )
    }
}

@Composable
fun KdsStallModeRow(
    title: String,
    selected: Boolean,
    onSelect: () -> Unit,
) {
    // Clickable is applied before the inner padding, so a tap anywhere on the shaded row selects
    // the mode, not only on the indicator or text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF9FAFB), RoundedCornerShape(sdp(10)))
            .clickable(onClick = onSelect)
            .padding(horizontal = sdp(20), vertical = sdp(14)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(sdp(12)),
    ) {
        // Gets the same handler as the row, so tapping the indicator itself behaves like tapping
        // the row.
        CoreDialogRadioIndicator(
            selected = selected,
            onClick = onSelect,
        )
        Text(
            text = title,
            color = Color(0xFF111827),
            fontSize = ssp(26),
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
fun KdsStallOptionRow(
    stall: ShopStallEntity,
    checked: Boolean,
    onCheckedChange: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(sdp(10)))
            .clickable(onClick = onCheckedChange)
            .padding(horizontal = sdp(20), vertical = sdp(12)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(sdp(12)),
    ) {
        // The indicator's boolean is ignored, and the caller's handler decides the new checked
        // state, same as a tap on the row.
        CoreDialogCheckboxIndicator(
            checked = checked,
            onCheckedChange = { onCheckedChange() },
        )
        Text(
            text = stall.name.orEmpty().ifBlank { stringResource(R.string.setting_unnamed_station_format, stall.id) },
            color = Color(0xFF111827),
            fontSize = ssp(24),
        )
    }
}

@Composable
fun KdsTextDialogButton(
    text: String,
    containerColor: Color,
    contentColor: Color,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .padding(start = sdp(16))
            .background(containerColor, CoreButtonTokens.PillShape)
            .heightIn(min = sdpAtLeast(44f, 60))
            .clickable(onClick = onClick)
            .padding(horizontal = sdp(32), vertical = sdp(14)),
        contentAlignment = Alignment.Center,
    ) {
        CoreActionButtonText(
            text = text,
            color = contentColor,
            fontWeight = FontWeight.Medium,
            softWrap = false,
        )
    }
}
