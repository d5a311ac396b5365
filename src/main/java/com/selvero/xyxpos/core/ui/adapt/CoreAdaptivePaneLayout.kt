/*
 * Arranges two content panes, and rows of items, differently for portrait and landscape windows,
 * using isPortraitWindow, which prefers a host-supplied orientation over the system one. In
 * portrait, CoreAdaptiveSplitLayout either stacks the panes or shows one at a time, and wraps each
 * pane in CorePortraitContentScope. That scope overrides LocalDensity so content laid out for a
 * reference width in dp fills the real width. In landscape, the panes sit side by side at the
 * normal density, sized by weights or by a fixed main width. CoreAdaptiveFlowRow wraps its items
 * only in portrait.
 */
package com.selvero.xyxpos.core.ui.adapt

import android.content.res.Configuration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

/**
 * 判断当前窗口是否为竖屏。
 *
 * 优先使用宿主注入的方向；未注入时按系统配置的屏幕方向判断。
 */
@Composable
fun isPortraitWindow(): Boolean =
    LocalComposeWindowMetrics.current.portraitHost ?: (LocalConfiguration.current.orientation == Configuration.ORIENTATION_PORTRAIT)

/**
 * Weights passed to Compose must be positive, so splitRatio must lie strictly between 0 and 1.
 * When primaryMinimumTrackWidth is null, mainWeight must do the same. For example, splitRatio 0.6
 * gives the main pane 60% of the height left after the gap.
 */
@Composable
fun CoreAdaptiveSplitLayout(
    modifier: Modifier,
    primaryMinimumTrackWidth: Float?,
    mainWeight: Float,
    sideReferenceWidth: Float,
    splitRatio: Float,
    contentGap: Float,
    showCompactTopActions: Boolean? = null,
    onOpenCompactOrders: () -> Unit = {},
    mainContent: @Composable (Modifier) -> Unit,
    sideContent: @Composable (Modifier) -> Unit,
) {
    if (isPortraitWindow()) {
        // A non-null flag selects single-pane mode, where true shows the side pane and false shows
        // the main pane. A null flag stacks both panes instead.
        if (showCompactTopActions != null) {
            // 竖屏单窗格：按开关在主内容与侧边内容之间切换
            Column(
                modifier = modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The button is the only place onOpenCompactOrders is used, so that callback is
                // ignored unless the flag is true.
                if (showCompactTopActions) {
                    TextButton(
                        onClick = onOpenCompactOrders,
                        modifier = Modifier.heightIn(min = sdpAtLeast(44f, 44)),
                        contentPadding = PaddingValues(
                            horizontal = sdp(12f),
                            vertical = sdp(8f),
                        ),
                    ) {
                        Text("订单列表")
                    }
                }
                // The reference width follows whichever pane is shown: sideReferenceWidth for the
                // side pane, the fixed 1032f for the main pane.
                CorePortraitContentScope(
                    referenceWidth = if (showCompactTopActions) sideReferenceWidth else 1032f,
                    modifier = Modifier.fillMaxWidth().weight(1f),
                ) {
                    if (showCompactTopActions) {
                        sideContent(Modifier.fillMaxSize())
                    } else {
                        mainContent(Modifier.fillMaxSize())
                    }
                }
            }
        } else {
            // Both panes share the height left after one contentGap.
            Column(
                modifier = modifier,
                verticalArrangement = Arrangement.spacedBy(sdp(contentGap)),
                horizontalAlignment = Alignment.Start,
            ) {
                CorePortraitContentScope(
                    referenceWidth = 1032f,
                    modifier = Modifier.fillMaxWidth().weight(splitRatio),
                ) { mainContent(Modifier.fillMaxSize()) }
                CorePortraitContentScope(
                    referenceWidth = sideReferenceWidth,
                    modifier = Modifier.fillMaxWidth().weight(1f - splitRatio),
                ) { sideContent(Modifier.fillMaxSize()) }
            }
        }
    } else {
        // Landscape applies no density override, so both panes use the normal density.
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(sdp(contentGap)),
            verticalAlignment = Alignment.Top,
        ) {
            // With a fixed main width, the side box is the only weighted child, so it takes all
            // the remaining width. Otherwise the two boxes split the width as mainWeight to 1 -
            // mainWeight.
            Box(
                modifier = if (primaryMinimumTrackWidth != null) {
                    Modifier.width(sdp(primaryMinimumTrackWidth)).fillMaxHeight()
                } else {
                    Modifier.weight(mainWeight, fill = true).fillMaxHeight()
                },
                contentAlignment = Alignment.TopStart,
            ) {
                mainContent(Modifier.fillMaxSize())
            }
            Box(
                modifier = Modifier.weight(if (primaryMinimumTrackWidth != null) 1f else 1f - mainWeight, fill = true).fillMaxHeight(),
                contentAlignment = Alignment.TopStart,
            ) {
                sideContent(Modifier.fillMaxSize())
            }
        }
    }
}

/**
 * The content lambda has a RowScope receiver so the same items work both in FlowRow and in a plain
 * Row.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CoreAdaptiveFlowRow(
    modifier: Modifier = Modifier,
    horizontalArrangement: Arrangement.Horizontal,
    verticalSpacing: Float = 12f,
    maxItemsInEachRow: Int = Int.MAX_VALUE,
    content: @Composable RowScope.() -> Unit,
) {
    if (isPortraitWindow()) {
        FlowRow(
            modifier = modifier,
            horizontalArrangement = horizontalArrangement,
            verticalArrangement = Arrangement.spacedBy(sdp(verticalSpacing)),
            itemVerticalAlignment = Alignment.CenterVertically,
            maxItemsInEachRow = maxItemsInEachRow,
        ) {
            this.content()
        }
    } else {
        // In landscape, items never wrap, and verticalSpacing and maxItemsInEachRow have no
        // effect.
        Row(
            modifier = modifier,
            horizontalArrangement = horizontalArrangement,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            content()
        }
    }
}

@Composable
fun CorePortraitContentScope(
    referenceWidth: Float,
    modifier: Modifier = Modifier.fillMaxSize(),
    content: @Composable () -> Unit,
) {
    // These composition values are read before the density override, so they reflect the
    // surrounding context. The font scale then comes from composeAutoSize, not from the system
    // setting.
    val composeAutoSize = currentComposeAutoSize()
    val portraitWindow = isPortraitWindow()
    BoxWithConstraints(modifier = modifier) {
        // Density is set to max width in pixels divided by referenceWidth, so referenceWidth dp
        // spans the full width. For example, 2064 px with reference 1032 gives density 2. The
        // floor of 0.01 keeps the density above zero when the width is zero.
        if (portraitWindow) {
            // 竖屏时按参考宽度缩放密度，使内容按参考宽度排版
            CompositionLocalProvider(
                LocalDensity provides Density(
                    density = (constraints.maxWidth / referenceWidth).coerceAtLeast(0.01f),
                    fontScale = composeAutoSize.fontScaleFactor,
                ),
            ) { content() }
        } else {
            content()
        }
    }
}
