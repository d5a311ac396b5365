/*
 * Lays out the permission page inside a BoxWithConstraints scope as one column: title,
 * description, a status line chosen by allGranted, the permission grid and the action row. The
 * available max width sets both the grid's column count and the isTablet flag passed to
 * PermissionActions. The column node is created or reused by hand and must be closed by
 * composer.end(true) after its last child. The permission list and click handler go straight to
 * PermissionGrid.
 */
package com.selvero.xyxpos.ordersystem.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScopeImpl
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.internal.InlineClassHelperKt
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ColorSchemeKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.`Anchor$$ExternalSyntheticOutline0`
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.Modifier_jvmKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import androidx.core.view.WindowInsetsControllerCompat
import com.selvero.xyxpos.core.ui.Impl23
import com.selvero.xyxpos.core.ui.adapt.ComposeAutoSizeKt
import com.selvero.xyxpos.ordersystem.advertisement.R
import okhttp3.internal.http2.`ErrorCode$EnumUnboxingLocalUtility`

/** 权限页主体：标题、说明、授权状态，权限网格占剩余高度，底部为操作按钮；宽屏时网格为两列。 */
class PermissionPageBody(
    val allGranted: Boolean,
    val permissions: List<Any?>,
    val onPermissionClick: Function1<Any?, Unit>,
    val hasCancel: Boolean,
    val hasConfirm: Boolean,
    val onAction1: Function0<Unit>,
    val onAction2: Function0<Unit>,
    val onAction3: Function0<Unit>,
) : Function3<BoxWithConstraintsScopeImpl, ComposerImpl, Int, Unit> {
  override fun invoke(p1: BoxWithConstraintsScopeImpl, p2: ComposerImpl, p3: Int) {
    val boxWithConstraintsScope = p1
    val composer = p2

    // Uses the same change check as the button lambda, applied to the scope: 4 when it differs, 2
    // when it is equal, unless p3 already carries these bits.
    val changed = if ((p3 and 6) == 0) p3 or (if (composer.changed(boxWithConstraintsScope)) 4 else 2) else p3
    if (composer.shouldExecute((changed and 0x13) != 18, changed and 1)) {
      // The layout counts as wide when the incoming max width is at least the size sdpAtLeast(600,
      // 900) yields, so a max width equal to that value already counts as wide.
      val isTablet =
          boxWithConstraintsScope
              .getMaxWidth_D9Ej5fM()
              .compareTo(ComposeAutoSizeKt.sdpAtLeast(600.0f, 900, composer)) >= 0
      // Fills the box, caps the width at sdpAtLeast(960, 1500) with the minimum left at its
      // default, then adds horizontal and vertical padding in that order.
      val modifier =
          OffsetKt.padding_VpY3zN4(
              SizeKt.`widthIn_VpY3zN4$default`(
                  SizeKt.FillWholeMaxSize,
                  0.0f,
                  ComposeAutoSizeKt.sdpAtLeast(960.0f, 1500, composer),
                  1,
              ),
              ComposeAutoSizeKt.sdpAtLeast(20.0f, 32, composer),
              ComposeAutoSizeKt.sdpAtLeast(16.0f, 24, composer),
          )
      val arrangement = Arrangement.Start
      // Children stack from the top with a fixed gap of sdpAtLeast(10, 16) and align to the start
      // edge.
      val policy =
          ColumnKt.columnMeasurePolicy(
              Arrangement.spacedBy_0680j_4(ComposeAutoSizeKt.sdpAtLeast(10.0f, 16, composer)),
              Alignment.Companion.Start,
              composer,
              0,
          )
      val compoundKeyHash = composer.compoundKeyHash
      val map = composer.currentCompositionLocalScope()
      val materialized = Modifier_jvmKt.materializeModifier(composer, modifier)
      val constructor = ComposeUiNode.Companion.Constructor
      // A fresh node is created only while inserting. On recomposition the existing node is reused
      // and only its properties below are set again.
      composer.startReusableNode()
      if (composer.inserting) {
        composer.createNode(constructor)
      } else {
        composer.useNode()
      }
      AnchoredGroupPath.set_impl(composer, policy, ComposeUiNode.Companion.SetMeasurePolicy)
      AnchoredGroupPath.set_impl(composer, map, ComposeUiNode.Companion.SetResolvedCompositionLocals)
      val setCompositeKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
      // The key hash is written on insert, and after that only when the remembered value differs
      // from the current one.
      if (composer.inserting || composer.rememberedValue() != compoundKeyHash) {
        `Anchor$$ExternalSyntheticOutline0`.m(compoundKeyHash, composer, compoundKeyHash, setCompositeKeyHash)
      }
      AnchoredGroupPath.set_impl(composer, materialized, ComposeUiNode.Companion.SetModifier)
      val title = Impl23.stringResource(R.string.permission_title, composer)
      val titleSize = ComposeAutoSizeKt.ssp(36, composer)
      val titleWeight = FontWeight.SemiBold
      // All three text lines read onBackground through this same key, so they follow the current
      // theme.
      val local = ColorSchemeKt.LocalColorScheme
      TextKt.Text__4IGK_g(
          title,
          null,
          (composer.consume(local) as ColorScheme).onBackground,
          titleSize,
          titleWeight,
          null,
          0L,
          null,
          0L,
          0,
          false,
          0,
          0,
          null,
          composer,
          196608,
          0,
          131026,
      )
      val description = Impl23.stringResource(R.string.permission_desc, composer)
      val descriptionSize = ComposeAutoSizeKt.ssp(20, composer)
      TextKt.Text__4IGK_g(
          description,
          null,
          (composer.consume(local) as ColorScheme).onBackground,
          descriptionSize,
          null,
          null,
          0L,
          null,
          0L,
          0,
          false,
          0,
          0,
          null,
          composer,
          0,
          0,
          131058,
      )
      val groupKey: Int
      val statusRes: Int
      // allGranted picks the status string together with the group key that is passed with it.
      if (allGranted) {
        groupKey = 483880380
        statusRes = R.string.permission_all_granted
      } else {
        groupKey = 483977720
        statusRes = R.string.permission_partial_granted
      }
      val status = `ErrorCode$EnumUnboxingLocalUtility`.m_2(composer, groupKey, statusRes, composer, false)
      val statusSize = ComposeAutoSizeKt.ssp(18, composer)
      val statusWeight = FontWeight.Medium
      TextKt.Text__4IGK_g(
          status,
          null,
          (composer.consume(local) as ColorScheme).onBackground,
          statusSize,
          statusWeight,
          null,
          0L,
          null,
          0L,
          0,
          false,
          0,
          0,
          null,
          composer,
          196608,
          0,
          131026,
      )
      // The same isTablet result gives 2 grid columns here and is also handed to PermissionActions
      // below.
      val columns = if (isTablet) 2 else 1
      val fillWidth = SizeKt.fillMaxWidth(Modifier.Companion, 1.0f)
      // The weight is the constant 1, so this never throws; a weight of 0 or less would throw
      // here.
      if (!(1.0f > 0.0f)) {
        InlineClassHelperKt.throwIllegalArgumentException("invalid weight; must be greater than zero")
      }
      // Weight 1 with fill set to true makes the grid take all the height left after the texts and
      // the action row.
      val weighted = fillWidth.then(LayoutWeightElement(1.0f, true))
      PermissionCardKt.PermissionGrid(permissions, columns, onPermissionClick, weighted, composer, 0)
      // Receives the flags and callbacks unchanged, with isTablet in the third place.
      PermissionCardKt.PermissionActions(
          hasCancel,
          hasConfirm,
          isTablet,
          onAction1,
          onAction2,
          onAction3,
          composer,
          0,
      )
      // Closes the column node opened by startReusableNode. It must come after the last child so
      // the grid and actions stay inside the column.
      composer.end(true)
    } else {
      // When skipped, the column and all its children keep their previous output.
      composer.skipToGroupEnd()
    }
  }
}
