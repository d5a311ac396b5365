package com.selvero.xyxpos.ordersystem.activation

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selvero.xyxpos.core.ui.adapt.sdp

/** Box content of the activation screen: custom content, the import panel, or the status panel. */
class ActivationScreenBoxContent(
    private val state: ActivationUiState,
    private val content: (@Composable () -> Unit)?,
    private val onRetry: () -> Unit,
    private val onUnbindDevice: () -> Unit,
    private val onPurposeMainPosSelected: () -> Unit,
    private val onPurposeExpressTakeoutSelected: () -> Unit,
) : @Composable (BoxWithConstraintsScope) -> Unit {
  @Composable
  override fun invoke(scope: BoxWithConstraintsScope) {
      val importState = state.importState
      // Custom content takes precedence over importState. The status panel shows only when both
      // are null.
      if (content != null) {
        content()
      } else if (importState != null) {
        ActivationImportPanel(importState, Modifier.offset(0.dp, sdp(-60)))
      } else {
        // Height is capped at the box's maxHeight, so the panel never grows past the space it has.
        ActivationStatusPanel(state, onRetry, onUnbindDevice, Modifier.widthIn(max = sdp(880))
            .heightIn(max = scope.maxHeight), false,
            onPurposeMainPosSelected, onPurposeExpressTakeoutSelected)
      }
  }
}
