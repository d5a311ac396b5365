/*
 * Pill-shaped action buttons for the printer dialogs in three looks: a grey-outlined neutral one,
 * an orange-outlined one, and a filled orange primary one that can be disabled. Each is a Box
 * whose modifier chain bounds the width, sets a minimum height through sdpAtLeast, paints the
 * border and fill, makes the whole padded area clickable and centres a CoreActionButtonText.
 * JvmMultifileClass and JvmName put these top-level functions into the same PrinterConfigDialogKt
 * class as the other printer dialog files.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:JvmMultifileClass
@file:JvmName("PrinterConfigDialogKt")

package com.selvero.xyxpos.setting.dialog

import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.button.CoreActionButtonText
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width

/**
 * Unlike the other two buttons, modifier has no default here, so every caller must pass one.
 */
@Composable
internal fun PrinterDialogNeutralButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier
) {
    // The caller's modifier comes first, so any size or weight it sets is applied before the 154
    // to 220 sdp width bound. A 999 sdp corner radius is larger than any height these buttons
    // reach, and Compose shrinks oversized corners to fit, so the ends are fully rounded.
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
        CoreActionButtonText(
            text = text,
            color = Color(0xFF4B5563),
            fontSize = 24.ssp,
            minFontSize = 17.ssp,
            fontWeight = FontWeight.Medium
        )
    }
}

@Composable
fun PrinterDialogOutlineButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Same chain as the neutral button, but with a 172 sdp minimum width like the primary button
    // and an orange border and text.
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
            fontSize = 24.ssp,
            minFontSize = 17.ssp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
internal fun PrinterDialogPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // When enabled is false, the fill turns grey and clickable ignores taps, while the text stays
    // white. clickable comes before padding, so the padding also counts as touch area.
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
            color = Color.White,
            fontSize = 24.ssp(),
            minFontSize = 17.ssp(),
            fontWeight = FontWeight.SemiBold
        )
    }
}
