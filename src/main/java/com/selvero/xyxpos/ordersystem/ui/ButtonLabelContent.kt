/*
 * Picks one of two label pairs by variant and one string from that pair by alternateLabel, with
 * size 22 for variant 0 and 24 otherwise.
 */
package com.selvero.xyxpos.ordersystem.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.button.CoreActionButtonText
import com.selvero.xyxpos.ordersystem.advertisement.R

/** 按钮文字：[alternateLabel] 为 true 时显示另一条文案。 */
class ButtonLabelContent(
    val variant: Int,
    val alternateLabel: Boolean,
) : @Composable (RowScope) -> Unit {
  @Composable
  override fun invoke(p1: RowScope) {
    when (variant) {
      // Variant 0 labels the tertiary permission button: return when alternateLabel is true,
      // continue otherwise.
      0 -> {
        CoreActionButtonText(
            stringResource(
                if (alternateLabel) R.string.permission_return else R.string.permission_continue,
            ),
            fontSize = ssp(22),
        )
      }
      else -> {
        // Any other variant shows either got it or confirm.
        CoreActionButtonText(
            stringResource(
                if (alternateLabel) R.string.core_base_got_it else R.string.core_action_confirm,
            ),
            fontSize = ssp(24),
        )
      }
    }
  }
}
