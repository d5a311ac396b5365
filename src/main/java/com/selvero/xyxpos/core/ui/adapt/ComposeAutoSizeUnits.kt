@file:JvmName("ComposeAutoSizeUnits")
@file:Suppress("UNCHECKED_CAST")

package com.selvero.xyxpos.core.ui.adapt

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Kotlin face of [ComposeAutoSizeKt] and [ComposeWindowMetricsKt]: the same composition locals and
 * the same width-based scaling, callable from composable code.
 */
val LocalComposeAutoSize: ProvidableCompositionLocal<ComposeAutoSize>
    get() = ComposeAutoSizeKt.LocalComposeAutoSize as ProvidableCompositionLocal<ComposeAutoSize>

val LocalComposeWindowMetrics: ProvidableCompositionLocal<ComposeWindowMetrics>
    get() = ComposeWindowMetricsKt.LocalComposeWindowMetrics as ProvidableCompositionLocal<ComposeWindowMetrics>

@Composable
fun currentComposeAutoSize(): ComposeAutoSize = LocalComposeAutoSize.current

/**
 * Both widths are clamped to at least 1, as in [ComposeAutoSizeKt.rememberComposeAutoSize].
 */
@Composable
fun rememberComposeAutoSize(designWidthDp: Float, fontScale: Float = 1f): ComposeAutoSize {
    val screenWidthDp = LocalConfiguration.current.screenWidthDp.toFloat().coerceAtLeast(1f)
    val designWidth = designWidthDp.coerceAtLeast(1f)
    val scaleFactor = screenWidthDp / designWidth
    return remember(screenWidthDp, designWidth, scaleFactor, fontScale) {
        ComposeAutoSize(screenWidthDp, designWidth, scaleFactor, fontScale)
    }
}

@Composable
fun sdp(value: Int): Dp = (currentComposeAutoSize().scaleFactor * value).dp

@Composable
fun sdp(value: Float): Dp = (currentComposeAutoSize().scaleFactor * value).dp

@Composable
@JvmName("sdpOf")
fun Int.sdp(): Dp = sdp(this)

@Composable
@JvmName("sdpOf")
fun Float.sdp(): Dp = sdp(this)

val Int.sdp: Dp
    @Composable get() = sdp(this)

val Float.sdp: Dp
    @Composable get() = sdp(this)

/** Text sizes apply fontScaleFactor on top of scaleFactor; the dp helpers apply scaleFactor only. */
@Composable
fun ssp(value: Int): TextUnit = ssp(value.toFloat())

@Composable
fun ssp(value: Float): TextUnit {
    val autoSize = currentComposeAutoSize()
    return (value * autoSize.scaleFactor * autoSize.fontScaleFactor).sp
}

@Composable
@JvmName("sspOf")
fun Int.ssp(): TextUnit = ssp(this)

@Composable
@JvmName("sspOf")
fun Float.ssp(): TextUnit = ssp(this)

val Int.ssp: TextUnit
    @Composable get() = ssp(this)

val Float.ssp: TextUnit
    @Composable get() = ssp(this)

/** The floor applies after scaling: with scale 0.5, value 10 and min 8, the result is 8. */
@Composable
fun sdpAtLeast(min: Float, value: Int): Dp = (currentComposeAutoSize().scaleFactor * value).coerceAtLeast(min).dp

@Composable
fun sdpAtLeast(min: Dp, value: Int): Dp = sdpAtLeast(min.value, value)

/** The Float overload takes (value, min), the reverse of the Int overload's (min, value). */
@Composable
fun sdpAtLeast(value: Float, min: Float): Dp = (currentComposeAutoSize().scaleFactor * value).coerceAtLeast(min).dp

@Composable
@JvmName("sdpAtLeastOf")
fun Float.sdpAtLeast(value: Int): Dp = sdpAtLeast(this, value)

@Composable
@JvmName("sdpAtLeastOf")
fun Int.sdpAtLeast(min: Dp): Dp = sdpAtLeast(min.value, this)

/** The floor applies before font scaling (see [ComposeAutoSize.spAtLeast]). */
@Composable
fun sspAtLeast(min: Float, value: Int): TextUnit = currentComposeAutoSize().spAtLeast(value.toFloat(), min)

@Composable
@JvmName("sspAtLeastOf")
fun Int.sspAtLeast(minDp: Dp): TextUnit = sspAtLeast(minDp.value, this)
