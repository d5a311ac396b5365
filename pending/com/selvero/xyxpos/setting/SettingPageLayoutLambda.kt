/*
 * Lays out a settings page from two composable slots, with the form picked by classId. For every
 * id except 1, invoke reads the composer and the changed flags, and skips when the composer allows
 * it. Otherwise it opens a replace group keyed by branch, creates or reuses one layout node, and
 * writes its measure policy, composition locals, key hash and modifier. It then emits the first
 * slot and after it the second slot into that node, and closes the node and then the group. Id 1
 * instead passes both slots to SettingScreenKt.SettingPageLayout.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.selvero.xyxpos.setting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.internal.InlineClassHelperKt
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.`Anchor$$ExternalSyntheticOutline0`
import com.selvero.xyxpos.core.ui.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.Modifier_jvmKt
import androidx.compose.ui.node.ComposeUiNode

import com.selvero.xyxpos.core.ui.adapt.ComposeAutoSizeKt
import com.selvero.xyxpos.core.ui.adapt.CoreAdaptivePaneLayoutKt

import kotlin.jvm.internal.Intrinsics

// Id 1 restarts SettingPageLayout; id 0 and every other id lay out the two slots
// in a column on portrait windows and in a row otherwise.
class SettingPageLayoutLambda(
    private val first: ComposableLambdaImpl,
    private val second: ComposableLambdaImpl,
    private val classId: Int,
    @Suppress("UNUSED_PARAMETER") marker: Byte,
) : Function2<Any?, Any?, Unit> {
    /**
     * composerArg must be a ComposerImpl in every branch, or the cast throws ClassCastException.
     * changedArg must be an Int for every id except 1, and id 1 never reads it. Nothing is
     * returned: all output goes into the composition held by the composer.
     */
    override fun invoke(composerArg: Any?, changedArg: Any?) {
        // Empty modifier that the slot modifiers and the paddings of the other-id branch are
        // chained from.
        val modifier: Modifier.Companion = Modifier.Companion
        when (this.classId) {
            0 -> {
                val composerImpl = composerArg as ComposerImpl
                val intValue = changedArg as Int
                val changed = 0
                // With changedArg 2, the arguments are (false, 0), meaning nothing changed and
                // nothing is forced, so the composer may skip. With 3 they are (true, 1) and the
                // body runs. Any value whose low two bits are not 2 makes the first argument true.
                if (composerImpl.shouldExecute(intValue and 3 != 2, intValue and 1)) {
                    // Each orientation opens a replace group under its own key. Flipping
                    // orientation therefore replaces the previous node and its slot content
                    // instead of reusing them.
                    if (CoreAdaptivePaneLayoutKt.isPortraitWindow(composerImpl)) {
                        composerImpl.startReplaceGroup(-1548892170)
                        // The padding is applied after filling the whole max size, so the column
                        // takes all available space and insets its children by 16 sdp on every
                        // side.
                        val padding =
                            SizeKt.FillWholeMaxSize.padding(ComposeAutoSizeKt.sdp(16, composerImpl))
                        // Children stack from the top with a 16 sdp gap between them and are
                        // aligned to the start edge.
                        val measurePolicy =
                            ColumnKt.columnMeasurePolicy(
                                Arrangement.spacedBy(ComposeAutoSizeKt.sdp(16, composerImpl)),
                                Alignment.Start,
                                composerImpl,
                                0,
                            )
                        // Read before the node starts; the check further down compares this hash
                        // with the composer's remembered value.
                        val compoundKeyHash = composerImpl.compoundKeyHash
                        val currentCompositionLocalScope =
                            composerImpl.currentCompositionLocalScope()
                        // materializeModifier resolves the padding modifier against this composer
                        // before it is stored on the node.
                        val materializeModifier =
                            Modifier_jvmKt.materializeModifier(composerImpl, padding)
                        val nodeFactory = ComposeUiNode.Companion.Constructor
                        // Everything written from here until end(true) belongs to this one layout
                        // node, including what both slots emit.
                        composerImpl.startReusableNode()
                        // On first composition a new node is built from ComposeUiNode's
                        // constructor; on recomposition the node already at this position is
                        // reused.
                        if (composerImpl.inserting) composerImpl.createNode(nodeFactory) else composerImpl
                            .useNode()
                        // Hands the measure policy, with ComposeUiNode's SetMeasurePolicy setter,
                        // to AnchoredGroupPath.set_impl. The locals and the modifier follow the
                        // same call pattern with their own setters.
                        AnchoredGroupPath.set_impl(
                            composerImpl,
                            measurePolicy,
                            ComposeUiNode.Companion.SetMeasurePolicy,
                        )
                        AnchoredGroupPath.set_impl(
                            composerImpl,
                            currentCompositionLocalScope,
                            ComposeUiNode.Companion.SetResolvedCompositionLocals,
                        )
                        val setKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
                        // The key-hash setter is handed to `Anchor$$ExternalSyntheticOutline0`.m
                        // only while inserting, or when the remembered value differs from
                        // compoundKeyHash. An unchanged hash is not passed again on recomposition.
                        if (composerImpl.inserting ||
                            !Intrinsics.areEqual(
                                composerImpl.rememberedValue(),
                                compoundKeyHash,
                            )
                        ) {
                            `Anchor$$ExternalSyntheticOutline0`.m(
                                compoundKeyHash,
                                composerImpl,
                                compoundKeyHash,
                                setKeyHash,
                            )
                        }
                        // The modifier is written last, after the measure policy, locals and key
                        // hash, and before any slot content is emitted.
                        AnchoredGroupPath.set_impl(
                            composerImpl,
                            materializeModifier,
                            ComposeUiNode.Companion.SetModifier,
                        )
                        // The first slot is invoked with no modifier and changed flags 0, so it
                        // takes only the height its own content needs in the column.
                        this.first.invoke(composerImpl, changed)
                        val fillWidth = modifier.fillMaxWidth(1.0f)
                        if (!(1.0f > 0.0)) {
                            InlineClassHelperKt.throwIllegalArgumentException("invalid weight; must be greater than zero")
                        }
                        // Full width plus weight 1 with fill set lets the second slot claim all
                        // column height left after the first slot and the 16 sdp gap.
                        this.second.invoke(
                            fillWidth.then(LayoutWeightElement(1.0f, true)),
                            composerImpl,
                            changed,
                        )
                        // Closes the node first and then the replace group. Both closes are needed
                        // in this order to balance startReusableNode and startReplaceGroup.
                        composerImpl.end(true)
                        composerImpl.end(false)
                    } else {
                        // Landscape key, distinct from the portrait key above, so the two layouts
                        // never share a group.
                        composerImpl.startReplaceGroup(-1548655733)
                        // Unlike portrait, the top edge gets no padding: only start, end and
                        // bottom get 24 sdp each.
                        val padding2 =
                            SizeKt.FillWholeMaxSize.padding(
                                start = ComposeAutoSizeKt.sdp(24, composerImpl),
                                end = ComposeAutoSizeKt.sdp(24, composerImpl),
                                bottom = ComposeAutoSizeKt.sdp(24, composerImpl),
                            )
                        // The row puts 32 sdp between the slots and aligns both to the top.
                        val measurePolicy2 =
                            RowKt.rowMeasurePolicy(
                                Arrangement.spacedBy(ComposeAutoSizeKt.sdp(32, composerImpl)),
                                Alignment.Top,
                                composerImpl,
                                0,
                            )
                        val compoundKeyHash2 = composerImpl.compoundKeyHash
                        val currentCompositionLocalScope2 =
                            composerImpl.currentCompositionLocalScope()
                        val materializeModifier2 =
                            Modifier_jvmKt.materializeModifier(composerImpl, padding2)
                        val nodeFactory2 = ComposeUiNode.Companion.Constructor
                        composerImpl.startReusableNode()
                        if (composerImpl.inserting) composerImpl.createNode(nodeFactory2) else composerImpl
                            .useNode()
                        AnchoredGroupPath.set_impl(
                            composerImpl,
                            measurePolicy2,
                            ComposeUiNode.Companion.SetMeasurePolicy,
                        )
                        AnchoredGroupPath.set_impl(
                            composerImpl,
                            currentCompositionLocalScope2,
                            ComposeUiNode.Companion.SetResolvedCompositionLocals,
                        )
                        val setKeyHash2 = ComposeUiNode.Companion.SetCompositeKeyHash
                        if (composerImpl.inserting ||
                            !Intrinsics.areEqual(
                                composerImpl.rememberedValue(),
                                compoundKeyHash2,
                            )
                        ) {
                            `Anchor$$ExternalSyntheticOutline0`.m(
                                compoundKeyHash2,
                                composerImpl,
                                compoundKeyHash2,
                                setKeyHash2,
                            )
                        }
                        AnchoredGroupPath.set_impl(
                            composerImpl,
                            materializeModifier2,
                            ComposeUiNode.Companion.SetModifier,
                        )
                        // The first slot again gets no modifier, so it keeps its own width and the
                        // second slot is sized from what remains.
                        this.first.invoke(composerImpl, changed)
                        if (!(1.0f > 0.0)) {
                            InlineClassHelperKt.throwIllegalArgumentException("invalid weight; must be greater than zero")
                        }
                        // Weight 1 with fill claims the row width left after the first slot and
                        // the 32 sdp gap. fillMaxHeight stretches the slot to the row's full
                        // height.
                        this.second.invoke(
                            LayoutWeightElement(1.0f, true).fillMaxHeight(1.0f),
                            composerImpl,
                            changed,
                        )
                        // Same closing order as in portrait: the node first, then the replace
                        // group.
                        composerImpl.end(true)
                        composerImpl.end(false)
                    }
                } else {
                    // Skipping jumps past the whole group, so neither slot is recomposed in this
                    // pass.
                    composerImpl.skipToGroupEnd()
                }
            }
            // Id 1 never reads changedArg. It forwards the same two slots with flags taken from
            // AnchoredGroupPath.updateChangedFlags(55).
            1 -> {
                val composerImpl = composerArg as ComposerImpl
                SettingScreenKt.SettingPageLayout(
                    this.first,
                    this.second,
                    composerImpl,
                    AnchoredGroupPath.updateChangedFlags(55),
                )
            }
            else -> {
                val composerImpl2 = composerArg as ComposerImpl
                val intValue2 = changedArg as Int
                // These constants are passed unchanged to both slots: 54 in the column and 48 in
                // the row. The slots here take a modifier as their first argument.
                val columnChanged = 54
                val rowChanged = 48
                // Same skip test as id 0. For example, a changedArg of 2 lets the composer skip
                // straight to the group end.
                if (composerImpl2.shouldExecute(intValue2 and 3 != 2, intValue2 and 1)) {
                    if (CoreAdaptivePaneLayoutKt.isPortraitWindow(composerImpl2)) {
                        // Portrait key for this form, distinct from every key used by id 0.
                        composerImpl2.startReplaceGroup(-1479030782)
                        // Unlike id 0, this column does not fill the max size. It wraps its
                        // content, with 32 sdp horizontal and 20 sdp vertical padding.
                        val padding3 =
                            modifier.padding(
                                ComposeAutoSizeKt.sdp(32, composerImpl2),
                                ComposeAutoSizeKt.sdp(20, composerImpl2),
                            )
                        val measurePolicy3 =
                            ColumnKt.columnMeasurePolicy(
                                Arrangement.spacedBy(ComposeAutoSizeKt.sdp(16, composerImpl2)),
                                Alignment.Start,
                                composerImpl2,
                                0,
                            )
                        val compoundKeyHash3 = composerImpl2.compoundKeyHash
                        val currentCompositionLocalScope3 =
                            composerImpl2.currentCompositionLocalScope()
                        val materializeModifier3 =
                            Modifier_jvmKt.materializeModifier(composerImpl2, padding3)
                        val nodeFactory3 = ComposeUiNode.Companion.Constructor
                        composerImpl2.startReusableNode()
                        if (composerImpl2.inserting) composerImpl2.createNode(nodeFactory3) else composerImpl2
                            .useNode()
                        AnchoredGroupPath.set_impl(
                            composerImpl2,
                            measurePolicy3,
                            ComposeUiNode.Companion.SetMeasurePolicy,
                        )
                        AnchoredGroupPath.set_impl(
                            composerImpl2,
                            currentCompositionLocalScope3,
                            ComposeUiNode.Companion.SetResolvedCompositionLocals,
                        )
                        val setKeyHash3 = ComposeUiNode.Companion.SetCompositeKeyHash
                        if (composerImpl2.inserting ||
                            !Intrinsics.areEqual(
                                composerImpl2.rememberedValue(),
                                compoundKeyHash3,
                            )
                        ) {
                            `Anchor$$ExternalSyntheticOutline0`.m(
                                compoundKeyHash3,
                                composerImpl2,
                                compoundKeyHash3,
                                setKeyHash3,
                            )
                        }
                        AnchoredGroupPath.set_impl(
                            composerImpl2,
                            materializeModifier3,
                            ComposeUiNode.Companion.SetModifier,
                        )
                        // Both slots get fillMaxWidth, so each spans the padded column width.
                        // Neither is weighted, so each takes only the height it needs.
                        val fillMaxWidth = modifier.fillMaxWidth(1.0f)
                        this.first.invoke(fillMaxWidth, composerImpl2, columnChanged)
                        this.second.invoke(
                            modifier.fillMaxWidth(1.0f),
                            composerImpl2,
                            columnChanged,
                        )
                        composerImpl2.end(true)
                        composerImpl2.end(false)
                    } else {
                        composerImpl2.startReplaceGroup(-1479022968)
                        // Padding is 40 sdp horizontal and 20 sdp vertical, and heightIn keeps the
                        // row at least 80 sdp tall even when both slots are shorter.
                        val padding4 =
                            modifier.padding(
                                    ComposeAutoSizeKt.sdp(40, composerImpl2),
                                    ComposeAutoSizeKt.sdp(20, composerImpl2),
                                )
                                .heightIn(min = ComposeAutoSizeKt.sdp(80, composerImpl2))
                        // The slots are centred vertically with 24 sdp between them. The last
                        // argument is 48 here, not 0 as in the other three branches.
                        val measurePolicy4 =
                            RowKt.rowMeasurePolicy(
                                Arrangement.spacedBy(ComposeAutoSizeKt.sdp(24, composerImpl2)),
                                Alignment.CenterVertically,
                                composerImpl2,
                                48,
                            )
                        val compoundKeyHash4 = composerImpl2.compoundKeyHash
                        val currentCompositionLocalScope4 =
                            composerImpl2.currentCompositionLocalScope()
                        val materializeModifier4 =
                            Modifier_jvmKt.materializeModifier(composerImpl2, padding4)
                        val nodeFactory4 = ComposeUiNode.Companion.Constructor
                        composerImpl2.startReusableNode()
                        if (composerImpl2.inserting) composerImpl2.createNode(nodeFactory4) else composerImpl2
                            .useNode()
                        AnchoredGroupPath.set_impl(
                            composerImpl2,
                            measurePolicy4,
                            ComposeUiNode.Companion.SetMeasurePolicy,
                        )
                        AnchoredGroupPath.set_impl(
                            composerImpl2,
                            currentCompositionLocalScope4,
                            ComposeUiNode.Companion.SetResolvedCompositionLocals,
                        )
                        val setKeyHash4 = ComposeUiNode.Companion.SetCompositeKeyHash
                        if (composerImpl2.inserting ||
                            !Intrinsics.areEqual(
                                composerImpl2.rememberedValue(),
                                compoundKeyHash4,
                            )
                        ) {
                            `Anchor$$ExternalSyntheticOutline0`.m(
                                compoundKeyHash4,
                                composerImpl2,
                                compoundKeyHash4,
                                setKeyHash4,
                            )
                        }
                        AnchoredGroupPath.set_impl(
                            composerImpl2,
                            materializeModifier4,
                            ComposeUiNode.Companion.SetModifier,
                        )
                        if (!(1.0f > 0.0)) {
                            InlineClassHelperKt.throwIllegalArgumentException("invalid weight; must be greater than zero")
                        }
                        // Weight 1 with fill gives the first slot the row width left after the
                        // fixed second slot and the gap. For example, a 1000 sdp window minus 80
                        // sdp of padding leaves 920, and 920 − 368 − 24 = 528 sdp.
                        this.first.invoke(
                            LayoutWeightElement(1.0f, true),
                            composerImpl2,
                            rowChanged,
                        )
                        // The second slot keeps a fixed 368 sdp width whatever the window width,
                        // so only the first slot grows or shrinks.
                        this.second.invoke(
                            modifier.width(ComposeAutoSizeKt.sdp(368, composerImpl2)),
                            composerImpl2,
                            rowChanged,
                        )
                        composerImpl2.end(true)
                        composerImpl2.end(false)
                    }
                } else {
                    // Skipped here as well, so neither slot runs.
                    composerImpl2.skipToGroupEnd()
                }
            }
        }
    }

    // This form ignores the given id and always builds the restart lambda (id 1).
    constructor(
        first: ComposableLambdaImpl,
        second: ComposableLambdaImpl,
        @Suppress("UNUSED_PARAMETER") id: Int,
    ) : this(first, second, 1, 0)
}
