/*
 * Immutable settings for a dialog's scrim, outside-click behaviour, alignment, size, margins,
 * corners, background and entry animation. By default the scrim is shown, outside clicks do not
 * dismiss, the dialog is centered, 560 dp wide, and uses 32 dp margins and corners.
 */
package com.selvero.xyxpos.core.ui.dialog

import androidx.compose.runtime.Stable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color

@Stable
data class BaseDialogConfig(
  val showScrim: Boolean = true,
  val scrimColor: Color = Color(0xA6221D1F),
  val dismissOnOutsideClick: Boolean = false,
  val alignment: Alignment = Alignment.Center,
  val fillMaxWidth: Boolean = false,
  val fillMaxHeight: Boolean = false,
  val widthDp: Float? = 560f,
  val heightDp: Float? = null,
  val horizontalWindowMarginDp: Float = 32f,
  val verticalWindowMarginDp: Float = 32f,
  val cornerRadiusDp: Float = 32f,
  val background: DialogBackground.ColorBackground = DialogBackground.ColorBackground(Color(0xCC402F2A)),
  val animateEnter: Boolean = false,
)
