/*
 * Option chips, equal-width chip grids and the customer display mode picker used on the settings
 * pages. SettingOptionGroupCard hands its group to SettingOptionGrid, which places the options
 * with CoreEqualWidthSelectionGrid and draws each one with SettingChipItem. Selection comes only
 * from each option's or mode's selected flag, and clicks are passed up to the caller, so nothing
 * here changes the selection itself. The mode panel checks the window orientation on each
 * composition and stacks its cards in portrait or lays them side by side in landscape.
 */
@file:JvmMultifileClass
@file:JvmName("DmsSettingEntryKt")

package com.selvero.xyxpos.setting.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.pickup.CoreEqualWidthSelectionGrid
import com.selvero.xyxpos.core.ui.text.CoreAutoSizeTextRole
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.setting.bean.SettingDisplayModeUiState
import com.selvero.xyxpos.setting.bean.SettingOptionGroupUiState
import com.selvero.xyxpos.setting.bean.SettingOptionUiState

// The option chips, option grid and card, and the customer display mode panel, split out of
// DmsSettingEntry.kt (same JVM facade).
@Composable
fun SettingChipItem(
    option: SettingOptionUiState,
    modifier: Modifier,
    onClick: (() -> Unit)?,
) {
    // The option's selected flag alone decides the chip's fill, its border and its text colour.
    val selected = option.selected
    val chipShape = RoundedCornerShape(6.sdp())
    // Selected chips fill orange with a zero-width border. Unselected chips are transparent with a
    // 1-unit grey outline.
    val chipModifier = modifier
        .defaultMinSize(minHeight = 64.sdp())
        .background(if (selected) Color(0xFFFF5C00) else Color.Transparent, chipShape)
        .border(
            if (selected) 0.sdp() else 1.sdp(),
            color = if (selected) Color.Transparent else Color(0xFFE5E7EB),
            shape = chipShape,
        )
    // A null onClick adds no clickable at all, so the chip then shows no press feedback and
    // exposes no click action.
    val clickableModifier = if (onClick != null) {
        Modifier.clickable(onClick = onClick)
    } else {
        Modifier
    }
    // Click is added after background and border but before padding, so the whole outlined chip is
    // the touch target.
    Box(
        modifier = chipModifier
            .then(clickableModifier)
            .padding(horizontal = 12.sdp(), vertical = 14.sdp()),
        contentAlignment = Alignment.Center,
    ) {
        // The equal-width selection text's own layout (full width, centred, up to three lines,
        // action role) with the chip's text colour.
        CoreAutoSizeText(
            text = option.label,
            modifier = Modifier.fillMaxWidth(),
            color = if (selected) Color.White else Color(0xFF333333),
            fontSize = 24.ssp(),
            minFontSize = sspAtLeast(8f, 18),
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            maxLines = 3,
            role = CoreAutoSizeTextRole.ACTION,
        )
    }
}

/**
 * Modes are drawn in list order, and each card's click passes its own mode, so the caller decides
 * what becomes selected. An empty list leaves only the heading.
 */
@Composable
fun SettingCustomerDisplayModePanel(
    modes: List<SettingDisplayModeUiState>,
    onModeClick: (SettingDisplayModeUiState) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(10.sdp()))
            .padding(40.sdp()),
        verticalArrangement = Arrangement.spacedBy(24.sdp()),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.setting_ui_display_mode),
            color = Color(0xFF0A0A0A),
            fontSize = 28.ssp(),
            fontWeight = FontWeight.Medium,
            lineHeight = 42.ssp(),
        )
        // The orientation is read during composition, so rotating the window switches between the
        // two layouts on the next recomposition.
        if (isPortraitWindow()) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(16.sdp()),
                horizontalAlignment = Alignment.Start,
            ) {
                // In portrait every card spans the full width, with 16 units between cards.
                modes.forEach { mode ->
                    SettingDisplayModeCardItem(
                        mode = mode,
                        onClick = { onModeClick(mode) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        } else {
            // IntrinsicSize.Min together with fillMaxHeight makes all mode cards as tall as the
            // tallest one in landscape.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(24.sdp()),
                verticalAlignment = Alignment.Top,
            ) {
                // weight(1f) shares the row equally once the 24-unit gaps are taken out. For
                // example, three modes split the width minus 48 into three equal parts.
                modes.forEach { mode ->
                    SettingDisplayModeCardItem(
                        mode = mode,
                        onClick = { onModeClick(mode) },
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                    )
                }
            }
        }
    }
}

/**
 * Selection shows as a tinted background and a 2-unit accent border. clickable comes before
 * defaultMinSize and padding, so the whole card, at least 123 units tall, responds to taps.
 */
@Composable
fun SettingDisplayModeCardItem(
    mode: SettingDisplayModeUiState,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val selected = mode.selected
    Column(
        modifier = modifier
            .background(
                color = Color(if (selected) 0xFFFFF0E5 else 0xFFF9FAFB),
                shape = RoundedCornerShape(10.sdp()),
            )
            .border(
                width = 2.sdp(),
                color = Color(if (selected) 0xFFFF5C00 else 0xFFE5E7EB),
                shape = RoundedCornerShape(10.sdp()),
            )
            .clickable(onClick = onClick)
            .defaultMinSize(minHeight = 123.sdp())
            .padding(horizontal = 26.sdp(), vertical = 26.sdp()),
        verticalArrangement = Arrangement.spacedBy(8.sdp()),
        horizontalAlignment = Alignment.Start,
    ) {
        // The title is kept to one line and cut off with an ellipsis if it still does not fit. The
        // description below it has no line limit and wraps.
        CoreAutoSizeText(
            text = mode.title,
            color = Color(0xFF0A0A0A),
            fontSize = 24.ssp(),
            minFontSize = 20.ssp(),
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = TextStyle(lineHeight = 36.ssp()),
        )
        // The description's line height is 27 for an 18-unit font, giving 1.5 spacing.
        Text(
            text = mode.description,
            color = Color(0xFF666666),
            fontSize = 18.ssp(),
            lineHeight = 27.ssp(),
        )
    }
}

/**
 * Each chip fills its equal-width cell. Without an itemHeight, a chip takes the height of its
 * content but is never shorter than the 64-unit minimum that SettingChipItem sets.
 */
@Composable
fun SettingOptionGrid(
    group: SettingOptionGroupUiState,
    columns: Int,
    spacing: Dp,
    onSelected: ((SettingOptionUiState) -> Unit)?,
    itemHeight: Dp? = null,
) {
    // One spacing between chips both across and down; with an itemHeight each chip is that tall.
    // Without onSelected the chips take no clicks.
    CoreEqualWidthSelectionGrid(
        items = group.options,
        columns = columns,
        horizontalSpacing = spacing,
        verticalSpacing = spacing,
    ) { option: SettingOptionUiState, cellModifier: Modifier ->
        SettingChipItem(
            option = option,
            modifier = cellModifier.fillMaxWidth().then(if (itemHeight != null) Modifier.height(itemHeight) else Modifier),
            onClick = onSelected?.let { select -> { select(option) } },
        )
    }
}

@Composable
fun SettingOptionGroupCard(
    group: SettingOptionGroupUiState,
    modifier: Modifier = Modifier,
    onSelected: (SettingOptionUiState) -> Unit,
    itemHeight: Dp? = null,
) {
    // fillMaxWidth comes first and the caller's modifier is appended after it.
    Surface(
        modifier = Modifier.fillMaxWidth().then(modifier),
        shape = RoundedCornerShape(10.sdp()),
        color = Color.White,
    ) {
        Column {
            // The title has no explicit style, so it uses the surrounding default text style.
            Text(text = group.title)
            // Column count equals the option count, so every option sits in one row of equal-width
            // chips.
            SettingOptionGrid(
                group = group,
                columns = group.options.size,
                spacing = 16.sdp(),
                onSelected = onSelected,
                itemHeight = itemHeight ?: 64.sdp(),
            )
        }
    }
}
