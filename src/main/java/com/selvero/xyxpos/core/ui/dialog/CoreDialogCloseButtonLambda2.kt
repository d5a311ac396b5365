/*
 * Holds every argument of a CoreDialogCloseButton call, so invoking the object composes that
 * button again with the same click handler, colours, paddings and corner radius.
 */
package com.selvero.xyxpos.core.ui.dialog

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

class CoreDialogCloseButtonLambda2(
  val onClick: Function0<Unit>,
  val modifier: Modifier,
  val enabled: Boolean,
  val containerColor: Color,
  val contentColor: Color,
  val horizontalPadding: Float,
  val verticalPadding: Float,
  val cornerRadius: Float,
  val changedFlags: Int,
  val defaultFlags: Int,
) {
  @Composable
  operator fun invoke() {
    CoreDialogCloseButton(onClick, modifier, enabled, containerColor, contentColor, horizontalPadding, verticalPadding, cornerRadius)
  }
}
