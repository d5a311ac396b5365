/*
 * Holds the permission page's inputs and, depending on variant, either builds the screen or calls
 * PermissionPage again with the same inputs. The eight-argument constructor sets variant 0, which
 * fills the screen with the theme background and hands every input to PermissionPageBody as the
 * content of a BoxWithConstraints. The nine-argument constructor sets variant 1, which only
 * forwards to PermissionPage.
 */
package com.selvero.xyxpos.ordersystem.ui

import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ColorSchemeKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.Utils_jvmKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.ColorKt

/** 权限页：[variant] 为 0 时绘制整页背景与主体，否则重新组合 PermissionPage。 */
class PermissionPageContent : Function2<ComposerImpl, Int, Unit> {
  /**
   * Set only by the constructors: 0 draws the page, and any other value forwards to
   * PermissionPage.
   */
  val variant: Int

  val permissions: List<Any?>

  val allGranted: Boolean

  val onAction1: Function0<Unit>

  val onAction2: Function0<Unit>

  val onAction3: Function0<Unit>

  val hasCancel: Boolean

  val hasConfirm: Boolean

  val onPermissionClick: Function1<Any?, Unit>

  /**
   * Sets variant 1. The changed argument is accepted but not stored, because the forward uses
   * updateChangedFlags(1) instead.
   */
  constructor(
      permissions: List<Any?>,
      allGranted: Boolean,
      onAction1: Function0<Unit>,
      onAction2: Function0<Unit>,
      onAction3: Function0<Unit>,
      hasCancel: Boolean,
      hasConfirm: Boolean,
      onPermissionClick: Function1<Any?, Unit>,
      changed: Int,
  ) {
    this.variant = 1
    this.permissions = permissions
    this.allGranted = allGranted
    this.onAction1 = onAction1
    this.onAction2 = onAction2
    this.onAction3 = onAction3
    this.hasCancel = hasCancel
    this.hasConfirm = hasConfirm
    this.onPermissionClick = onPermissionClick
  }

  override fun invoke(p1: ComposerImpl, p2: Int) {
    val composer = p1
    val changed = p2
    when (variant) {
      0 -> {
        // The first argument is false only when the low two bits are 2. For example, changed = 2
        // or 6 can skip, while 0 or 3 always runs.
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
          // The background is read from LocalColorScheme on each run, so a theme change redraws
          // it, and the body is placed at TopCenter. The arguments are reordered to match
          // PermissionPageBody.
          OffsetKt.BoxWithConstraints(
              ImageKt.background_bw27NRU(
                  SizeKt.FillWholeMaxSize,
                  (composer.consume(ColorSchemeKt.LocalColorScheme) as ColorScheme).background,
                  ColorKt.RectangleShape,
              ),
              Alignment.Companion.TopCenter,
              Utils_jvmKt.rememberComposableLambda(
                  469447776,
                  PermissionPageBody(
                      allGranted,
                      permissions,
                      onPermissionClick,
                      hasCancel,
                      hasConfirm,
                      onAction1,
                      onAction2,
                      onAction3,
                  ),
                  composer,
              ),
              composer,
              3120,
              4,
          )
        } else {
          composer.skipToGroupEnd()
        }
      }
      else -> {
        // Forwards with flag 1 from updateChangedFlags, so PermissionPage runs again with the
        // inputs this object was built with.
        val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1)
        PermissionCardKt.PermissionPage(
            permissions,
            allGranted,
            onAction1,
            onAction2,
            onAction3,
            hasCancel,
            hasConfirm,
            onPermissionClick,
            composer,
            updateChangedFlags,
        )
      }
    }
  }

  /**
   * Sets variant 0. The argument order here matches PermissionPageBody, not the other constructor.
   */
  constructor(
      allGranted: Boolean,
      permissions: List<Any?>,
      onPermissionClick: Function1<Any?, Unit>,
      hasCancel: Boolean,
      hasConfirm: Boolean,
      onAction1: Function0<Unit>,
      onAction2: Function0<Unit>,
      onAction3: Function0<Unit>,
  ) {
    this.variant = 0
    this.allGranted = allGranted
    this.permissions = permissions
    this.onPermissionClick = onPermissionClick
    this.hasCancel = hasCancel
    this.hasConfirm = hasConfirm
    this.onAction1 = onAction1
    this.onAction2 = onAction2
    this.onAction3 = onAction3
  }
}
