/*
 * Renders the stall binding dialog through one Function2 that Compose calls with a composer and a
 * change bitmask; classId chooses the body. Kind 2, fixed by the secondary constructor, opens a
 * titled dialog scaffold. Kind 0 draws a white rounded surface whose content is a kind 1 instance
 * built over the same fields. Kind 1 lays out a column with the title row, a hint, two mode rows,
 * the station list or an empty view in partial mode, and a row with cancel and save buttons. Reads
 * of modeState.value in kind 1 subscribe it to the mode, and the row callbacks, list content and
 * save action all share modeState and selectedIds.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.material3.SurfaceKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.`Anchor$$ExternalSyntheticOutline0`
import com.selvero.xyxpos.core.ui.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.Utils_jvmKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.Modifier_jvmKt
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpKt
import androidx.core.view.WindowInsetsControllerCompat
import com.selvero.xyxpos.core.ui.Impl23
import com.selvero.xyxpos.core.kds.KdsStallBindingMode
import com.selvero.xyxpos.core.ui.adapt.ComposeAutoSizeKt
import com.selvero.xyxpos.core.ui.dialog.BaseDialogKt
import com.selvero.xyxpos.core.ui.topbar.PosPageScaffoldSyntheticLambda1
import com.selvero.xyxpos.core.ui.widght.CoreEmptyViewKt
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.pos.diningqueue.DiningQueueScreenSyntheticLambda9
import com.selvero.xyxpos.setting.TableClearSettingSectionSyntheticLambda0

/**
 * Composable bodies of the stall binding dialogs; [classId] picks the body:
 * 0 the dialog surface, 1 the surface content, 2 the printer stall selection scaffold.
 */
class KdsStallBindingDialogSyntheticLambda0(
    @JvmField val onClose: Function0<*>,
    @JvmField val modeState: MutableState<*>,
    @JvmField val stations: List<*>,
    @JvmField val selectedIds: MutableState<*>,
    @JvmField val showError: Boolean,
    @JvmField val onSave: Function2<Any?, Any?, *>,
    @JvmField val classId: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * Fixes the kind at 2 for the scaffold body. Its parameter order differs from the primary
     * constructor, so callers passing arguments by position must follow this order.
     */
    constructor(
        onClose: Function0<*>,
        showError: Boolean,
        onSave: Function2<Any?, Any?, *>,
        modeState: MutableState<*>,
        selectedIds: MutableState<*>,
        stations: List<*>
    ) : this(onClose, modeState, stations, selectedIds, showError, onSave, 2)

    /**
     * composerArg must be the ComposerImpl and changedArg an Int bitmask, and every kind returns
     * Unit. The casts fail if a caller passes other types.
     */
    override fun invoke(composerArg: Any?, changedArg: Any?): Any? {
        val companion = Modifier
        val list = stations
        when (classId) {
            0 -> {
                val composer = composerArg as ComposerImpl
                val changed = changedArg as Int
                // The body runs unless the low two bits equal 2, which means no input changed, and
                // the composer allows skipping. When it skips, skipToGroupEnd keeps what was
                // emitted last time.
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // Width and corner radius both go through sdp rather than fixed dp values: 700
                    // for the width and 16 for the corners.
                    val surfaceModifier = SizeKt.width_3ABfNKs(companion, ComposeAutoSizeKt.sdp(700, composer))
                    val surfaceColor = Color.White
                    val shape = RoundedCornerShapeKt.RoundedCornerShape_0680j_4(ComposeAutoSizeKt.sdp(16, composer))
                    // The content lambda is remembered under a constant key, so the same holder
                    // survives recompositions and only its block is replaced with the new kind 1
                    // instance.
                    SurfaceKt.Surface_T9BRK9s(
                        surfaceModifier, shape, surfaceColor, 0L, 0.0f, 0.0f, null,
                        Utils_jvmKt.rememberComposableLambda(
                            1031474350,
                            KdsStallBindingDialogSyntheticLambda0(
                                onClose, modeState, stations, selectedIds, showError, onSave, 1
                            ),
                            composer
                        ),
                        composer, 12583296, 120
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
            1 -> {
                val composer = composerArg as ComposerImpl
                val changed = changedArg as Int
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // The column is padded by sdp(32), puts sdp(20) between its children and
                    // aligns them to the start.
                    val columnModifier = OffsetKt.padding_3ABfNKs(companion, ComposeAutoSizeKt.sdp(32, composer))
                    val columnPolicy = ColumnKt.columnMeasurePolicy(
                        Arrangement.spacedBy_0680j_4(ComposeAutoSizeKt.sdp(20, composer)),
                        Alignment.Start,
                        composer,
                        0
                    )
                    // The key hash, composition locals and materialized modifier are read before
                    // the node opens, because the setters below write them into that node.
                    val columnKeyHash = composer.compoundKeyHash
                    val columnLocals = composer.currentCompositionLocalScope()
                    val columnMaterialized = Modifier_jvmKt.materializeModifier(composer, columnModifier)
                    val nodeConstructor = ComposeUiNode.Constructor
                    // Emits the column's layout node. A node is created only while inserting;
                    // otherwise the existing one is reused, and the setters then update it in
                    // place.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeConstructor)
                    } else {
                        composer.useNode()
                    }
                    val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
                    AnchoredGroupPath.set_impl(composer, columnPolicy, setMeasurePolicy)
                    val setLocals = ComposeUiNode.SetResolvedCompositionLocals
                    AnchoredGroupPath.set_impl(composer, columnLocals, setLocals)
                    val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                    // The key hash is written on first insertion or when the stored hash differs,
                    // so a steady recomposition does not rewrite it.
                    if (composer.inserting || composer.rememberedValue() != columnKeyHash) {
                        `Anchor$$ExternalSyntheticOutline0`.m(columnKeyHash, composer, columnKeyHash, setKeyHash)
                    }
                    val setModifier = ComposeUiNode.SetModifier
                    AnchoredGroupPath.set_impl(composer, columnMaterialized, setModifier)
                    // The title row takes onClose, so its close action dismisses the dialog the
                    // same way the cancel button does.
                    BaseDialogKt.CoreDialogTitleRow(
                        onClose, false, false, null,
                        PrinterConfigDialogKt.kdsStallBindingTitleContent,
                        composer, 24960, 10
                    )
                    TextKt.Text__4IGK_g(
                        Impl23.stringResource(
                            R.string.setting_select_stations_for_this_device,
                            composer
                        ),
                        null, ColorKt.Color(4285231744L), ComposeAutoSizeKt.ssp(22, composer), null, null,
                        0L, null, 0L, 0, false, 0, 0, null, composer, 384, 0, 131058
                    )
                    val allLabel = Impl23.stringResource(
                        R.string.core_common_all_stations,
                        composer
                    )
                    // The ALL row shows as selected only when the state holds ALL by identity.
                    val allSelected = (modeState.value as KdsStallBindingMode) === KdsStallBindingMode.ALL
                    // changed(modeState) compares the state holder, not its value. The select-all
                    // callback is therefore built once per holder and reused while the mode flips.
                    val allChanged = composer.changed(modeState)
                    var selectAll = composer.rememberedValue()
                    val empty = Composer.Empty
                    if (allChanged || selectAll === empty) {
                        // Kind 25 of that class wraps modeState. The instance is stored so the
                        // mode row receives the same callback on each recomposition.
                        selectAll = DiningQueueScreenSyntheticLambda9(modeState, 25)
                        composer.updateRememberedValue(selectAll)
                    }
                    PrinterConfigDialogKt.KdsStallModeRow(allLabel, allSelected, selectAll as Function0<*>, composer, 0)
                    val partialLabel = Impl23.stringResource(
                        R.string.core_common_selected_stations,
                        composer
                    )
                    val currentMode = modeState.value as KdsStallBindingMode
                    val partialMode = KdsStallBindingMode.PARTIAL
                    val partialSelected = currentMode === partialMode
                    val partialChanged = composer.changed(modeState)
                    var selectPartial = composer.rememberedValue()
                    if (partialChanged || selectPartial === empty) {
                        // Kind 26 is built the same way for the partial row, guarded by its own
                        // changed check and remembered slot.
                        selectPartial = DiningQueueScreenSyntheticLambda9(modeState, 26)
                        composer.updateRememberedValue(selectPartial)
                    }
                    PrinterConfigDialogKt.KdsStallModeRow(
                        partialLabel,
                        partialSelected,
                        selectPartial as Function0<*>,
                        composer,
                        0
                    )
                    // Station content appears only in PARTIAL mode. The ALL branch opens an empty
                    // replace group, so both branches keep the same group structure.
                    val modeNow = modeState.value as KdsStallBindingMode
                    val invalid = showError
                    if (modeNow === partialMode) {
                        // Each branch uses its own replace group key, so switching mode replaces
                        // that group's slots instead of reusing them.
                        composer.startReplaceGroup(-1146846243)
                        if (list.isEmpty()) {
                            composer.startReplaceGroup(-1146850025)
                            // The default mask 2 leaves only the minimum height, so the empty view
                            // is at least sdp(220) tall with no maximum.
                            val emptyModifier = SizeKt.`heightIn_VpY3zN4$default`(
                                SizeKt.fillMaxWidth(companion, 1.0f),
                                ComposeAutoSizeKt.sdp(220, composer),
                                0.0f,
                                2
                            )
                            val emptyTitle = Impl23.stringResource(
                                R.string.setting_no_stations,
                                composer
                            )
                            val emptyMessage = Impl23.stringResource(
                                R.string.setting_no_stations_available_sync_store_station_data_first,
                                composer
                            )
                            val iconSize = ComposeAutoSizeKt.sdp(110, composer)
                            CoreEmptyViewKt.CoreEmptyView_CmfH_40(
                                emptyModifier, emptyTitle, emptyMessage, 0, Dp(iconSize), 0L, 0L, composer,
                                0, 4024
                            )
                            composer.end(false)
                        } else {
                            composer.startReplaceGroup(-1146297109)
                            // The default mask 1 leaves only the maximum height, so the list grows
                            // to at most sdp(320) and scrolls beyond that.
                            val listModifier = SizeKt.`heightIn_VpY3zN4$default`(
                                SizeKt.fillMaxWidth(companion, 1.0f),
                                0.0f,
                                ComposeAutoSizeKt.sdp(320, composer),
                                1
                            )
                            val listSpacing = Arrangement.spacedBy_0680j_4(ComposeAutoSizeKt.sdp(10, composer))
                            // The list content is rebuilt only when the station list instance or
                            // the selection state holder changes. Each changed call reads its own
                            // slot, so both are evaluated every time.
                            val listChanged = composer.changedInstance(list) or composer.changed(selectedIds)
                            var listContent = composer.rememberedValue()
                            if (listChanged || listContent === empty) {
                                // Kind 0 lists the stations keyed by station id, each row bound to
                                // selectedIds.
                                listContent = KdsStallBindingSyntheticLambda5(list, selectedIds, 0)
                                composer.updateRememberedValue(listContent)
                            }
                            DpKt.LazyColumn(
                                listModifier, null, null, listSpacing, null, null, false, null,
                                listContent as Function1<*, *>,
                                composer, 0, 494
                            )
                            // The error line appears only for a non-empty list in partial mode. An
                            // empty list already shows its own message instead.
                            if (invalid) {
                                composer.startReplaceGroup(-1145123449)
                                TextKt.Text__4IGK_g(
                                    Impl23.stringResource(
                                        R.string.setting_select_at_least_one_station,
                                        composer
                                    ),
                                    null, ColorKt.Color(4293870660L), ComposeAutoSizeKt.ssp(20, composer),
                                    null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 384, 0, 131058
                                )
                                composer.end(false)
                            } else {
                                // The empty group keeps the slot layout the same whether or not
                                // the error shows.
                                composer.startReplaceGroup(-1144824578)
                                composer.end(false)
                            }
                            // Closes the non-empty list group and then the partial mode group, in
                            // reverse order of opening.
                            composer.end(false)
                        }
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(-1144784898)
                        composer.end(false)
                    }
                    // The button row fills the width, packs its buttons to the end and centres
                    // them vertically.
                    val rowModifier = SizeKt.fillMaxWidth(companion, 1.0f)
                    val rowPolicy = RowKt.rowMeasurePolicy(
                        Arrangement.End,
                        Alignment.CenterVertically,
                        composer,
                        54
                    )
                    val rowKeyHash = composer.compoundKeyHash
                    val rowLocals = composer.currentCompositionLocalScope()
                    val rowMaterialized = Modifier_jvmKt.materializeModifier(composer, rowModifier)
                    // Uses the same node emission steps as the column and reuses the constructor
                    // and setters read above.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeConstructor)
                    } else {
                        composer.useNode()
                    }
                    AnchoredGroupPath.set_impl(composer, rowPolicy, setMeasurePolicy)
                    AnchoredGroupPath.set_impl(composer, rowLocals, setLocals)
                    if (composer.inserting || composer.rememberedValue() != rowKeyHash) {
                        `Anchor$$ExternalSyntheticOutline0`.m(rowKeyHash, composer, rowKeyHash, setKeyHash)
                    }
                    AnchoredGroupPath.set_impl(composer, rowMaterialized, setModifier)
                    // Cancel calls onClose directly without saving anything.
                    PrinterConfigDialogKt.KdsStallDialogButton_RIQooxk(
                        Impl23.stringResource(R.string.core_common_cancel, composer),
                        ColorKt.Color(4294178038L),
                        ColorKt.Color(4281545523L),
                        onClose,
                        composer,
                        432
                    )
                    val saveLabel = Impl23.stringResource(R.string.core_common_save, composer)
                    // The save button's background depends on showError, so its colour switches
                    // when the flag flips.
                    val saveBackground = ColorKt.Color(if (invalid) 4293257195L else 4294925312L)
                    val saveTextColor = Color.White
                    // `or` rather than `||` makes every changed call run each time. Each call
                    // reads and updates its own slot, and short-circuiting would shift the later
                    // slot reads.
                    val stateChanged = composer.changed(invalid) or composer.changed(modeState) or
                        composer.changed(selectedIds)
                    val saveCallback = onSave
                    val saveChanged = stateChanged or composer.changed(saveCallback)
                    var saveAction = composer.rememberedValue()
                    if (saveChanged || saveAction === empty) {
                        // Kind 0 calls onSave(mode, ids) only when showError is false. In ALL mode
                        // the ids are an empty set, so ALL with ids {3, 5} still selected saves
                        // (ALL, {}).
                        val action = KdsStallBindingSyntheticLambda6(invalid, saveCallback, modeState, selectedIds, 0)
                        composer.updateRememberedValue(action)
                        saveAction = action
                    }
                    PrinterConfigDialogKt.KdsStallDialogButton_RIQooxk(
                        saveLabel,
                        saveBackground,
                        saveTextColor,
                        saveAction as Function0<*>,
                        composer,
                        384
                    )
                    // The first end closes the row node and the second closes the column node, in
                    // reverse order of opening.
                    composer.end(true)
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                val composer = composerArg as ComposerImpl
                val changed = changedArg as Int
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    val title = Impl23.stringResource(
                        R.string.setting_printer_stall_selection,
                        composer
                    )
                    // The scaffold gets its title from a string resource and closes through
                    // onClose. Its two content lambdas share the same states: one is built from
                    // onClose, showError, onSave and both states, the other from the station list
                    // and both states.
                    BaseDialogKt.CoreDialogScaffold_tVZ2J_g(
                        title, onClose, null, false, false, false, 0.0f, 0.0f,
                        0.0f, 0.0f, 0.0f, 0, null, 0L,
                        Utils_jvmKt.rememberComposableLambda(
                            1380434319,
                            PosPageScaffoldSyntheticLambda1(onClose, showError, onSave, modeState, selectedIds),
                            composer
                        ),
                        Utils_jvmKt.rememberComposableLambda(
                            -911075712,
                            TableClearSettingSectionSyntheticLambda0(list, modeState, selectedIds, 6),
                            composer
                        ),
                        composer, 196608, 1769472, 32732
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
        return Unit
    }
}
