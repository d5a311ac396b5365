@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.selvero.xyxpos.setting

import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.runtime.`Anchor$$ExternalSyntheticOutline0`
import com.selvero.xyxpos.core.ui.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.Modifier_jvmKt
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import com.selvero.xyxpos.core.ui.adapt.ComposeAutoSizeKt
import com.selvero.xyxpos.core.ui.widght.CoreEmptyViewKt
import com.selvero.xyxpos.setting.dialog.PrinterConfigDialogKt

/**
 * One restart lambda for two composables. Variant 0 draws the centred text box directly, and
 * variant 1 re-invokes PaymentTerminalDialogButton.
 */
class SettingScreenLambda49 : Function2<Any?, Any?, Unit> {
    val variant: Int
    val text: String
    val onClick: Function0<*>?

    constructor(text: String, onClick: Function0<*>?) {
        variant = 0
        this.text = text
        this.onClick = onClick
    }

    // The trailing Int only selects the payment terminal dialog button variant.
    constructor(text: String, onClick: Function0<*>?, variantTag: Int) {
        // The variantTag value is never read, so any value yields variant 1.
        variant = 1
        this.text = text
        this.onClick = onClick
    }

    override fun invoke(composerArg: Any?, changedArg: Any?) {
        when (variant) {
            0 -> {
                val composer = composerArg as ComposerImpl
                val changed = changedArg as Int
                // The body runs unless the low two bits of changed equal 2. In that case the
                // previous output is kept through skipToGroupEnd.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    val height = ComposeAutoSizeKt.sdp(48, composer)
                    // Fixed 48 sdp height with 24 sdp horizontal padding. The trailing 2 is the
                    // default mask for the padding call.
                    val modifier = OffsetKt.`padding_VpY3zN4$default`(
                        SizeKt.height_3ABfNKs(Modifier, height),
                        ComposeAutoSizeKt.sdp(24, composer),
                        0.0f,
                        2
                    )
                    val measurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Center, false)
                    val compoundKeyHash = composer.compoundKeyHash
                    val localMap = composer.currentCompositionLocalScope()
                    val materialized = Modifier_jvmKt.materializeModifier(composer, modifier)
                    val nodeFactory = ComposeUiNode.Constructor
                    composer.startReusableNode()
                    // A new node is created only while inserting. On recomposition the existing
                    // node is reused.
                    if (composer.inserting) {
                        composer.createNode(nodeFactory)
                    } else {
                        composer.useNode()
                    }
                    AnchoredGroupPath.set_impl(composer, measurePolicy, ComposeUiNode.SetMeasurePolicy)
                    AnchoredGroupPath.set_impl(composer, localMap, ComposeUiNode.SetResolvedCompositionLocals)
                    val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
                    // The key hash is written on first insertion or when it differs from the
                    // remembered one, so unchanged hashes cause no update.
                    if (composer.inserting || composer.rememberedValue() != compoundKeyHash) {
                        `Anchor$$ExternalSyntheticOutline0`.m(compoundKeyHash, composer, compoundKeyHash, setCompositeKeyHash)
                    }
                    AnchoredGroupPath.set_impl(composer, materialized, ComposeUiNode.SetModifier)
                    // Greyed-out text when there is no click action.
                    val textColor = if (onClick != null) Color.White else ColorKt.Color(4288455599L)
                    val fontSize = ComposeAutoSizeKt.ssp(20, composer)
                    val minFontSize = ComposeAutoSizeKt.sspAtLeast(8.0f, 16, composer)
                    val weight = FontWeight.Medium
                    val align = TextAlign(3)
                    CoreEmptyViewKt.CoreAutoSizeText_mk0JucE(
                        text, null, textColor, fontSize, minFontSize, weight, align, 1, 0, 0,
                        null, null, composer, 805502976, 0, 15682
                    )
                    // This closes the node opened by startReusableNode, and the two must stay
                    // paired.
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                val composer = composerArg as ComposerImpl
                // Only the force bit is passed, so the button recomposes without relying on
                // earlier stability flags.
                val changedFlags = AnchoredGroupPath.updateChangedFlags(1)
                PrinterConfigDialogKt.PaymentTerminalDialogButton(text, onClick, composer, changedFlags)
            }
        }
    }
}
