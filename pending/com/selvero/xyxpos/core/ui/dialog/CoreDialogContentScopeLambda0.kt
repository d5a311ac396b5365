package com.selvero.xyxpos.core.ui.dialog

import androidx.compose.foundation.layout.BoxWithConstraintsScopeImpl
import androidx.compose.material3.TextKt
import com.selvero.xyxpos.core.ui.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import com.selvero.xyxpos.core.ui.adapt.ComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.ComposeAutoSizeKt
import com.selvero.xyxpos.core.ui.adapt.ComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.ComposeWindowMetricsKt

/**
 * Runs inside BoxWithConstraints. It derives the scale from the box constraints and provides it,
 * with window metrics, to the content.
 */
class CoreDialogContentScopeLambda0(
  val autoSize: ComposeAutoSize,
  val minScale: Float?,
  val horizontalPadding: Float,
  val disableScaling: Boolean,
  val isLandscape: Boolean,
  val content: ComposableLambdaImpl,
) : Function3<BoxWithConstraintsScopeImpl, ComposerImpl, Int, Unit> {
  override fun invoke(p1: BoxWithConstraintsScopeImpl, p2: ComposerImpl, p3: Int) {
    var tmp1_iinge = p3
    // Bits 1–2 at zero mean the caller gave no change info for the scope, so it is compared here:
    // 4 means changed, 2 unchanged.
    if (tmp1_iinge and 6 == 0) {
      tmp1_iinge = tmp1_iinge or (if (p2.changed(p1)) 4 else 2)
    }
    if (p2.shouldExecute(tmp1_iinge and 1, tmp1_iinge and 19 != 18)) {
      val tmp10_rcvr = p1.getMaxWidth_D9Ej5fM()
      val tmp13_rcvr = p1.getMaxHeight_D9Ej5fM()
      var childWidthScale = autoSize.scaleFactor
      // Fit the minimum content width plus padding on both sides into the available width
      if (!(tmp10_rcvr <= 0.0f) && (isLandscape || !(tmp13_rcvr <= tmp10_rcvr)) && !disableScaling) {
        if (minScale != null) {
          // Clamped to at least 1 and padding to at least 0, so the divisor stays positive.
          // Example: width 800, padding 20, minScale 360 gives 800 / 400 = 2.0.
          val minContentWidth = minScale.coerceAtLeast(1.0f)
          val padding = horizontalPadding.coerceAtLeast(0.0f)
          childWidthScale = tmp10_rcvr / (padding * 2.0f + minContentWidth)
        }
      }
      // Design width is maxWidth divided by the scale: with the example above, 800 / 2.0 = 400.
      val tmp45_setter_arg = ComposeAutoSize.`copy$default`(autoSize, p1.getMaxWidth_D9Ej5fM(), p1.getMaxWidth_D9Ej5fM() / childWidthScale, childWidthScale)
      val tmp53_setter_arg = ComposeWindowMetrics(p1.getMaxWidth_D9Ej5fM(), p1.getMaxHeight_D9Ej5fM(), isLandscape)
      val localTextStyle = TextKt.LocalTextStyle
      val values = arrayOf<ProvidedValue<*>>(
        ComposeAutoSizeKt.LocalComposeAutoSize.`defaultProvidedValue$runtime_release`(tmp45_setter_arg),
        ComposeWindowMetricsKt.LocalComposeWindowMetrics.`defaultProvidedValue$runtime_release`(tmp53_setter_arg),
        localTextStyle.`defaultProvidedValue$runtime_release`(TextStyle.`copy_p1EtxEg$default`(p2.consume(localTextStyle), 0L, 0L, null, null, 0L, TextUnit.Unspecified, null, null, 16646143)),
      )
      AnchoredGroupPath.CompositionLocalProvider(values, content, p2, 8)
    } else {
      p2.skipToGroupEnd()
    }
  }
}
