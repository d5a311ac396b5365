package com.selvero.xyxpos.ordersystem.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.ComposerImpl
import androidx.core.view.WindowInsetsControllerCompat
import com.selvero.xyxpos.core.ui.Impl23
import com.selvero.xyxpos.core.ui.adapt.ComposeAutoSizeKt
import com.selvero.xyxpos.ordersystem.advertisement.R
import okio._Util

/** 按钮文字：[alternateLabel] 为 true 时显示另一条文案。 */
class ButtonLabelContent(
    val variant: Int,
    val alternateLabel: Boolean,
) : Function3<RowScope, ComposerImpl, Int, Unit> {
  override fun invoke(p1: RowScope, p2: ComposerImpl, p3: Int) {
    val composer = p2
    val changed = p3
    when (variant) {
      0 -> {
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
          _Util.CoreActionButtonText_KZUGpVw(
              Impl23.stringResource(
                  if (alternateLabel) R.string.permission_return else R.string.permission_continue,
                  composer,
              ),
              null,
              0L,
              ComposeAutoSizeKt.ssp(22, composer),
              0L,
              null,
              0,
              0,
              false,
              null,
              composer,
              0,
              1014,
          )
        } else {
          composer.skipToGroupEnd()
        }
      }
      else -> {
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
          _Util.CoreActionButtonText_KZUGpVw(
              Impl23.stringResource(
                  if (alternateLabel) R.string.core_base_got_it else R.string.core_action_confirm,
                  composer,
              ),
              null,
              0L,
              ComposeAutoSizeKt.ssp(24, composer),
              0L,
              null,
              0,
              0,
              false,
              null,
              composer,
              0,
              1014,
          )
        } else {
          composer.skipToGroupEnd()
        }
      }
    }
  }
}
