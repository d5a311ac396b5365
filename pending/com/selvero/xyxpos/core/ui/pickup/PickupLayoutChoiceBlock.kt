/*
 * Runs one of several bodies picked by variant: 0 emits a Compose row drawing a small pickup
 * layout preview, 1 emits a language row with a label, a native label and an optional check mark,
 * 2 hands off to CoreMasterConnectionContent, and any other value logs a startup failure. Variants
 * 0 and 1 read the composer from the first argument and the changed bit mask from the second. They
 * build their node through the composer's reusable-node calls and close every startReplaceGroup
 * with a matching end. The secondary constructors always produce variant 1 or 2, so variant 0 and
 * the logging case come only from the primary constructor.
 */
package com.selvero.xyxpos.core.ui.pickup

import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.internal.InlineClassHelperKt
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.material3.IconKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.`Anchor$$ExternalSyntheticOutline0`
import com.selvero.xyxpos.core.ui.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.Modifier_jvmKt
import androidx.compose.ui.draw.ClipKt
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import androidx.core.view.WindowInsetsControllerCompat
import com.selvero.xyxpos.core.ui.Impl23
import androidx.room.util.TableInfoKt
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.pickup.PickupLayout
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.device.CoreMasterConnectionContent
import retrofit2.adapter.rxjava2.AppResult

// Several small lambdas share this class; variant picks which body runs.
class PickupLayoutChoiceBlock(
    val serving: Boolean,
    val selected: Any?,
    val variant: Int,
) : Function2<Any?, Any?, Unit> {
    /**
     * The meaning of first and second depends on variant: composer and changed mask for 0 and 1,
     * composer alone for 2, and step name and exception otherwise.
     */
    override fun invoke(first: Any?, second: Any?) {
        when (variant) {
            0 -> {
                // Preview thumbnail of a pickup layout.
                val layout = selected as PickupLayout?
                val impl = first as ComposerImpl
                val changed = second as Int
                // The body runs unless the composer allows a skip; for example changed = 2 gives
                // (2 and 3) == 2, so nothing is reported as changed, and flag bit 0 is clear, so a
                // recomposition may skip to the group end.
                if (impl.shouldExecute((changed and 3) != 2, changed and 1)) {
                    val boxWidth = sdp(120, impl)
                    var modifier: Modifier = Modifier
                    // The fixed 120 by 54 size comes first in the chain, so the clip added below
                    // applies inside those bounds.
                    val modifier1 = SizeKt.height_3ABfNKs(SizeKt.width_3ABfNKs(modifier, boxWidth), sdp(54, impl))
                    // Each branch opens its own replace group and the shared end below closes it,
                    // which keeps the group stack balanced whichever way serving goes.
                    if (serving) {
                        impl.startReplaceGroup(-176390281)
                        modifier = ClipKt.clip(modifier, RoundedCornerShapeKt.RoundedCornerShape_0680j_4(sdp(6, impl)))
                    } else {
                        impl.startReplaceGroup(-176389058)
                    }
                    impl.end(false)
                    // When serving is false, modifier is still the bare Modifier, so this adds
                    // nothing beyond the size.
                    val modifier2 = modifier1.then(modifier)
                    val policy = RowKt.rowMeasurePolicy(Arrangement.Start, Alignment.Top, impl, 0)
                    val compoundKeyHash = impl.compoundKeyHash
                    val map = impl.currentCompositionLocalScope()
                    val modifier3 = Modifier_jvmKt.materializeModifier(impl, modifier2)
                    val constructor = ComposeUiNode.Constructor
                    impl.startReusableNode()
                    // A first composition creates the row node; later passes reuse the node
                    // already in the slot table.
                    if (impl.inserting) {
                        impl.createNode(constructor)
                    } else {
                        impl.useNode()
                    }
                    AnchoredGroupPath.set_impl(impl, policy, ComposeUiNode.SetMeasurePolicy)
                    AnchoredGroupPath.set_impl(impl, map, ComposeUiNode.SetResolvedCompositionLocals)
                    val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                    // The key hash is written only on insert or when the remembered hash differs,
                    // avoiding a redundant node update.
                    if (impl.inserting || impl.rememberedValue() != compoundKeyHash) {
                        `Anchor$$ExternalSyntheticOutline0`.m(compoundKeyHash, impl, compoundKeyHash, setKeyHash)
                    }
                    AnchoredGroupPath.set_impl(impl, modifier3, ComposeUiNode.SetModifier)
                    val rectangle = ColorKt.RectangleShape
                    val instance = RowScopeInstance
                    // The blocks' weights add up to 4 whenever a wide block is present. For RIGHT,
                    // a weight-2 block comes before the dark and light weight-1 blocks and takes
                    // half the width. For FULL neither wide block is drawn, so the dark and light
                    // blocks split the width equally.
                    if (layout == PickupLayout.RIGHT) {
                        impl.startReplaceGroup(144744216)
                        BoxKt.Box(ImageKt.background_bw27NRU(SizeKt.fillMaxHeight(instance.weight(2.0f, true), 1.0f),
                            ColorKt.Color(4294961364L), rectangle), impl, 0)
                    } else {
                        impl.startReplaceGroup(192170672)
                    }
                    impl.end(false)
                    BoxKt.Box(ImageKt.background_bw27NRU(SizeKt.fillMaxHeight(instance.weight(1.0f, true), 1.0f),
                        ColorKt.Color(4280229663L), rectangle), impl, 0)
                    val modifier4 = SizeKt.fillMaxHeight(instance.weight(1.0f, true), 1.0f)
                    val modifier5: Modifier
                    // Serving gives the light block a vertical gradient built from three colours;
                    // otherwise it is filled with plain white.
                    if (serving) {
                        val white = Color.White
                        val colors = arrayOf(Color(ColorKt.Color(4294765269L)), Color(white), Color(white))
                        modifier5 = ImageKt.`background$default`(modifier4,
                            AppResult.`verticalGradient_8A_3gB4$default_2`(colors.asList()), null, 6)
                    } else {
                        modifier5 = ImageKt.background_bw27NRU(modifier4, Color.White, rectangle)
                    }
                    BoxKt.Box(modifier5, impl, 0)
                    // LEFT mirrors RIGHT, putting the weight-2 block after the dark and light
                    // blocks.
                    if (layout == PickupLayout.LEFT) {
                        impl.startReplaceGroup(144759512)
                        BoxKt.Box(ImageKt.background_bw27NRU(SizeKt.fillMaxHeight(instance.weight(2.0f, true), 1.0f),
                            ColorKt.Color(4294961364L), rectangle), impl, 0)
                    } else {
                        impl.startReplaceGroup(192644848)
                    }
                    impl.end(false)
                    // Closes the row node opened by startReusableNode.
                    impl.end(true)
                } else {
                    // The skipped case leaves the previously emitted row untouched.
                    impl.skipToGroupEnd()
                }
            }
            1 -> {
                // Language row with its native label and a check mark when chosen.
                val language = selected as AppLanguage
                val impl = first as ComposerImpl
                val changed = second as Int
                // The same skip rule as the preview branch: a masked value of 2 with bit 0 clear
                // lets recomposition skip.
                if (impl.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // The row fills all available space and gets horizontal padding on both sides.
                    val modifier = OffsetKt.`padding_VpY3zN4$default`(SizeKt.FillWholeMaxSize, sdp(22, impl), 0.0f, 2)
                    val vertical = Alignment.CenterVertically
                    val policy = RowKt.rowMeasurePolicy(Arrangement.Start, vertical, impl, 48)
                    val compoundKeyHash = impl.compoundKeyHash
                    val map = impl.currentCompositionLocalScope()
                    val modifier1 = Modifier_jvmKt.materializeModifier(impl, modifier)
                    val constructor = ComposeUiNode.Constructor
                    impl.startReusableNode()
                    if (impl.inserting) {
                        impl.createNode(constructor)
                    } else {
                        impl.useNode()
                    }
                    AnchoredGroupPath.set_impl(impl, policy, ComposeUiNode.SetMeasurePolicy)
                    AnchoredGroupPath.set_impl(impl, map, ComposeUiNode.SetResolvedCompositionLocals)
                    val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                    if (impl.inserting || impl.rememberedValue() != compoundKeyHash) {
                        `Anchor$$ExternalSyntheticOutline0`.m(compoundKeyHash, impl, compoundKeyHash, setKeyHash)
                    }
                    AnchoredGroupPath.set_impl(impl, modifier1, ComposeUiNode.SetModifier)
                    // The language's label comes from its resource id, so the text follows the
                    // current locale's strings.
                    val label = Impl23.stringResource(language.labelResId, impl)
                    val labelColor = ColorKt.Color(4279244840L)
                    val labelSize = sspAtLeast(8.0f, 16, impl)
                    val labelLineHeight = ssp(22, impl)
                    val weight = FontWeight.Medium
                    if (!(1.0f > 0.0)) {
                        InlineClassHelperKt.throwIllegalArgumentException("invalid weight; must be greater than zero")
                    }
                    // The label takes weight 1 in the row, so it absorbs the free width and pushes
                    // the native label and the check mark to the end.
                    TextKt.Text__4IGK_g(label, LayoutWeightElement(1.0f, true), labelColor, labelSize, weight, null, 0L,
                        null, labelLineHeight, 0, false, 1, 0, null, impl, 196992, 3456, 117712)
                    val native = Impl23.stringResource(language.nativeLabelResId, impl)
                    // Serving changes both the colour and the weight of the native label, making
                    // the chosen language stand out.
                    val color = if (serving) ColorKt.Color(4294925312L) else ColorKt.Color(4283061605L)
                    val nativeSize = ssp(18, impl)
                    val nativeLineHeight = ssp(24, impl)
                    TextKt.Text__4IGK_g(native, null, color, nativeSize, if (serving) FontWeight.SemiBold else FontWeight.Normal, null, 0L,
                        null, nativeLineHeight, 0, false, 1, 0, null, impl, 0, 3456, 117714)
                    // A spacer and check icon are added only when serving; the else branch opens
                    // and closes an empty group so both paths keep the same group structure.
                    if (serving) {
                        impl.startReplaceGroup(2034212216)
                        val spacing = sdp(16, impl)
                        val companion = Modifier
                        OffsetKt.Spacer(impl, SizeKt.width_3ABfNKs(companion, spacing))
                        IconKt.Icon_ww6aTOc(TableInfoKt.getCheck(), null,
                            SizeKt.size_3ABfNKs(companion, sdp(24, impl)),
                            ColorKt.Color(4294925312L), impl, 3120, 0)
                        impl.end(false)
                    } else {
                        impl.startReplaceGroup(2034519736)
                        impl.end(false)
                    }
                    // Closes the row node opened by startReusableNode.
                    impl.end(true)
                } else {
                    impl.skipToGroupEnd()
                }
            }
            2 -> {
                @Suppress("UNCHECKED_CAST")
                val function = selected as () -> Unit
                val impl = first as ComposerImpl
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1)
                // Serving and the stored callback are passed straight through, together with the
                // composer and the recomputed changed flags.
                CoreMasterConnectionContent(serving, function, impl, updateChangedFlags)
            }
            else -> {
                // In the logging case, the token may be null and is printed as is in the message.
                val token = selected as ShopDataScopeToken?
                val step = first as String
                val error = second as Exception
                // The exception is passed as the third argument, so the logger gets the failure
                // alongside the step, serving and token.
                CoreLogger.e("AppStartupTrace",
                    "\u4e3b\u673a\u804c\u8d23\u6536\u5c3e\u5931\u8d25 step=$step serving=$serving shopToken=$token", error)
            }
        }
    }

    /**
     * Always builds the language-row variant, storing the language in selected.
     */
    constructor(
        language: AppLanguage,
        serving: Boolean,
    ) : this(serving, language, 1)

    /**
     * Always builds variant 2, whatever variant argument is passed, and stores the callback in
     * selected.
     */
    constructor(
        serving: Boolean,
        function: () -> Unit,
        variant: Int,
    ) : this(serving, function as Any?, 2)
}
