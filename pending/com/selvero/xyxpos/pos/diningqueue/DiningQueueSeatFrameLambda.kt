/*
 * Draws the seat-selection footer for the dining queue as a full-width column. The column may show
 * the chosen desk, then holds a row with an optional desk-info box and a row of action buttons.
 * showSelected picks the layout: stacked puts the desk above full-width buttons, and side-by-side
 * puts the desk info (weight 1) left of the buttons (weight 1.4545455). Each layout node is opened
 * with startReusableNode, created or reused, given its measure policy, composition locals, key
 * hash and modifier, and closed by endNode in reverse order, so the three endNode calls at the end
 * must match the three nodes still open. Both buttons act on the shared state holder through
 * remembered click lambdas and are enabled only when a desk is present and disabled is false.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.runtime.`Anchor$$ExternalSyntheticOutline0`
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.Modifier_jvmKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.core.view.WindowInsetsControllerCompat
import com.selvero.xyxpos.core.ui.Impl23
import com.selvero.xyxpos.core.diningqueue.DiningQueueDesk
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.pickup.PickupButtonStyle
import com.selvero.xyxpos.ordersystem.advertisement.R

/**
 * Used as the content of a RowScope slot, but the incoming scope is not used: every child is
 * placed inside a column this lambda creates itself.
 */
class DiningQueueSeatFrameLambda(
    val showSelected: Boolean,
    val desk: DiningQueueDesk?,
    val state: MutableState<Long?>,
    val outlined: Boolean,
    val disabled: Boolean
) : (RowScope, Composer, Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(
        scope: RowScope,
        composer: Composer,
        changed: Int
    ) {
        val impl = composer as ComposerImpl
        // Runs the body unless the composer reports the inputs unchanged and skipping allowed; in
        // that case skipToGroupEnd keeps the output from the previous pass.
        if (impl.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            val companion = Modifier.Companion
            val cardModifier = SizeKt.fillMaxWidth(companion, 1.0f)
            // Column children are start-aligned and spaced sdp(12) apart.
            val columnMeasurePolicy = ColumnKt.columnMeasurePolicy(
                Arrangement.spacedBy_0680j_4(sdp(12, impl)),
                Alignment.Companion.Start,
                impl,
                0
            )
            val compoundKeyHash = impl.compoundKeyHash
            val composition = impl.currentCompositionLocalMap
            val modifier = Modifier_jvmKt.materializeModifier(impl, cardModifier)
            val constructor = ComposeUiNode.Companion.Constructor
            impl.startReusableNode()
            // On first composition a new layout node is built; on later passes the node already at
            // this position is reused.
            if (impl.inserting) {
                impl.createNode(constructor)
            } else {
                impl.useNode()
            }
            val setMeasurePolicy = ComposeUiNode.Companion.SetMeasurePolicy
            AnchoredGroupPath.set_impl(impl, columnMeasurePolicy, setMeasurePolicy)
            val setCompositionLocals = ComposeUiNode.Companion.SetResolvedCompositionLocals
            AnchoredGroupPath.set_impl(impl, composition, setCompositionLocals)
            val setKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
            // The compound key hash is written only on insertion or when it differs from the
            // remembered one, so an unchanged node is not updated again.
            if (impl.inserting || impl.rememberedValue() != compoundKeyHash) {
                `Anchor$$ExternalSyntheticOutline0`.m(compoundKeyHash, impl, compoundKeyHash, setKeyHash)
            }
            val setModifier = ComposeUiNode.Companion.SetModifier
            AnchoredGroupPath.set_impl(impl, modifier, setModifier)
            // In the stacked layout the selected desk sits above the buttons
            if (showSelected && desk != null) {
                // Each branch opens a replace group with its own key, so flipping between showing
                // and hiding the desk replaces this slot content instead of reading the old
                // branch's slots.
                impl.startReplaceGroup(-1237020578)
                QueueSelectedDesk(desk, impl, 0)
            } else {
                impl.startReplaceGroup(307093695)
            }
            impl.endReplaceGroup()
            val rowModifier = SizeKt.fillMaxWidth(companion, 1.0f)
            // The outer row centres its children vertically and spaces them by sdpAtLeast(8.0f,
            // 20).
            val cardMeasurePolicy = RowKt.rowMeasurePolicy(
                Arrangement.spacedBy_0680j_4(sdpAtLeast(8.0f, 20, impl)),
                Alignment.Companion.CenterVertically,
                impl,
                48
            )
            val compoundKeyHash1 = impl.compoundKeyHash
            val composition1 = impl.currentCompositionLocalMap
            val rowModifier2 = Modifier_jvmKt.materializeModifier(impl, rowModifier)
            impl.startReusableNode()
            if (impl.inserting) {
                impl.createNode(constructor)
            } else {
                impl.useNode()
            }
            AnchoredGroupPath.set_impl(impl, cardMeasurePolicy, setMeasurePolicy)
            AnchoredGroupPath.set_impl(impl, composition1, setCompositionLocals)
            if (impl.inserting || impl.rememberedValue() != compoundKeyHash1) {
                `Anchor$$ExternalSyntheticOutline0`.m(compoundKeyHash1, impl, compoundKeyHash1, setKeyHash)
            }
            AnchoredGroupPath.set_impl(impl, rowModifier2, setModifier)
            val rowScope = RowScopeInstance
            // In the side-by-side layout the selected desk sits left of the buttons
            if (!showSelected) {
                impl.startReplaceGroup(569124345)
                // The button-row sibling is weighted 1.4545455, so this box gets 1 / 2.4545455,
                // about 41% of the row width, and the buttons about 59%.
                val infoModifier = rowScope.weight(1.0f, true)
                val boxMeasurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(
                    Alignment.Companion.TopStart,
                    false
                )
                val compoundKeyHash2 = impl.compoundKeyHash
                val composition2 = impl.currentCompositionLocalMap
                val modifier4 = Modifier_jvmKt.materializeModifier(impl, infoModifier)
                impl.startReusableNode()
                if (impl.inserting) {
                    impl.createNode(constructor)
                } else {
                    impl.useNode()
                }
                AnchoredGroupPath.set_impl(impl, boxMeasurePolicy, setMeasurePolicy)
                AnchoredGroupPath.set_impl(impl, composition2, setCompositionLocals)
                if (impl.inserting || impl.rememberedValue() != compoundKeyHash2) {
                    `Anchor$$ExternalSyntheticOutline0`.m(compoundKeyHash2, impl, compoundKeyHash2, setKeyHash)
                }
                AnchoredGroupPath.set_impl(impl, modifier4, setModifier)
                // The box is still emitted when desk is null, so the buttons keep the same share
                // of width; the box is just empty.
                if (desk != null) {
                    impl.startReplaceGroup(170263353)
                    QueueSelectedDesk(desk, impl, 0)
                } else {
                    impl.startReplaceGroup(983222596)
                }
                impl.endReplaceGroup()
                impl.endNode()
                impl.endReplaceGroup()
            } else {
                // An empty group keeps the slot structure consistent with the other branch.
                impl.startReplaceGroup(463102755)
                impl.endReplaceGroup()
            }
            // The stacked layout lets the buttons span the whole width; the side-by-side layout
            // gives them the larger weighted share.
            val buttonRowModifier = if (showSelected) {
                SizeKt.fillMaxWidth(companion, 1.0f)
            } else {
                rowScope.weight(1.4545455f, true)
            }
            // Buttons are top-aligned in their own row and use the same spacing as the outer row.
            val rowMeasurePolicy = RowKt.rowMeasurePolicy(
                Arrangement.spacedBy_0680j_4(sdpAtLeast(8.0f, 20, impl)),
                Alignment.Companion.Top,
                impl,
                0
            )
            val compoundKeyHash3 = impl.compoundKeyHash
            val composition3 = impl.currentCompositionLocalMap
            val rowModifier3 = Modifier_jvmKt.materializeModifier(impl, buttonRowModifier)
            impl.startReusableNode()
            if (impl.inserting) {
                impl.createNode(constructor)
            } else {
                impl.useNode()
            }
            AnchoredGroupPath.set_impl(impl, rowMeasurePolicy, setMeasurePolicy)
            AnchoredGroupPath.set_impl(impl, composition3, setCompositionLocals)
            if (impl.inserting || impl.rememberedValue() != compoundKeyHash3) {
                `Anchor$$ExternalSyntheticOutline0`.m(compoundKeyHash3, impl, compoundKeyHash3, setKeyHash)
            }
            AnchoredGroupPath.set_impl(impl, rowModifier3, setModifier)
            val message = Impl23.stringResource(R.string.queue_arrange_table, impl)
            // The click lambda is cached in the slot table and rebuilt only on first composition
            // or when a different state holder is passed, so later recompositions reuse the same
            // instance.
            val stateChanged = impl.changed(state)
            var onArrange = impl.rememberedValue()
            val empty = Composer.Companion.Empty
            if (stateChanged || onArrange === empty) {
                onArrange = DiningQueueScreenLambda9(state, 9)
                impl.updateRememberedValue(onArrange)
            }
            val arrangeClick = onArrange as () -> Unit
            // With both buttons shown, weights 260 and 360 split the row 260:620, about 42% for
            // this button. When it is the only weighted child, it takes the whole row.
            val tableModifier = rowScope.weight(260.0f, true)
            val primary = PickupButtonStyle.PRIMARY
            // In outlined mode this button is drawn outlined next to a primary enter button;
            // otherwise it is the only button and is primary.
            val tableStyle = if (outlined) PickupButtonStyle.OUTLINE else primary
            // Both actions need a desk, so with desk null the button stays disabled even when
            // disabled is false.
            val enabled = !disabled && desk != null
            DiningQueueButton(
                message,
                arrangeClick,
                tableModifier,
                tableStyle,
                enabled,
                false,
                88.0f,
                0,
                0,
                false,
                impl,
                12582912,
                0,
                1888
            )
            // The second (enter) button appears only in outlined mode and shares the same enabled
            // rule.
            if (outlined) {
                impl.startReplaceGroup(-1061488657)
                val stringResource = Impl23.stringResource(R.string.queue_arrange_enter, impl)
                val stateChanged2 = impl.changed(state)
                var onEnter = impl.rememberedValue()
                if (stateChanged2 || onEnter === empty) {
                    onEnter = DiningQueueScreenLambda9(state, 10)
                    impl.updateRememberedValue(onEnter)
                }
                DiningQueueButton(
                    stringResource,
                    onEnter as () -> Unit,
                    rowScope.weight(360.0f, true),
                    primary,
                    !disabled && desk != null,
                    false,
                    88.0f,
                    0,
                    0,
                    false,
                    impl,
                    12585984,
                    0,
                    1888
                )
                impl.endReplaceGroup()
            } else {
                impl.startReplaceGroup(-1061219577)
                impl.endReplaceGroup()
            }
            // Closes, in order, the button row, the outer row and the column opened above.
            impl.endNode()
            impl.endNode()
            impl.endNode()
        } else {
            impl.skipToGroupEnd()
        }
    }

}
