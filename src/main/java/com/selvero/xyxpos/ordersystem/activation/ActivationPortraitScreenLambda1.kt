/*
 * Wraps a call to ActivationPortraitScreen in a composable function object that holds every
 * argument, so the screen can be invoked again later with the same inputs. Invoking it passes the
 * fields in the order the screen function expects, which differs from the constructor order.
 */
package com.selvero.xyxpos.ordersystem.activation

import androidx.compose.runtime.Composable

@Suppress("LongParameterList")
internal class ActivationPortraitScreenLambda1(
  private val uiState: ActivationUiState,
  private val footerPrimary: String,
  private val portraitText: String,
  private val showStatusBar: Boolean,
  private val onFooterClick: () -> Unit,
  private val onPrimaryAction: () -> Unit,
  private val onSecondaryAction: () -> Unit,
  private val customContent: @Composable (() -> Unit)?,
  private val onStatusAction: () -> Unit,
  private val onStatusDismiss: () -> Unit,
  // Changed flags of the call whose scope schedules this restart
  private val flags: Int,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    ActivationPortraitScreen(
      uiState,
      footerPrimary,
      portraitText,
      showStatusBar,
      onFooterClick,
      onPrimaryAction,
      onSecondaryAction,
      customContent,
      onStatusAction,
      onStatusDismiss,
    )
  }
}
