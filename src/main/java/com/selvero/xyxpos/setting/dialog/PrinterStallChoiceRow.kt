/*
 * Builds parts of the printer stall dialog: a row for one choice, a button filled with a gradient,
 * and a pure function that reduces the user's pick to the ids that get stored. The two composables
 * keep no state. They only draw what they are given and pass taps to the caller's lambdas, so the
 * selection lives with the caller, which can run its picked set through
 * normalizePrinterStallSelection before saving.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.data.shop.ShopStallEntity
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogRadioIndicator

/**
 * One choice of the printer stall dialog: a title that selects it and, when [showAddButton], an
 * add button that takes part only while [addEnabled].
 */
@Composable
fun PrinterStallChoiceRow(
    title: String?,
    showAddButton: Boolean,
    selected: Boolean,
    onTitleClick: () -> Unit,
    onAddClick: () -> Unit,
    showSelectionMark: Boolean = true,
    addEnabled: Boolean = true,
) {
    // The row itself is not clickable. Only the radio mark, the title text and the add button
    // respond, so a tap on the row's padding does nothing.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF9FAFB), RoundedCornerShape(sdp(10)))
            .padding(horizontal = sdp(20), vertical = sdp(12)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(sdp(12)),
    ) {
        // When the mark is hidden, selected has no visible effect, but the title still calls
        // onTitleClick.
        if (showSelectionMark) {
            CoreDialogRadioIndicator(
                selected = selected,
                onClick = onTitleClick,
            )
        }
        // weight(1f) gives the title all the width that is left, which pushes the add button to
        // the right edge. A null title draws as empty text that still takes clicks.
        Text(
            text = title.orEmpty(),
            modifier = Modifier
                .weight(1f)
                .clickable(onClick = onTitleClick),
            color = Color(0xFF111827),
            fontSize = ssp(24),
        )
        if (showAddButton) {
            // A disabled add button is still drawn, in grey, and clickable(enabled = false)
            // ignores its taps. clickable comes before padding, so the padded area counts as part
            // of the touch target.
            Box(
                modifier = Modifier
                    .background(
                        if (addEnabled) Color(0xFFFF6B00) else Color(0xFFD1D5DB),
                        RoundedCornerShape(sdp(8))
                    )
                    .clickable(enabled = addEnabled, onClick = onAddClick)
                    .padding(horizontal = sdp(16), vertical = sdp(6)),
                contentAlignment = Alignment.Center,
            ) {
                Text(text = "+", color = Color.White, fontSize = ssp(24), fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * A dialog button filled with a vertical gradient from [top] to [bottom].
 */
@Composable
fun PrinterCriticalDialogButton(
    text: String,
    top: Color,
    bottom: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The caller's modifier is applied first, so any size or weight it sets holds before the
    // gradient and the click area.
    Box(
        modifier = modifier
            .background(Brush.verticalGradient(listOf(top, bottom)), RoundedCornerShape(sdp(10)))
            .clickable(onClick = onClick)
            .padding(horizontal = sdp(20), vertical = sdp(10)),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = text, color = Color.White, fontSize = ssp(22), fontWeight = FontWeight.Medium)
    }
}

/**
 * The stall ids to store: none when every stall prints, else only the picked ids that are still
 * among [stalls] (a picked stall that was removed meanwhile drops out).
 */
fun normalizePrinterStallSelection(
    printAll: Boolean,
    selectedIds: Set<Long>,
    stalls: List<ShopStallEntity>,
): Set<Long> {
    if (printAll) return emptySet()
    // A set makes each membership check in the filter below a hash lookup instead of a scan of the
    // list.
    val available = stalls.map { it.id }.toSet()
    // For example, selectedIds {1, 5} with stalls 1, 2 and 3 gives {1}. With no stalls left, any
    // pick gives an empty set.
    return selectedIds.filter { it in available }.toSet()
}
