package com.selvero.xyxpos.ordersystem.activation

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selvero.xyxpos.core.ui.adapt.sdp

/** Box content of the activation screen: custom content, the import panel, or the status panel. */
class ActivationScreenBoxContent(
    private val state: ActivationUiState,
    private val content: ((Composer, Int) -> Unit)?,
    private val onRetry: () -> Unit,
    private val onUnbindDevice: () -> Unit,
    private val onPurposeMainPosSelected: () -> Unit,
    private val onPurposeExpressTakeoutSelected: () -> Unit,
) : Function3<BoxWithConstraintsScope, Composer, Int, Unit> {
  override fun invoke(scope: BoxWithConstraintsScope, composer: Composer, changed: Int) {
    var dirty = changed
    // When bits 1-2 are unset, the caller did not say whether the scope changed, so ask the
    // composer: 4 means changed, 2 means same.
    if ((dirty and 6) == 0) {
      dirty = dirty or if (composer.changed(scope)) 4 else 2
    }
    // Skip only when the flags report the scope unchanged and force is clear. skipToGroupEnd then
    // keeps the earlier output.
    if (composer.shouldExecute((dirty and 0x13) != 0x12, dirty and 1)) {
      val importState = state.importState
      // Custom content takes precedence over importState. The status panel shows only when both
      // are null. Each branch has its own group key, so switching branches never reuses another
      // branch's slots.
      if (content != null) {
        composer.startReplaceGroup(-1711802558)
        content(composer, 0)
        composer.endReplaceGroup()
      } else if (importState != null) {
        composer.startReplaceGroup(-1711711759)
        ActivationImportPanel(importState, Modifier.offset(0.dp, sdp(-60, composer)),
            composer, 0, 0)
        composer.endReplaceGroup()
      } else {
        composer.startReplaceGroup(-1711568508)
        // Height is capped at the box's maxHeight, so the panel never grows past the space it has.
        ActivationStatusPanel(state, onRetry, onUnbindDevice, Modifier.widthIn(max = sdp(880, composer))
            .heightIn(max = scope.maxHeight), false,
            onPurposeMainPosSelected, onPurposeExpressTakeoutSelected, composer, 0, 16)
        composer.endReplaceGroup()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
