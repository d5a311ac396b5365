package com.selvero.xyxpos.core.ui.dialog

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.unit.TextUnit
import com.selvero.xyxpos.core.ui.adapt.ComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.ComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.LocalComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics

/**
 * Runs inside BoxWithConstraints. It derives the scale from the box constraints and provides it,
 * with window metrics, to the content.
 */
class CoreDialogContentScopeLambda0(
  val autoSize: ComposeAutoSize,
  val minScale: Float?,
  val horizontalPadding: Float,
  val disableScaling: Boolean,
  // The window's portrait flag (isPortraitWindow()); it is the metrics' portraitHost below.
  val portraitWindow: Boolean,
  val content: @Composable () -> Unit,
) {
  @Composable
  operator fun invoke(p1: BoxWithConstraintsScope) {
      val tmp10_rcvr = p1.maxWidth.value
      val tmp13_rcvr = p1.maxHeight.value
      var childWidthScale = autoSize.scaleFactor
      // Fit the minimum content width plus padding on both sides into the available width
      if (!(tmp10_rcvr <= 0.0f) && (portraitWindow || !(tmp13_rcvr <= tmp10_rcvr)) && !disableScaling) {
        if (minScale != null) {
          // Clamped to at least 1 and padding to at least 0, so the divisor stays positive.
          // Example: width 800, padding 20, minScale 360 gives 800 / 400 = 2.0.
          val minContentWidth = minScale.coerceAtLeast(1.0f)
          val padding = horizontalPadding.coerceAtLeast(0.0f)
          childWidthScale = tmp10_rcvr / (padding * 2.0f + minContentWidth)
        }
      }
      // Design width is maxWidth divided by the scale: with the example above, 800 / 2.0 = 400.
      val tmp45_setter_arg = autoSize.copy(p1.maxWidth.value, p1.maxWidth.value / childWidthScale, childWidthScale)
      val tmp53_setter_arg = ComposeWindowMetrics(p1.maxWidth, p1.maxHeight, portraitWindow)
      CompositionLocalProvider(
        LocalComposeAutoSize provides tmp45_setter_arg,
        LocalComposeWindowMetrics provides tmp53_setter_arg,
        LocalTextStyle provides LocalTextStyle.current.copy(lineHeight = TextUnit.Unspecified),
        content = content,
      )
  }
}
