package com.selvero.xyxpos.core.ui.dialog

import com.selvero.xyxpos.core.ui.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier

/**
 * Restart lambda that replays CoreDialogContentScope with the captured arguments, forcing bit 0 of
 * the change flags so the body runs.
 */
class CoreDialogContentScopeLambda1(
  val minScale: Float?,
  val modifier: Modifier?,
  val horizontalPadding: Float,
  val disableScaling: Boolean,
  val content: ComposableLambdaImpl,
  val changedFlags: Int,
  val defaultFlags: Int,
) : Function2<ComposerImpl, Int, Unit> {
  override fun invoke(p1: ComposerImpl, p2: Int) {
    val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changedFlags or 1)
    BaseDialogKt.CoreDialogContentScope(minScale, modifier, horizontalPadding, disableScaling, content, p1, updateChangedFlags, defaultFlags)
  }
}
