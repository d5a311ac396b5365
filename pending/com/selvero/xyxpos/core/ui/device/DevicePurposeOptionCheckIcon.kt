/*
 * Draws the inside of the card's indicator square: a white check centered in a box when selected,
 * and nothing otherwise. The two outcomes sit in replace groups with different keys, so toggling
 * selected swaps the group instead of patching one. The icon size follows the same split as the
 * card, compact or driven by scale.
 */
package com.selvero.xyxpos.core.ui.device

import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.material3.IconKt
import androidx.compose.runtime.`Anchor$$ExternalSyntheticOutline0`
import com.selvero.xyxpos.core.ui.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.`Alignment$Companion`
import androidx.compose.ui.`Modifier$Companion`
import androidx.compose.ui.Modifier_jvmKt
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.`ComposeUiNode$Companion`

import com.selvero.xyxpos.core.ui.adapt.ComposeAutoSizeKt

import kotlin.math.MathKt

import okhttp3.internal.http2.`ErrorCode$EnumUnboxingLocalUtility`

/**
 * Receives the same scale, selected and isCompact values as the card, and the composer invokes it
 * as the Surface content.
 */
class DevicePurposeOptionCheckIcon(
    val scale: Float,
    val selected: Boolean,
    val isCompact: Boolean,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        val impl = composer as ComposerImpl
        // Same skip rule as the card: the body runs unless the low two change bits are 2 and
        // skipping is allowed.
        if (impl.shouldExecute((changed and 3) != 2, changed and 1)) {
            if (selected) {
                impl.startReplaceGroup(-1752978486)
                val boxPolicy = BoxKt.maybeCachedBoxMeasurePolicy(`Alignment$Companion`.Center, false)
                val boxKeyHash = impl.compoundKeyHash
                val boxLocals = impl.currentCompositionLocalScope()
                val companion = `Modifier$Companion`.`$$INSTANCE`
                val boxMaterialized = Modifier_jvmKt.materializeModifier(impl, companion)
                val constructor = `ComposeUiNode$Companion`.Constructor
                impl.startReusableNode()
                if (impl.inserting) {
                    impl.createNode(constructor)
                } else {
                    impl.useNode()
                }
                AnchoredGroupPath.set_impl(impl, boxPolicy, `ComposeUiNode$Companion`.SetMeasurePolicy)
                AnchoredGroupPath.set_impl(impl, boxLocals, `ComposeUiNode$Companion`.SetResolvedCompositionLocals)
                val setKeyHash = `ComposeUiNode$Companion`.SetCompositeKeyHash
                if (impl.inserting || impl.rememberedValue() != boxKeyHash) {
                    `Anchor$$ExternalSyntheticOutline0`.m(boxKeyHash, impl, boxKeyHash, setKeyHash)
                }
                AnchoredGroupPath.set_impl(impl, boxMaterialized, `ComposeUiNode$Companion`.SetModifier)
                // The check vector comes from MathKt.getCheck and, with a null description and a
                // White tint, reads as a plain mark on the selected fill.
                val check = MathKt.getCheck()
                val iconSize: Float
                if (isCompact) {
                    impl.startReplaceGroup(736227023)
                    // Compact size uses sdpAtLeast(14, 16); wide size uses a base of 20 with
                    // scale, inside an indicator whose wide base is 28.
                    iconSize = ComposeAutoSizeKt.sdpAtLeast(14.0f, 16, impl)
                    impl.end(false)
                } else {
                    iconSize = `ErrorCode$EnumUnboxingLocalUtility`.m(impl, 736322751, scale, 20.0f, impl)
                    impl.end(false)
                }
                IconKt.Icon_ww6aTOc(check, null, SizeKt.size_3ABfNKs(companion, iconSize), Color.White, impl, 3120, 0)
                // The first end closes the box node and the second closes the selected replace
                // group.
                impl.end(true)
                impl.end(false)
            } else {
                // An empty group keeps the slot table shaped the same way whether or not the check
                // is drawn.
                impl.startReplaceGroup(-1752273112)
                impl.end(false)
            }
        } else {
            impl.skipToGroupEnd()
        }
    }
}
