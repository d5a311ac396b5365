/*
 * Draws two small stateless buttons: a category chip that can be selected as a tab, and a header
 * button whose colours depend on primary and enabled. The selection, the enabled flags and the
 * click action all come from the caller. JvmMultifileClass together with the shared JvmName puts
 * these top-level functions into one RecoveryTasksDialogKt facade class, along with the other
 * files that use that name.
 */
@file:JvmMultifileClass
@file:JvmName("RecoveryTasksDialogKt")

package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.button.CoreActionButtonText

// The background category chip and the recovery header button, split out of
// RecoveryTasksDialogVariants.kt (same JVM facade) since they compile as they are.
@Composable
fun BackgroundCategoryChip(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // selectable with Role.Tab reports the selected state to accessibility services. When enabled
    // is false, taps are ignored, but the colours still follow selected alone. The height has only
    // a floor, so a longer label can make the chip taller.
    Surface(
        modifier = Modifier
            .heightIn(min = sdpAtLeast(44.0f, 48))
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.Tab,
                onClick = onClick
            ),
        shape = RoundedCornerShape(sdp(24)),
        color = if (selected) Color(0xFFFFF0E8) else Color(0xFFF3F4F6),
        border = if (selected) BorderStroke(sdp(1), Color(0xFFFF5C00)) else null
    ) {
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier.padding(
                horizontal = sdp(16.0f),
                vertical = sdp(8.0f)
            )
        ) {
            // Selection shows in three ways at once: the fill colour, the orange border and a
            // SemiBold label.
            CoreActionButtonText(
                text = label,
                fontSize = ssp(13),
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium
            )
        }
    }
}

/**
 * enabled only changes colours. Clicks depend on primary alone, so a primary button with enabled
 * false still calls onClick.
 */
@Composable
fun RecoveryHeaderButton(
    label: String,
    primary: Boolean,
    enabled: Boolean = false,
    onClick: () -> Unit,
    modifier: Modifier
) {
    // Non-primary wins over enabled, so a non-primary button is always grey whatever enabled says.
    val containerColor = when {
        !primary -> Color(0xFFF1F2F4)
        // Primary and enabled gives red text on pale red. Primary but not enabled gives orange
        // text on pale orange.
        enabled -> Color(0xFFFFE9E7)
        else -> Color(0xFFFFEEE5)
    }
    val contentColor = when {
        !primary -> Color(0xFF9A9DA3)
        enabled -> Color(0xFFD92D20)
        else -> Color(0xFFFF5C00)
    }
    // Passing primary as clickable's enabled flag makes a non-primary button both grey and
    // unresponsive to taps.
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .heightIn(min = sdpAtLeast(44.0f, 60))
            .background(containerColor, RoundedCornerShape(sdp(6)))
            .clickable(
                enabled = primary,
                onClick = onClick
            )
            .padding(horizontal = sdp(10), vertical = sdp(8))
    ) {
        CoreActionButtonText(
            text = label,
            color = contentColor,
            fontSize = ssp(20),
            fontWeight = FontWeight.SemiBold
        )
    }
}
