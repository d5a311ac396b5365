/*
 * Holds the composable bodies that the POS screens hand to Compose as two-argument functions. Each
 * object stores one boolean flag and four untyped slots, and the class id set by its constructor
 * picks the body that invoke runs. Id 0 lays out the top bar as a padded column of content and
 * trailing status content, id 1 shows the pickup enable choices, id 2 the dining queue menu, id 3
 * an equal-width selection grid, and id 4 a right-aligned cancel and confirm row. Each body casts
 * its slots back to the types its constructor stored and treats the first argument as the composer
 * and the second as the changed flags.
 */
package com.selvero.xyxpos.core.ui.topbar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.runtime.`Anchor$$ExternalSyntheticOutline0`
import com.selvero.xyxpos.core.ui.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.internal.Utils_jvmKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.Modifier_jvmKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.core.view.WindowInsetsControllerCompat
import com.selvero.xyxpos.core.ui.Impl23
import com.selvero.xyxpos.core.ui.adapt.ComposeAutoSizeKt
import com.selvero.xyxpos.core.ui.pickup.PickupBoardKt
import com.selvero.xyxpos.core.ui.pickup.`PickupSettingFieldsKt$$ExternalSyntheticLambda4`
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.pos.diningqueue.DiningQueueButtonKt
import com.selvero.xyxpos.pos.diningqueue.DiningQueuePageState
import com.selvero.xyxpos.setting.dialog.`KdsStallBindingDialogKt$$ExternalSyntheticLambda6`
import com.selvero.xyxpos.setting.dialog.PrinterConfigDialogKt
import kotlin.ExceptionsKt
import okhttp3.internal.http2.`ErrorCode$EnumUnboxingLocalUtility`

/**
 * Composable bodies used by the POS page scaffold; the body to run is selected by the class id.
 */
class PosPageScaffoldKtExternalSyntheticLambda1 : Function2<Any?, Any?, Any?> {
    /**
     * Selects the branch of invoke; each constructor sets it once, so one instance always renders
     * the same body.
     */
    @JvmField val `$r8$classId`: Int
    /**
     * Slots f$1 to f$4 change meaning by class id, for example f$2 is a Modifier for id 1 but the
     * primary action for id 2, so invoke must cast each slot the way the matching constructor
     * filled it or a ClassCastException follows.
     */
    @JvmField val `f$1`: Any?
    @JvmField val `f$3`: Any?
    @JvmField val `f$2`: Any?
    @JvmField val `f$4`: Any?
    @JvmField val `f$0`: Boolean

    /**
     * Fills the id 2 slots; invoke reads onPrimaryAction back from f$2 and onItemSelected from
     * f$3, so the slot order differs from the parameter order.
     */
    constructor(
        state: DiningQueuePageState,
        onItemSelected: Function1<*, *>,
        onPrimaryAction: Function0<*>,
        onSecondaryAction: Function0<*>,
        enabled: Boolean,
        flags: Int
    ) {
        `$r8$classId` = 2
        `f$1` = state
        `f$3` = onItemSelected
        `f$2` = onPrimaryAction
        `f$4` = onSecondaryAction
        `f$0` = enabled
    }

    /**
     * Fills the id 1 slots for the pickup enable choices; selected may be null and is handed on
     * unchanged.
     */
    constructor(
        selected: Boolean?,
        onSelectedChange: Function1<*, *>,
        modifier: Modifier,
        enabled: Boolean,
        style: TextStyle,
        flags: Int
    ) {
        `$r8$classId` = 1
        `f$1` = selected
        `f$3` = onSelectedChange
        `f$2` = modifier
        `f$0` = enabled
        `f$4` = style
    }

    /**
     * Fills the id 3 slots; the enabled flag goes to each cell's lambda rather than to the grid
     * itself.
     */
    constructor(
        items: List<*>,
        onItemClick: Function1<*, *>,
        enabled: Boolean,
        isItemSelected: Function1<*, *>,
        itemContent: Function3<*, *, *, *>
    ) {
        `$r8$classId` = 3
        `f$1` = items
        `f$3` = onItemClick
        `f$0` = enabled
        `f$2` = isItemSelected
        `f$4` = itemContent
    }

    /**
     * Fills the id 4 slots; the two MutableState objects are used only by the confirm click
     * handler built in invoke.
     */
    constructor(
        onCancel: Function0<*>,
        enabled: Boolean,
        onConfirm: Function2<*, *, *>,
        firstState: MutableState<*>,
        secondState: MutableState<*>
    ) {
        `$r8$classId` = 4
        `f$1` = onCancel
        `f$0` = enabled
        `f$4` = onConfirm
        `f$2` = firstState
        `f$3` = secondState
    }

    /**
     * Fills the id 0 slots; compact later decides the padding, the column spacing and whether
     * trailing content may be hidden.
     */
    constructor(
        compact: Boolean,
        content: ComposableLambdaImpl,
        state: PosTopBarState,
        callback: Function1<*, *>,
        extraContent: Function2<*, *, *>
    ) {
        `$r8$classId` = 0
        `f$0` = compact
        `f$1` = content
        `f$2` = state
        `f$3` = callback
        `f$4` = extraContent
    }

    /**
     * p1 is always the composer; p2 is the changed-flags Int, which ids 0, 3 and 4 use to decide
     * whether to run or skip, while ids 1 and 2 ignore it.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val companion = Modifier.Companion
        when (`$r8$classId`) {
            0 -> {
                val content = `f$1` as ComposableLambdaImpl
                val state = `f$2` as PosTopBarState
                val callback = `f$3` as Function1<*, *>
                val extraContent = `f$4` as Function2<*, *, *>
                val composer = p1 as ComposerImpl
                val changed = p2 as Int
                // When shouldExecute returns false the else branch calls skipToGroupEnd, so the
                // output from the previous composition is kept as it is.
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    val modifier = SizeKt.fillMaxWidth(companion, 1.0f)
                    val compact = `f$0`
                    val horizontalPadding: Float
                    if (compact) {
                        // The compact branch sits in its own replace group, so flipping compact
                        // replaces that group instead of matching its slots against the other
                        // branch.
                        composer.startReplaceGroup(-426384643)
                        horizontalPadding = ComposeAutoSizeKt.sdpAtLeast(10.0f, 24, composer)
                        composer.end(false)
                    } else {
                        horizontalPadding = `ErrorCode$EnumUnboxingLocalUtility`.m(composer, -426383885, 20, composer, false)
                    }
                    // Padding pairs by compact: horizontal comes from sdpAtLeast with 10 and 24 in
                    // compact mode and from the value 20 otherwise, vertical from 8 against 16.
                    val paddedModifier = OffsetKt.padding_VpY3zN4(
                        modifier, horizontalPadding,
                        if (compact) `ErrorCode$EnumUnboxingLocalUtility`.m(composer, -426381933, 8, composer, false)
                        else `ErrorCode$EnumUnboxingLocalUtility`.m(composer, -426381485, 16, composer, false)
                    )
                    // Children are stacked start-aligned with a gap of 4 in compact mode and 16
                    // otherwise.
                    val measurePolicy = ColumnKt.columnMeasurePolicy(
                        Arrangement.spacedBy_0680j_4(
                            if (compact) `ErrorCode$EnumUnboxingLocalUtility`.m(composer, -426378029, 4, composer, false)
                            else `ErrorCode$EnumUnboxingLocalUtility`.m(composer, -426377581, 16, composer, false)
                        ),
                        Alignment.Start, composer, 0
                    )
                    // These values are read before the node is opened and written into it right
                    // after it is created or reused.
                    val compoundKeyHash = composer.compoundKeyHash
                    val localMap = composer.currentCompositionLocalScope()
                    val materializedModifier = Modifier_jvmKt.materializeModifier(composer, paddedModifier)
                    val constructor = ComposeUiNode.Constructor
                    // Opens the column's node group: while inserting a new UI node is created, on
                    // recomposition the existing one is reused; the group stays open until
                    // end(true) below, so every child must be emitted before that call.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    AnchoredGroupPath.set_impl(composer, measurePolicy, ComposeUiNode.SetMeasurePolicy)
                    AnchoredGroupPath.set_impl(composer, localMap, ComposeUiNode.SetResolvedCompositionLocals)
                    val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
                    // The key hash is written only for a new node or when the remembered hash
                    // differs, so unchanged recompositions skip the write.
                    if (composer.inserting || composer.rememberedValue() != compoundKeyHash) {
                        `Anchor$$ExternalSyntheticOutline0`.m(compoundKeyHash, composer, compoundKeyHash, setCompositeKeyHash)
                    }
                    AnchoredGroupPath.set_impl(composer, materializedModifier, ComposeUiNode.SetModifier)
                    // The caller's content is always the first child of the column; trailing
                    // content, when shown, follows it.
                    content.invoke(composer, 0)
                    // In compact mode the trailing content is hidden when there are no status items.
                    if (compact && state.statusItems.isEmpty()) {
                        // The empty group keeps the slot structure matched between the two cases.
                        // Example: compact with no status items shows only content, while
                        // non-compact shows the trailing content even when the list is empty.
                        composer.startReplaceGroup(-158514242)
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(-158648782)
                        PosPageScaffoldKt.PosTopBarTrailingContent(
                            state, callback, extraContent,
                            SizeKt.fillMaxWidth(companion, 1.0f), compact, composer, 3072, 0
                        )
                        composer.end(false)
                    }
                    // Closes the node group opened by startReusableNode.
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            1 -> {
                val selected = `f$1` as Boolean?
                val onSelectedChange = `f$3` as Function1<*, *>
                val modifier = `f$2` as Modifier
                val style = `f$4` as TextStyle
                val composer = p1 as ComposerImpl
                // Ids 1 and 2 do not check p2 and pass freshly computed flags, so they always call
                // through to the delegate instead of skipping here.
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(49)
                PickupBoardKt.PickupEnableChoices(selected, onSelectedChange, modifier, `f$0`, style, composer, updateChangedFlags)
                return Unit
            }
            2 -> {
                val state = `f$1` as DiningQueuePageState
                val onItemSelected = `f$3` as Function1<*, *>
                val onPrimaryAction = `f$2` as Function0<*>
                val onSecondaryAction = `f$4` as Function0<*>
                val composer = p1 as ComposerImpl
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1)
                DiningQueueButtonKt.DiningQueueManagementMenu(
                    state, onItemSelected, onPrimaryAction, onSecondaryAction, `f$0`, composer,
                    updateChangedFlags
                )
                return Unit
            }
            3 -> {
                val items = `f$1` as List<*>
                val onItemClick = `f$3` as Function1<*, *>
                val isItemSelected = `f$2` as Function1<*, *>
                val itemContent = `f$4` as Function3<*, *, *, *>
                val composer = p1 as ComposerImpl
                val changed = p2 as Int
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // The item count is passed alongside the list as the grid's second argument;
                    // the grid gets sdp(4) padding and zero spacing between cells in both
                    // directions.
                    val size = items.size
                    val modifier = OffsetKt.padding_3ABfNKs(companion, ComposeAutoSizeKt.sdp(4, composer))
                    val horizontalSpacing = Dp(ComposeAutoSizeKt.sdp(0, composer))
                    val verticalSpacing = Dp(ComposeAutoSizeKt.sdp(0, composer))
                    // Cell content is a composable lambda remembered under a fixed key, capturing
                    // onItemClick, the enabled flag, isItemSelected and itemContent, so the grid
                    // keeps one lambda across recompositions.
                    ExceptionsKt.CoreEqualWidthSelectionGrid_hAhCLxo(
                        items, size, modifier, horizontalSpacing, verticalSpacing,
                        Utils_jvmKt.rememberComposableLambda(
                            114702073,
                            `PickupSettingFieldsKt$$ExternalSyntheticLambda4`(onItemClick, `f$0`, isItemSelected, itemContent),
                            composer
                        ),
                        composer, 196608, 0
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            else -> {
                val onCancel = `f$1` as Function0<*>
                val onConfirm = `f$4` as Function2<*, *, *>
                val firstState = `f$2` as MutableState<*>
                val secondState = `f$3` as MutableState<*>
                val composer = p1 as ComposerImpl
                val changed = p2 as Int
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    val modifier = SizeKt.fillMaxWidth(companion, 1.0f)
                    // A full-width row arranged at the end, so the cancel and confirm buttons sit
                    // against the trailing edge with a 16 sdp spacer between them.
                    val measurePolicy = RowKt.rowMeasurePolicy(Arrangement.End, Alignment.Top, composer, 6)
                    val compoundKeyHash = composer.compoundKeyHash
                    val localMap = composer.currentCompositionLocalScope()
                    val materializedModifier = Modifier_jvmKt.materializeModifier(composer, modifier)
                    val constructor = ComposeUiNode.Constructor
                    // Same node setup as id 0: the row's node is created or reused here and closed
                    // by end(true) only after both buttons are emitted.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    AnchoredGroupPath.set_impl(composer, measurePolicy, ComposeUiNode.SetMeasurePolicy)
                    AnchoredGroupPath.set_impl(composer, localMap, ComposeUiNode.SetResolvedCompositionLocals)
                    val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
                    if (composer.inserting || composer.rememberedValue() != compoundKeyHash) {
                        `Anchor$$ExternalSyntheticOutline0`.m(compoundKeyHash, composer, compoundKeyHash, setCompositeKeyHash)
                    }
                    AnchoredGroupPath.set_impl(composer, materializedModifier, ComposeUiNode.SetModifier)
                    // Cancel is wired straight to onCancel; only the confirm action is wrapped in
                    // a remembered handler.
                    PrinterConfigDialogKt.PrinterDialogOutlineButton(
                        Impl23.stringResource(R.string.core_common_cancel, composer),
                        onCancel, null, composer, 0, 4
                    )
                    OffsetKt.Spacer(composer, SizeKt.width_3ABfNKs(companion, ComposeAutoSizeKt.sdp(16, composer)))
                    val confirmText = Impl23.stringResource(R.string.core_common_confirm, composer)
                    val enabled = `f$0`
                    // The non-short-circuit or makes both changed calls run on every pass, so the
                    // composer records the current enabled value and onConfirm even when the first
                    // one already reports a change.
                    val invalid = composer.changed(enabled) or composer.changed(onConfirm)
                    var onConfirmClick = composer.rememberedValue()
                    // The handler is rebuilt only when enabled or onConfirm changed, or on first
                    // composition when the slot still holds Composer.Empty; otherwise the cached
                    // handler and the states it captured are reused.
                    if (invalid || onConfirmClick === Composer.Empty) {
                        onConfirmClick = `KdsStallBindingDialogKt$$ExternalSyntheticLambda6`(
                            enabled, onConfirm, firstState, secondState, 1
                        )
                        composer.updateRememberedValue(onConfirmClick)
                    }
                    // The same enabled flag is captured by the handler and also controls whether
                    // the confirm button is enabled.
                    PrinterConfigDialogKt.PrinterDialogPrimaryButton(
                        confirmText, onConfirmClick as Function0<*>, null, enabled, composer, 0, 4
                    )
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}
