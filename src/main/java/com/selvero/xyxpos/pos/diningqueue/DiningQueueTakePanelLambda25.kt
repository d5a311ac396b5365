/*
 * Draws an input row with a leading icon and a field area that fills the rest of the width. The
 * class implements a composable `() -> Unit`, so it can be passed directly into a composable slot.
 * `value` is only used to decide whether the placeholder shows. The actual field is drawn by
 * `content`.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast

/**
 * `iconRes` is a drawable resource id, and `fontSize` applies only to the placeholder text.
 */
@Suppress("ktlint:standard:function-naming")
internal class DiningQueueTakePanelLambda25(
    private val minHeight: Float,
    private val iconRes: Int,
    private val value: String,
    private val placeholder: String,
    private val fontSize: TextUnit,
    private val content: @Composable () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // `heightIn` sets only a minimum, so the row can grow taller than `minHeight`. For
        // example, 48f gives a height of at least 48.dp.
        val modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(minHeight.dp)
                .padding(horizontal = sdpAtLeast(8.0f, 26), vertical = 0.dp)
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(sdpAtLeast(6.0f, 20)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The null description marks the icon as decorative for accessibility.
            Icon(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(sdpAtLeast(14.0f, 32)),
                tint = Color.Unspecified,
            )
            // The placeholder is shown under the content while no value is entered.
            Box(modifier = Modifier.weight(1.0f, true), contentAlignment = Alignment.TopStart) {
                // Only a truly empty string shows the placeholder, so a value of " " hides it.
                if (value.isEmpty()) {
                    QueueText(
                        text = placeholder,
                        color = QueuePlaceholder,
                        fontSize = fontSize,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // `content` is drawn after the placeholder, so it sits on top of it in the Box.
                // The weight with fill=true gives this area all the width the icon does not use.
                content.invoke()
            }
        }
    }
}
