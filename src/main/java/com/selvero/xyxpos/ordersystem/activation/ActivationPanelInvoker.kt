package com.selvero.xyxpos.ordersystem.activation

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Re-runs [ActivationBrandHeader] (kind 0) or [ActivationStatusCard] (any other kind) on recomposition. */
class ActivationPanelInvoker(
  private val state: ActivationUiState,
  private val modifier: Modifier,
  private val changedFlags: Int,
  private val kind: Int,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // Only 0 selects the header. Any other kind value falls through to the status card.
    when (kind) {
      0 -> ActivationBrandHeader(state, modifier)
      else -> ActivationStatusCard(state, modifier)
    }
  }
}
