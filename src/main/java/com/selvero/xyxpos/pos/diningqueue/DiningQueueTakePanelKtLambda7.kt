/*
 * Lays out a dining-queue take panel inside a BoxWithConstraints scope, choosing a side-by-side
 * Row or a stacked Column. The top content and keypad content arrive as composable lambdas; this
 * code only sizes them and hands the keypad lambda to QueueKeypadSpace.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

class DiningQueueTakePanelKtLambda7 constructor(
    private val isCompact: Boolean,
    private val isWide: Boolean,
    private val hasSecondaryPanel: Boolean,
    private val topPadding: Dp,
    private val rowSpacing: Dp,
    private val bottomPadding: Dp,
    private val columnSpacing: Dp,
    private val topContent: @Composable (Modifier) -> Unit,
    private val keypadEnabled: Boolean,
    private val keypadContent: @Composable (Modifier, Dp, Dp) -> Unit,
    private val keypadPadding: Dp,
) {
  /**
   * Compact always stacks. Example: topPadding 16, rowSpacing 12, bottomPadding 16, columnSpacing
   * 12 give 16*2+12+16+12+158 = 230dp, so a non-compact box 200dp tall uses the Row.
   */
  @Composable
  public fun invoke(
    scope: BoxWithConstraintsScope,
  ) {
    // Side by side when wide without a secondary panel, or when there is too little height to stack.
    if (!isCompact && (isWide && !hasSecondaryPanel || scope.maxHeight < topPadding * 2 + rowSpacing + bottomPadding + columnSpacing + 158.dp)) {
      Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(rowSpacing),
        verticalAlignment = Alignment.Top,
      ) {
        // Weights 0.85 and 1.15 give the keypad the larger share of the width, and vertical
        // scrolling lets the top content fit the Row's fixed height.
        topContent(Modifier.weight(0.85f).verticalScroll(rememberScrollState(), true))
        QueueKeypadSpace(
          modifier = Modifier.weight(1.15f).fillMaxHeight(),
          rightToLeft = keypadEnabled,
          content = keypadContent,
        )
      }
    } else {
      Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(columnSpacing),
        horizontalAlignment = Alignment.Start,
      ) {
        // The top content keeps its natural height here, and the keypad's weight of 1 takes all
        // remaining height.
        topContent(Modifier.fillMaxWidth())
        // Only the stacked layout passes roomy and minTouchInset; the Row leaves them at
        // QueueKeypadSpace's defaults.
        QueueKeypadSpace(
          modifier = Modifier.fillMaxWidth().weight(1.0f),
          rightToLeft = keypadEnabled,
          content = keypadContent,
          roomy = isCompact,
          minTouchInset = keypadPadding,
        )
      }
    }
  }
}
