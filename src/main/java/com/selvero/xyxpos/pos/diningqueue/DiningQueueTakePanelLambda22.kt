/*
 * Draws one dining-queue keypad key as a rounded, clickable tile. The class holds the styling and
 * callback shared by every key, and `invoke` is called once per key with the key string and the
 * cell's modifier. The key string picks the content: "erase" shows a backspace icon, "clear" shows
 * localized text, and any other key shows its own string. A tap always passes the raw key to
 * `onKey`, never the displayed label, so callers receive "clear" whatever the translation is.
 */
package com.selvero.xyxpos.pos.diningqueue

import com.selvero.xyxpos.core.ui.button.CoreActionButtonText
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.diningqueue.DiningQueueTextStyle
import com.selvero.xyxpos.ordersystem.advertisement.R


/**
 * `size` is the tile height in dp and `shape` clips the tile. `enabled` turns clicks off without
 * changing the look. `iconDescription` is used only by the erase key and `fontSize` only by
 * ordinary keys.
 */
@Suppress("ktlint:standard:function-naming")
internal class DiningQueueTakePanelLambda22(
    private val size: Float,
    private val shape: RoundedCornerShape,
    private val enabled: Boolean,
    private val onKey: (String) -> Unit,
    private val iconDescription: String,
    private val fontSize: TextUnit,
) {
    /**
     * `cell` comes from the caller and is applied first, so the caller's width or weight comes
     * before the fixed height.
     */
    @Composable
    operator fun invoke(key: String, cell: Modifier) {
        // Only "clear" is translated. The test tag and the callback keep using `key`, so a tag
        // reads like "dining-queue-key-clear" in any locale.
        val label =
            if (key == "clear") {
                stringResource(R.string.pos_clear)
            } else {
                key
            }
        // The erase key gets a light tinted background, all other keys the tile colour.
        val container = if (key == "erase") Color(0xFFFFF1EF) else QueueTile
        // `clip` comes before `background` and `clickable`, so the fill and the press ripple stay
        // inside the rounded shape. The padding is added after `clickable`, so the padded edge
        // still responds to taps.
        Box(
            modifier =
                cell
                    .height(size.dp)
                    .testTag("dining-queue-key-$key")
                    .clip(shape)
                    .background(container)
                    .clickable(
                        enabled = enabled,
                        role = Role.Button,
                        onClick = { onKey(key) },
                    ).padding(horizontal = sdpAtLeast(2.0f, 4), vertical = 0.dp),
            contentAlignment = Alignment.Center,
        ) {
            // "erase" is checked first and never uses `label`. Its only accessible text is
            // `iconDescription`.
            if (key == "erase") {
                // `Color.Unspecified` keeps the drawable's own colours instead of tinting it.
                Icon(
                    painter = painterResource(R.drawable.pickup_backspace),
                    contentDescription = iconDescription,
                    modifier = Modifier.size(sdpAtLeast(16.0f, 36)),
                    tint = Color.Unspecified,
                )
            } else if (key == "clear") {
                // "clear" uses a fixed `sspAtLeast` size and ignores the constructor's `fontSize`.
                CoreActionButtonText(
                    text = label,
                    color = QueueInk,
                    fontSize = sspAtLeast(10.0f, 24),
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                    softWrap = false,
                    style = DiningQueueTextStyle,
                )
            } else {
                // Digits and any other keys show the key text as it is, in the caller's
                // `fontSize`.
                QueueText(
                    text = label,
                    color = QueueInk,
                    fontSize = fontSize,
                )
            }
        }
    }
}
