package com.selvero.xyxpos.core.ui.dialog

import com.selvero.xyxpos.core.ui.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier

/**
 * Restart lambda that replays CoreDialogCloseButton with the captured arguments when its scope
 * recomposes.
 */
class CoreDialogCloseButtonLambda2(
  val onClick: Function0<Unit>,
  val modifier: Modifier,
  val enabled: Boolean,
  val containerColor: Long,
  val contentColor: Long,
  val horizontalPadding: Float,
  val verticalPadding: Float,
  val cornerRadius: Float,
  val changedFlags: Int,
  val defaultFlags: Int,
) : Function2<ComposerImpl, Int, Unit> {
  override fun invoke(p1: ComposerImpl, p2: Int) {
    // Setting bit 0 forces the replayed call to run instead of skipping.
    val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changedFlags or 1)
    BaseDialogKt.CoreDialogCloseButton_X_z6DiA(onClick, modifier, enabled, containerColor, contentColor, horizontalPadding, verticalPadding, cornerRadius, p1, updateChangedFlags, defaultFlags)
  }
}
