/*
 * Composes a centred box that holds the close icon, and builds the icon vector only once. The
 * invoke body either builds the layout node and its single Icon child, or skips past the group and
 * keeps the previous output. The icon size comes from iconSize through ComposeAutoSizeKt.sdp. The
 * tint is customColor only when useCustomColor is set.
 */
package com.selvero.xyxpos.core.ui.dialog

import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.material3.IconKt
import androidx.compose.runtime.`Anchor$$ExternalSyntheticOutline0`
import com.selvero.xyxpos.core.ui.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.Modifier_jvmKt
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.node.ComposeUiNode
import com.selvero.xyxpos.core.util.XLogMergedLibraryCode
import com.selvero.xyxpos.core.ui.adapt.ComposeAutoSizeKt
import okhttp3.Headers

class CoreDialogCloseButtonLambda1(
  val iconSize: Float,
  val customColor: Long,
  val useCustomColor: Boolean,
) : Function2<ComposerImpl, Int, Unit> {
  override fun invoke(p1: ComposerImpl, p2: Int) {
    val tmp1_iinge = p2
    // The body runs unless the low two bits of p2 equal 2, a case in which the composer may let
    // the group be skipped.
    if (p1.shouldExecute(tmp1_iinge and 3 != 2, tmp1_iinge and 1)) {
      val measurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Center, false)
      val compoundKeyHash = p1.compoundKeyHash
      val localMap = p1.currentCompositionLocalScope()
      val companion = Modifier
      val materialized = Modifier_jvmKt.materializeModifier(p1, companion)
      val factory = ComposeUiNode.Constructor
      // The node must be started, then created on first insertion or reused afterwards, before the
      // setters below can apply to it. end(true) closes it after the icon child is emitted.
      p1.startReusableNode()
      if (p1.inserting) {
        p1.createNode(factory)
      } else {
        p1.useNode()
      }
      AnchoredGroupPath.set_impl(p1, measurePolicy, ComposeUiNode.SetMeasurePolicy)
      AnchoredGroupPath.set_impl(p1, localMap, ComposeUiNode.SetResolvedCompositionLocals)
      val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
      // The key hash is written on insertion and rewritten later only when the remembered value
      // differs from the current hash.
      if (p1.inserting || p1.rememberedValue() != compoundKeyHash) {
        `Anchor$$ExternalSyntheticOutline0`.m(compoundKeyHash, p1, compoundKeyHash, setCompositeKeyHash)
      }
      AnchoredGroupPath.set_impl(p1, materialized, ComposeUiNode.SetModifier)
      // The outlined close icon is built once and cached
      var vector = XLogMergedLibraryCode._close
      if (vector == null) {
        // The viewport is 24 by 24. The path below traces an X whose arms are 1.41 units wide at
        // the corners, for example from (19, 6.41) to (17.59, 5) and in to the centre point (12,
        // 10.59).
        val builder = ImageVector.Builder("Outlined.Close", 24.0f, 24.0f, 24.0f, 24.0f, 0L, 0, false, 96)
        val color = SolidColor(Color.Black)
        val pathBuilder = Headers.Builder(1, 0.toByte())
        pathBuilder.moveTo(19.0f, 6.41f)
        pathBuilder.lineTo(17.59f, 5.0f)
        pathBuilder.lineTo(12.0f, 10.59f)
        pathBuilder.lineTo(6.41f, 5.0f)
        pathBuilder.lineTo(5.0f, 6.41f)
        pathBuilder.lineTo(10.59f, 12.0f)
        pathBuilder.lineTo(5.0f, 17.59f)
        pathBuilder.lineTo(6.41f, 19.0f)
        pathBuilder.lineTo(12.0f, 13.41f)
        pathBuilder.lineTo(17.59f, 19.0f)
        pathBuilder.lineTo(19.0f, 17.59f)
        pathBuilder.lineTo(13.41f, 12.0f)
        pathBuilder.lineTo(19.0f, 6.41f)
        pathBuilder.close()
        ImageVector.Builder.`addPath_oIyEayM$default`(builder, pathBuilder.namesAndValues, color)
        vector = builder.build()
        XLogMergedLibraryCode._close = vector
      }
      // Without useCustomColor, customColor is ignored and the fixed default colour is used.
      val tint = if (useCustomColor) customColor else ColorKt.Color(4290297287L)
      IconKt.Icon_ww6aTOc(vector, null, SizeKt.size_3ABfNKs(companion, ComposeAutoSizeKt.sdp(iconSize, p1)), tint, p1, 48, 0)
      p1.end(true)
    } else {
      p1.skipToGroupEnd()
    }
  }
}
