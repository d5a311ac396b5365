/*
 * Holds the arguments of a CoreDialogContentScope call, so invoking the object composes that scope
 * again with the same minScale, padding, scaling switch and content.
 */
package com.selvero.xyxpos.core.ui.dialog

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class CoreDialogContentScopeLambda1(
  val minScale: Float?,
  val modifier: Modifier?,
  val horizontalPadding: Float,
  val disableScaling: Boolean,
  val content: @Composable () -> Unit,
  val changedFlags: Int,
  val defaultFlags: Int,
) {
  @Composable
  operator fun invoke() {
    // A null modifier is the plain Modifier.
    CoreDialogContentScope(minScale, modifier ?: Modifier, horizontalPadding, disableScaling, content)
  }
}
