/*
 * Small controls for the settings screen, none of which holds state of its own: each one draws
 * what it is given and reports taps through callbacks. The navigation item reads the window
 * orientation on every composition and derives its fill, content colour, icon tint, border and
 * minimum height from it. The same state therefore shows as a bordered tile in portrait and as a
 * tinted row in landscape. The toggle only shows the checked value it receives, and the caller
 * must store the value it reports back.
 */
@file:JvmMultifileClass
@file:JvmName("DmsSettingEntryKt")

package com.selvero.xyxpos.setting.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.ui.adapt.currentComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.setting.bean.SettingNavigationItemUiState

@Composable
fun PendingPrintTasksButton(
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the 16 units of horizontal padding are part of the tap
    // area around the label.
    Box(
        modifier = Modifier
            .heightIn(min = sdpAtLeast(44f, 44))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.sdp()),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = stringResource(R.string.setting_pending_prints),
            color = Color(0xFFFF5C00),
            fontSize = 20.ssp(),
        )
    }
}

@Composable
fun SettingInfoNoticeLine(text: String) {
    // The part up to the first full-width or ASCII colon is shown in bold.
    val annotated = remember(text) {
        // Takes whichever colon, full-width or ASCII, comes first. Example: "Tip：a:b" puts "Tip："
        // in bold and leaves "a:b" plain. With no colon the whole text is plain.
        val separatorIndex = sequenceOf(text.indexOf('\uff1a'), text.indexOf(':'))
            .filter { it >= 0 }
            .minOrNull()
        buildAnnotatedString {
            if (separatorIndex == null) {
                append(text)
            } else {
                withStyle(SpanStyle(color = Color(0xFF475569), fontWeight = FontWeight.Bold)) {
                    // The colon itself is included in the bold span.
                    append(text.substring(0, separatorIndex + 1))
                }
                // The colon is a character of text, so separatorIndex + 1 is at most text.length
                // and both substrings stay in range. A colon as the last character leaves an empty
                // plain part.
                append(text.substring(separatorIndex + 1))
            }
        }
    }
    // This base colour applies to the plain part only, because the bold span carries its own
    // colour.
    Text(
        text = annotated,
        color = Color(0xFF64748B),
        fontSize = 20.ssp(),
        lineHeight = 36.ssp(),
    )
}

@Composable
fun SettingNavigationItem(
    state: SettingNavigationItemUiState,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val portrait = isPortraitWindow()
    val itemShape = RoundedCornerShape(8.sdp())
    // The branches are checked in order, so portrait && selected must come before the plain
    // portrait case. The four cases are: portrait selected uses the selected fill, portrait
    // unselected is white, landscape selected is a light tint, and landscape unselected is
    // transparent.
    val background = when {
        portrait && selected -> Color(0xFFC2410C)
        portrait -> Color.White
        selected -> Color(0xFFFFF0E5)
        else -> Color.Transparent
    }
    val foreground = when {
        portrait && selected -> Color.White
        portrait -> Color(0xFF344054)
        selected -> Color(0xFFFF5C00)
        else -> Color(0xCC364153)
    }
    // In portrait the height scales with the auto-size factor but never drops below 44dp. Example:
    // factor 0.5 gives 41.5, raised to 44dp. Landscape applies no floor.
    val minHeight = if (portrait) {
        (83f * currentComposeAutoSize().scaleFactor).coerceAtLeast(44f).dp
    } else {
        83.sdp()
    }
    // Only portrait draws a 1-unit border. It is grey when unselected, and when selected it
    // matches the fill so it blends in. clickable comes after background and border but before
    // padding, so the whole tile is the tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = minHeight)
            .background(background, itemShape)
            .then(if (portrait) Modifier.border(1.sdp(), if (!selected) Color(0xFFD0D5DD) else background, itemShape) else Modifier)
            .clickable(onClick = onClick)
            .padding(horizontal = 24.sdp()),
        horizontalArrangement = Arrangement.spacedBy(16.sdp()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative (no content description), because the title carries the meaning.
        // Portrait reuses the foreground colour, while landscape uses a separate grey when
        // unselected, so there the icon and the title can differ.
        Icon(
            painter = painterResource(state.iconRes),
            contentDescription = null,
            modifier = Modifier.size(32.sdp()),
            tint = if (portrait) {
                foreground
            } else if (selected) {
                Color(0xFFFF5C00)
            } else {
                Color(0xFF667085)
            },
        )
        // weight(1f) gives the title all the width left after the icon and the 16-unit spacing.
        CoreAutoSizeText(
            text = state.title,
            modifier = Modifier.weight(1f),
            color = foreground,
            fontSize = 26.ssp(),
            minFontSize = 18.ssp(),
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
fun SettingToggleSwitch(
    checked: Boolean,
    modifier: Modifier = Modifier,
    onCheckedChange: ((Boolean) -> Unit)? = null,
) {
    // Track height 48 minus 4 padding on each side leaves exactly 40 for the thumb.
    val trackWidth = 84.sdp()
    // When onCheckedChange is null, no clickable is added and the switch is display-only. A tap
    // reports !checked, and the thumb moves only after the caller passes the new value back in.
    Box(
        modifier = modifier
            .width(trackWidth)
            .height(48.sdp())
            .background(Color(if (checked) 0xFFFF5C00 else 0xFFE5E7EB), RoundedCornerShape(100.sdp()))
            .then(if (onCheckedChange != null) Modifier.clickable { onCheckedChange(!checked) } else Modifier)
            .padding(4.sdp(), 4.sdp()),
    ) {
        // Horizontally the padded track is 84 - 8 = 76 units wide, so the 40-unit thumb moves 36
        // units between the start and end positions.
        Box(
            modifier = Modifier
                .align(if (checked) Alignment.CenterEnd else Alignment.CenterStart)
                .size(40.sdp())
                .background(Color.White, CircleShape),
        )
    }
}
