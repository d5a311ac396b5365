package com.selvero.xyxpos.ordersystem.activation

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

/** Re-runs [ActivationBrandHeader] (kind 0) or [ActivationStatusCard] (any other kind) on recomposition. */
class ActivationPanelInvoker(
  private val state: ActivationUiState,
  private val modifier: Modifier,
  private val changedFlags: Int,
  private val kind: Int,
) : Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int) {
    // Only 0 selects the header. Any other kind value falls through to the status card. Bit 0
    // forces re-execution.
    when (kind) {
      0 -> ActivationBrandHeader(state, modifier, composer, updateChangedFlags(changedFlags or 0x1))
      else -> ActivationStatusCard(state, modifier, composer, updateChangedFlags(changedFlags or 0x1))
    }
  }
}
