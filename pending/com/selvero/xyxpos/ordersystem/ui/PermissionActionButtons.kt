/*
 * Draws three buttons in order, a filled primary, an outlined secondary and a filled tertiary,
 * each wired to its own callback and all given the same incoming Modifier. The tertiary label
 * comes from ButtonLabelContent with returnMode, and only the tertiary receives tertiaryEnabled.
 */
package com.selvero.xyxpos.ordersystem.ui

import com.selvero.xyxpos.core.ui.dialog.contentPadding
import androidx.compose.material3.CardKt
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.Utils_jvmKt
import androidx.compose.ui.Modifier

/** 权限页的三个操作按钮，共用传入的 [Modifier]。 */
class PermissionActionButtons(
    val onPrimary: Function0<Unit>,
    val onSecondary: Function0<Unit>,
    val onTertiary: Function0<Unit>,
    val tertiaryEnabled: Boolean,
    val returnMode: Boolean,
) : Function3<Modifier, ComposerImpl, Int, Unit> {
  override fun invoke(p1: Modifier, p2: ComposerImpl, p3: Int) {
    val modifier = p1
    val composer = p2

    // When bits 1-2 of p3 are 0, the modifier's state is not yet known, so it is compared here: 4
    // if it changed, 2 if it is equal. For example, p3 = 0 with an equal modifier gives changed =
    // 2.
    val changed = if ((p3 and 6) == 0) p3 or (if (composer.changed(modifier)) 4 else 2) else p3
    // shouldExecute gets false as its first argument only when the masked bits equal 18. For
    // example, p3 = 16 with an equal modifier gives 18; otherwise skipToGroupEnd keeps the earlier
    // output.
    if (composer.shouldExecute((changed and 0x13) != 18, changed and 1)) {
      val primaryPadding = contentPadding(0, composer)
      // Moves the modifier's bits 1-3 up to bits 4-6, the slot each button uses for its second
      // parameter. For example, changed = 4 gives 32 | 0x30000000; all three buttons share this
      // value.
      val buttonFlags = ((changed shl 3) and 0x70) or 0x30000000
      CardKt.Button(
          onPrimary,
          modifier,
          false,
          null,
          null,
          null,
          null,
          primaryPadding,
          PermissionCardKt.primaryActionLabel,
          composer,
          buttonFlags,
          380,
      )
      val secondaryPadding = contentPadding(0, composer)
      val secondaryLabel = PermissionCardKt.secondaryActionLabel
      CardKt.OutlinedButton(
          onSecondary,
          modifier,
          false,
          null,
          null,
          null,
          secondaryPadding,
          secondaryLabel,
          composer,
          buttonFlags,
          380,
      )
      val tertiaryPadding = contentPadding(0, composer)
      val tertiaryLabel =
          Utils_jvmKt.rememberComposableLambda(
              -282913972,
              ButtonLabelContent(0, returnMode),
              composer,
          )
      CardKt.Button(
          onTertiary,
          modifier,
          tertiaryEnabled,
          null,
          null,
          null,
          null,
          tertiaryPadding,
          tertiaryLabel,
          composer,
          buttonFlags,
          376,
      )
    } else {
      composer.skipToGroupEnd()
    }
  }
}
