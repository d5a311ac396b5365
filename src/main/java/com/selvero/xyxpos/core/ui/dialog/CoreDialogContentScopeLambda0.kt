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
  val minWidth: Float?,
  val horizontalPadding: Float,
  val disableScaling: Boolean,
  // The window's portrait flag (isPortraitWindow()); it is the metrics' portraitHost below.
  val portraitWindow: Boolean,
  val content: @Composable () -> Unit,
) {
  @Composable
  operator fun invoke(scope: BoxWithConstraintsScope) {
      val maxWidth = scope.maxWidth.value
      val maxHeight = scope.maxHeight.value
      var childWidthScale = autoSize.scaleFactor
      // Fit the minimum content width plus padding on both sides into the available width
      if (!(maxWidth <= 0.0f) && (portraitWindow || !(maxHeight <= maxWidth)) && !disableScaling) {
        if (minWidth != null) {
          // Clamped to at least 1 and padding to at least 0, so the divisor stays positive.
          // Example: width 800, padding 20, minWidth 360 gives 800 / 400 = 2.0.
          val minContentWidth = minWidth.coerceAtLeast(1.0f)
          val padding = horizontalPadding.coerceAtLeast(0.0f)
          childWidthScale = maxWidth / (padding * 2.0f + minContentWidth)
        }
      }
      // Design width is maxWidth divided by the scale: with the example above, 800 / 2.0 = 400.
      CompositionLocalProvider(
        LocalComposeAutoSize provides autoSize.copy(maxWidth, maxWidth / childWidthScale, childWidthScale),
        LocalComposeWindowMetrics provides ComposeWindowMetrics(scope.maxWidth, scope.maxHeight, portraitWindow),
        LocalTextStyle provides LocalTextStyle.current.copy(lineHeight = TextUnit.Unspecified),
        content = content,
      )
  }
}
