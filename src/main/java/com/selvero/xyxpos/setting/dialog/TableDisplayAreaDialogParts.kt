/*
 * Compose pieces of a dialog for choosing which table areas are displayed: a pill action button, a
 * fixed-size loading placeholder, a radio-style mode row, and a height-capped list with one
 * checkbox row per area. None of them keeps state. Selection arrives as `selected` or as the
 * `checked` id set, and each tap is only passed up through a callback, so the caller must update
 * its state for a change to show. The file annotations merge these top-level functions into the
 * RecoveryTasksDialogKt facade class for Java callers.
 */
@file:JvmMultifileClass
@file:JvmName("RecoveryTasksDialogKt")

package com.selvero.xyxpos.setting.dialog

import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.data.desk.DeskAreaEntity
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.button.CoreActionButtonText
import com.selvero.xyxpos.core.ui.button.CoreButtonTokens
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCheckboxIndicator
import com.selvero.xyxpos.core.ui.dialog.CoreDialogRadioIndicator
import com.selvero.xyxpos.ordersystem.advertisement.R

@Composable
fun TableDisplayAreaDialogButton(
    text: String,
    backgroundColor: Color,
    textColor: Color,
    onClick: () -> Unit,
) {
    // The start padding comes before background and clickable, so that gap lies outside the pill
    // and takes no taps. The later padding comes after clickable, so the whole pill, text margins
    // included, reacts to a tap.
    Box(
        modifier = Modifier
            .padding(start = sdp(16))
            .background(
                color = backgroundColor,
                shape = CoreButtonTokens.PillShape,
            )
            .heightIn(min = sdpAtLeast(44f, 60))
            .clickable(onClick = onClick)
            .padding(horizontal = sdp(32), vertical = sdp(14)),
        contentAlignment = Alignment.Center,
    ) {
        // loading is fixed to false, so this button never shows a loading state and always shows
        // text.
        CoreActionButtonText(
            text = text,
            color = textColor,
            fontWeight = FontWeight.Medium,
            loading = false,
        )
    }
}

@Composable
fun TableDisplayAreaLoadingView() {
    // The fixed height of sdp(160) keeps the placeholder the same size whatever the text length.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(sdp(160))
            .background(
                color = Color(0xFFF9FAFB),
                shape = RoundedCornerShape(sdp(10)),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The text size uses ssp, while the box dimensions use sdp.
        Text(
            text = stringResource(R.string.setting_loading_table_area),
            color = Color(0xFF6B7280),
            fontSize = ssp(22),
        )
    }
}

@Composable
fun TableDisplayAreaModeRow(
    title: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // Padding comes after clickable, so the whole padded area takes taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = Color(0xFFF9FAFB),
                shape = RoundedCornerShape(sdp(10))
            )
            .clickable(onClick = onClick)
            .padding(horizontal = sdp(20), vertical = sdp(14)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(sdp(12))
    ) {
        // The indicator gets the same callback as the row, so a tap on either reports one click.
        // The caller owns the selection and sets `selected`.
        CoreDialogRadioIndicator(
            selected = selected,
            onClick = onClick,
        )
        // No maxLines is set, so a long title wraps onto more lines instead of being cut.
        Text(
            text = title,
            color = Color(0xFF111827),
            fontSize = ssp(26),
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * `checked` holds the ids of selected areas. Ids missing from `areas` are never drawn.
 */
@Composable
fun TableDisplayAreaOptionList(
    areas: List<DeskAreaEntity>,
    checked: Set<Long>,
    onToggleArea: (Long) -> Unit
) {
    // The height is capped, so a long area list scrolls inside the dialog instead of stretching
    // it.
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = sdp(360)),
        verticalArrangement = Arrangement.spacedBy(sdp(10))
    ) {
        // Keys are area ids, so each row keeps its identity when the list changes. Ids must be
        // unique, because LazyColumn rejects duplicate keys.
        items(areas, key = { area -> area.id }) { area ->
            val areaId = area.id
            // The id is read into a local, so each row's lambda reports its own area's id. The
            // list only reports the id; adding or removing it from `checked` is the caller's job.
            TableDisplayAreaOptionRow(
                area = area,
                checked = areaId in checked,
                onClick = { onToggleArea(areaId) }
            )
        }
    }
}

@Composable
fun TableDisplayAreaOptionRow(
    area: DeskAreaEntity,
    checked: Boolean,
    onClick: () -> Unit
) {
    // This is the same tap layout as the mode row: clickable comes before padding, so the whole
    // padded white row toggles the area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = Color(0xFFFFFFFF),
                shape = RoundedCornerShape(sdp(10))
            )
            .clickable(onClick = onClick)
            .padding(horizontal = sdp(20), vertical = sdp(12)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(sdp(12))
    ) {
        // The checkbox ignores the new value it is given and calls the row's onClick. A tap on the
        // box therefore toggles the area exactly as a tap on the row does, and the drawn state
        // still comes only from `checked`.
        CoreDialogCheckboxIndicator(
            checked = checked,
            onCheckedChange = { onClick() }
        )
        // A null name becomes an empty string, and an empty or blank name such as "  " falls
        // through to the fallback.
        Text(
            text = area.name.orEmpty().ifBlank {
                // The fallback formats the area id into a resource string, so an unnamed area with
                // id 7 shows that string filled with 7.
                stringResource(R.string.setting_unnamed_region_format, area.id)
            },
            color = Color(0xFF111827),
            fontSize = ssp(24)
        )
    }
}
