/*
 * Composes either the body of a permission prompt dialog or the whole dialog again, depending on
 * which constructor built the object. The content path lays out a padded column holding a title
 * row, the message text and a row of two equally weighted buttons: an outlined cancel button and a
 * filled confirm button. Each layout node is opened, given its measure policy, composition locals,
 * key hash and modifier, filled with children and then closed, so the row closes before the
 * column. The other path hands the stored arguments back to CorePermissionPromptDialog.
 */
package com.selvero.xyxpos.core.ui.dialog

import com.selvero.xyxpos.core.ui.dialog.contentPadding
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.internal.InlineClassHelperKt
import androidx.compose.material3.CardKt
import androidx.compose.material3.ColorSchemeKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.`Anchor$$ExternalSyntheticOutline0`
import com.selvero.xyxpos.core.ui.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.Utils_jvmKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.Modifier_jvmKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.style.TextAlign
import com.selvero.xyxpos.core.ui.adapt.ComposeAutoSizeKt
import com.selvero.xyxpos.core.ui.topbar.PosPageScaffoldLambda8
import com.selvero.xyxpos.setting.SettingScreenLambda31

class CorePermissionPromptDialogLambda0 : Function2<ComposerImpl, Int, Unit> {
  // 0: dialog content, otherwise: recomposition of the whole dialog
  val classId: Int
  val title: String?
  val message: String?
  val cancelLabel: String?
  val confirmLabel: String?
  val onCancel: Function0<Unit>?
  val onConfirm: Function0<Unit>?

  constructor(
    title: String?,
    message: String?,
    cancelLabel: String?,
    confirmLabel: String?,
    onCancel: Function0<Unit>?,
    onConfirm: Function0<Unit>?,
    marker: Int,
  ) {
    classId = 1
    this.title = title
    this.message = message
    this.cancelLabel = cancelLabel
    this.confirmLabel = confirmLabel
    this.onCancel = onCancel
    this.onConfirm = onConfirm
  }

  /**
   * Builds the object for the dialog content path (classId 0).
   */
  constructor(
    onCancel: Function0<Unit>?,
    title: String?,
    message: String?,
    onConfirm: Function0<Unit>?,
    cancelLabel: String?,
    confirmLabel: String?,
  ) {
    classId = 0
    this.onCancel = onCancel
    this.title = title
    this.message = message
    this.onConfirm = onConfirm
    this.cancelLabel = cancelLabel
    this.confirmLabel = confirmLabel
  }

  override fun invoke(p1: ComposerImpl, p2: Int) {
    when (classId) {
      0 -> {
        // The low two bits of p2 equal to 2 let the composer skip this body. In that case
        // skipToGroupEnd keeps the previous output.
        if (p1.shouldExecute(p2 and 3 != 2, p2 and 1)) {
          val companion = Modifier
          // The column fills the width, is padded by sdp(36) on every side and places its children
          // sdp(24) apart, aligned to the start.
          val tmp11_rcvr = OffsetKt.padding_3ABfNKs(SizeKt.fillMaxWidth(companion, 1.0f), ComposeAutoSizeKt.sdp(36, p1))
          val tmp27_rcvr = ColumnKt.columnMeasurePolicy(Arrangement.spacedBy_0680j_4(ComposeAutoSizeKt.sdp(24, p1)), Alignment.Start, p1, 0)
          val tmp38_rcvr = p1.compoundKeyHash
          val tmp42_rcvr = p1.currentCompositionLocalScope()
          val tmp55_materialized = Modifier_jvmKt.materializeModifier(p1, tmp11_rcvr)
          val tmp71_factory = ComposeUiNode.Constructor
          p1.startReusableNode()
          if (p1.inserting) {
            p1.createNode(tmp71_factory)
          } else {
            p1.useNode()
          }
          val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
          AnchoredGroupPath.set_impl(p1, tmp27_rcvr, setMeasurePolicy)
          val setResolvedCompositionLocals = ComposeUiNode.SetResolvedCompositionLocals
          AnchoredGroupPath.set_impl(p1, tmp42_rcvr, setResolvedCompositionLocals)
          val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
          // The key hash is written on insertion and otherwise only when the remembered value no
          // longer matches.
          if (p1.inserting || p1.rememberedValue() != tmp38_rcvr) {
            `Anchor$$ExternalSyntheticOutline0`.m(tmp38_rcvr, p1, tmp38_rcvr, setCompositeKeyHash)
          }
          val setModifier = ComposeUiNode.SetModifier
          AnchoredGroupPath.set_impl(p1, tmp55_materialized, setModifier)
          val tmp100_factory = Utils_jvmKt.rememberComposableLambda(-126021532, SettingScreenLambda31(2, title), p1)
          // onCancel also serves as the title row's close action, so closing and cancelling call
          // the same function. The title text is passed in as a remembered composable lambda.
          BaseDialogKt.CoreDialogTitleRow(onCancel, false, false, null, tmp100_factory, p1, 24576, 14)
          val tmp122_rcvr = SizeKt.fillMaxWidth(companion, 1.0f)
          val tmp131_rcvr = p1.consume(ColorSchemeKt.LocalColorScheme).onSurfaceVariant
          val textSize = ComposeAutoSizeKt.ssp(20, p1)
          val lineHeight = ComposeAutoSizeKt.ssp(30, p1)
          val tmp135_textAlign = TextAlign(3)
          // The message spans the full width, in the theme's onSurfaceVariant colour, with ssp(20)
          // text and an ssp(30) line height.
          TextKt.Text__4IGK_g(message, tmp122_rcvr, tmp131_rcvr, textSize, null, null, 0L, tmp135_textAlign, lineHeight, 0, false, 0, 0, null, p1, 48, 0, 129520)
          val tmp162_rcvr = OffsetKt.height(SizeKt.fillMaxWidth(companion, 1.0f))
          // The buttons sit sdp(14) apart in a full-width row. This node reuses the column's node
          // factory and setters.
          val tmp178_rcvr = RowKt.rowMeasurePolicy(Arrangement.spacedBy_0680j_4(ComposeAutoSizeKt.sdp(14, p1)), Alignment.Top, p1, 0)
          val tmp189_rcvr = p1.compoundKeyHash
          val tmp193_rcvr = p1.currentCompositionLocalScope()
          val tmp206_materialized = Modifier_jvmKt.materializeModifier(p1, tmp162_rcvr)
          p1.startReusableNode()
          if (p1.inserting) {
            p1.createNode(tmp71_factory)
          } else {
            p1.useNode()
          }
          AnchoredGroupPath.set_impl(p1, tmp178_rcvr, setMeasurePolicy)
          AnchoredGroupPath.set_impl(p1, tmp193_rcvr, setResolvedCompositionLocals)
          if (p1.inserting || p1.rememberedValue() != tmp189_rcvr) {
            `Anchor$$ExternalSyntheticOutline0`.m(tmp189_rcvr, p1, tmp189_rcvr, setCompositeKeyHash)
          }
          AnchoredGroupPath.set_impl(p1, tmp206_materialized, setModifier)
          // The weight 1.0 passes the positive check and is below Float.MAX_VALUE, so each button
          // gets weight 1.0 with fill on. The two buttons split the remaining width equally: a
          // 600-wide row with 14 units of spacing gives each button 293.
          if (!(1.0f > 0.0)) {
            InlineClassHelperKt.throwIllegalArgumentException("invalid weight; must be greater than zero")
          }
          val tmp235_weight = if (1.0f > Float.MAX_VALUE) Float.MAX_VALUE else 1.0f
          // The cancel button fills the row height, is at least sdp(60) tall, and shows
          // cancelLabel as its content.
          CardKt.OutlinedButton(
            onCancel,
            SizeKt.`heightIn_VpY3zN4$default`(SizeKt.fillMaxHeight(LayoutWeightElement(tmp235_weight, true), 1.0f), ComposeAutoSizeKt.sdp(60, p1), 0.0f, 2),
            false, null, null, null,
            contentPadding(384, p1),
            Utils_jvmKt.rememberComposableLambda(1892234848, PosPageScaffoldLambda8(1, cancelLabel), p1),
            p1, 805306368, 380,
          )
          if (!(1.0f > 0.0)) {
            InlineClassHelperKt.throwIllegalArgumentException("invalid weight; must be greater than zero")
          }
          val tmp281_weight = if (1.0f > Float.MAX_VALUE) Float.MAX_VALUE else 1.0f
          val tmp293_rcvr = SizeKt.`heightIn_VpY3zN4$default`(SizeKt.fillMaxHeight(LayoutWeightElement(tmp281_weight, true), 1.0f), ComposeAutoSizeKt.sdp(60, p1), 0.0f, 2)
          val confirmPadding = contentPadding(384, p1)
          val tmp297_factory = Utils_jvmKt.rememberComposableLambda(-2004837666, PosPageScaffoldLambda8(2, confirmLabel), p1)
          // The confirm button matches the cancel button's size and padding, but it is filled and
          // calls onConfirm.
          CardKt.Button(onConfirm, tmp293_rcvr, false, null, null, null, null, confirmPadding, tmp297_factory, p1, 805306368, 380)
          // The first end closes the row node and the second closes the column node. Both are
          // needed to balance the two startReusableNode calls.
          p1.end(true)
          p1.end(true)
        } else {
          p1.skipToGroupEnd()
        }
      }
      else -> {
        // Composes the entire dialog again from the stored arguments, with changed flags derived
        // from 1.
        val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1)
        BaseDialogKt.CorePermissionPromptDialog(title, message, confirmLabel, cancelLabel, onConfirm, onCancel, p1, updateChangedFlags)
      }
    }
  }
}
