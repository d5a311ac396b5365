/*
 * Draws the empty-state body that CoreEmptyView places inside BoxWithConstraints: an icon, a title
 * and, when present, a subtitle, stacked and centred in one column. All values are fixed at
 * construction, and invoke reads only the box's constraints. When the height is bounded, the icon
 * shrinks to fit and the column scrolls; when it is unbounded, both are left as given.
 */
package com.selvero.xyxpos.core.ui.widght

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.text.CoreAutoSizeTextRole

/** [CoreEmptyView] 中 BoxWithConstraints 的内容：图标、标题与可选的副标题。 */
internal class CoreEmptyViewBoxContent(
    private val iconSize: Float,
    private val iconRes: Int,
    private val titleColor: Color,
    private val title: String,
    private val titleShade: Color,
    private val subtitle: String,
    private val subtitleColor: Color,
    private val subtitleTint: Color,
) {

    /**
     * Must be called from the BoxWithConstraints content lambda, because it reads that scope's
     * constraints and maxHeight.
     */
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // 高度有界时，图标不超过最大高度的 40%（且不小于 24dp），内容可纵向滚动
        val scrollEnabled = scope.constraints.hasBoundedHeight
        val adjustedIconSize = if (scrollEnabled) {
            // Example: iconSize 120 and maxHeight 200dp give 80dp, which is smaller than 120, so
            // the result is 80. With maxHeight 40dp, the cap of 16dp is raised to 24dp, giving 24.
            // With iconSize 20, minOf keeps 20.
            minOf(iconSize.dp, (scope.maxHeight * 0.4f).coerceAtLeast(24.dp)).value
        } else {
            // With unbounded height there is no height to scale against, so the requested size is
            // used as is.
            iconSize
        }
        // verticalScroll is added only under a bounded height, so the column never tries to scroll
        // inside a parent that measures it with unlimited height.
        val layoutModifier = Modifier
            .fillMaxSize()
            .then(if (scope.constraints.hasBoundedHeight) Modifier.verticalScroll(rememberScrollState()) else Modifier)
        Column(
            modifier = layoutModifier,
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Image(
                painter = painterResource(id = iconRes),
                contentDescription = null,
                modifier = Modifier.size(adjustedIconSize.dp),
            )
            CoreAutoSizeText(
                text = title,
                modifier = Modifier.fillMaxWidth(),
                fontSize = ssp(16),
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                maxLines = 2,
                color = titleColor,
                tint = titleShade,
                role = CoreAutoSizeTextRole.SECONDARY_TITLE,
            )
            // A subtitle that is empty or only whitespace drops both the text and its 10-unit top
            // padding.
            if (subtitle.isNotBlank()) {
                CoreAutoSizeText(
                    text = subtitle,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = sdp(10)),
                    fontSize = sspAtLeast(8f, 16),
                    textAlign = TextAlign.Center,
                    maxLines = 3,
                    color = subtitleColor,
                    tint = subtitleTint,
                    role = CoreAutoSizeTextRole.SUPPORTING,
                )
            }
        }
    }
}
