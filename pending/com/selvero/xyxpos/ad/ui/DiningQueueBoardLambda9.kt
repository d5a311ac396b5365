/*
 * Draws one of six unrelated pieces of Compose UI from a single Function2 class: a dining queue
 * board with a called-number overlay, an enabled/disabled option, a dropdown menu item, a master
 * connection panel, a local image or folder tile, and a background preset tile. Each secondary
 * constructor fixes classId and packs its arguments into the shared fields primary, secondary,
 * tertiary, firstFlag and secondFlag. invoke then casts those fields back to the types its classId
 * branch expects. Compose supplies composerArg and changedArg. Every branch except the dropdown
 * item checks whether it may skip. Where work is needed, the branches emit layout nodes by hand
 * and open and close composer groups in a strict nested order that must stay balanced.
 */
package com.selvero.xyxpos.ad.ui

import android.content.Context
import android.widget.ImageView

import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.BoxScopeInstance
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.material3.IconKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.`Anchor$$ExternalSyntheticOutline0`
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.Modifier_jvmKt
import androidx.compose.ui.draw.ClipKt
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathNode
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.platform.TestTagKt
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.selvero.xyxpos.core.ui.Impl23

import com.selvero.xyxpos.core.device.CoreMasterConnectionState
import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardCall
import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardView
import com.selvero.xyxpos.core.storage.CoreLocalImageEntry
import com.selvero.xyxpos.core.storage.CoreLocalImageStorageKind
import com.selvero.xyxpos.core.ui.adapt.ComposeAutoSizeKt
import com.selvero.xyxpos.core.ui.background.AppBackgroundPreset
import com.selvero.xyxpos.core.ui.pickup.PickupButtonKt
import com.selvero.xyxpos.core.ui.pickup.PickupSettingFieldsLambda10
import com.selvero.xyxpos.core.ui.widght.CoreEmptyViewKt
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.ordersystem.device.DeviceRemoteInfoKt
import com.selvero.xyxpos.setting.component.DmsSettingEntryLambda0
import com.selvero.xyxpos.setting.dialog.RecoveryTasksDialogKt
import com.selvero.xyxpos.setting.dialog.SettingBackgroundColors
import com.hjq.toast.Toaster

import kotlin.ranges.ClosedDoubleRange
import kotlin.text.HexFormatKt

import okhttp3.Headers
import okhttp3.internal.http2.`ErrorCode$EnumUnboxingLocalUtility`

/**
 * Each instance carries one classId, up to three untyped values and two flags, and invoke reads
 * them only through the casts of its own branch. The constructor used and the classId therefore
 * have to agree, or a cast fails at composition time. Argument order differs between constructors,
 * so the same field holds different things per branch. For example, the dropdown constructor
 * stores content in secondary and onClick in tertiary, while the queue-board constructor stores
 * the view in secondary and the call in tertiary.
 */
class DiningQueueBoardLambda9 private constructor(
    val classId: Int,
    val primary: Any?,
    val secondary: Any?,
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val tertiary: Any?
) : Function2<Any?, Any?, Unit> {

    /**
     * Builds a classId 2 instance that matches the casts in branch 2. marker is accepted but not
     * stored anywhere.
     */
    constructor(
        content: ComposableLambdaImpl,
        onClick: Function0<*>,
        modifier: Modifier,
        firstFlag: Boolean,
        secondFlag: Boolean,
        marker: Int
    ) : this(2, modifier, content, firstFlag, secondFlag, onClick)

    /**
     * Builds a classId 0 queue-board instance. The two flags choose the board layout and the
     * reminder card size, and a null call means no overlay is drawn.
     */
    constructor(
        modifier: Modifier,
        view: DiningQueueBoardView,
        firstFlag: Boolean,
        secondFlag: Boolean,
        call: DiningQueueBoardCall?
    ) : this(0, modifier, view, firstFlag, secondFlag, call)

    /**
     * Keeps the caller's classId. Branch 4 reads source as a CoreLocalImageEntry, text as the
     * label and kind as a CoreLocalImageStorageKind. Any classId outside 0 to 4 reaches the else
     * branch, which reads source as the title, text as a nullable image path and kind as a
     * nullable AppBackgroundPreset.
     */
    constructor(
        source: Any?,
        firstFlag: Boolean,
        text: String?,
        kind: Enum<*>?,
        secondFlag: Boolean,
        classId: Int
    ) : this(classId, source, text, firstFlag, secondFlag, kind)

    /**
     * Builds a classId 1 option. secondFlag is the value this option stands for and selected is
     * the current value. A null selected never equals either Boolean, so it never gets the
     * highlight color.
     */
    constructor(
        firstFlag: Boolean,
        onSelect: Function1<*, *>,
        secondFlag: Boolean,
        style: TextStyle?,
        selected: Boolean?
    ) : this(1, onSelect, style, firstFlag, secondFlag, selected)

    /**
     * Builds a classId 3 panel. state must hold a CoreMasterConnectionState whenever invoke runs,
     * because branch 3 casts its value without a check.
     */
    constructor(
        firstFlag: Boolean,
        secondFlag: Boolean,
        primaryAction: Function0<*>,
        context: Context,
        state: MutableState<*>
    ) : this(3, primaryAction, context, firstFlag, secondFlag, state)

    /**
     * Compose calls this with the composer and the changed-flags int. Every branch casts
     * composerArg to ComposerImpl, and all but branch 2 cast changedArg to Int, so other argument
     * types fail with a ClassCastException.
     */
    override fun invoke(composerArg: Any?, changedArg: Any?) {
        // The box scope instance is only used to reach align for children placed inside a box, in
        // the file tile and the preset tile.
        val boxScope = BoxScopeInstance
        // RectangleShape backs the plain background fills of the board overlay and the preset
        // preview.
        val rectangleShape = ColorKt.RectangleShape
        val companion: Modifier = Modifier.Companion
        val z = firstFlag
        val z1 = secondFlag
        // Dispatches on classId; any value that is not 0 to 4, negatives included, falls through
        // to the else branch.
        when (classId) {
            0 -> {
                // Queue board, with an overlay reminder for the called number
                val modifier = primary as Modifier
                val view = secondary as DiningQueueBoardView
                val call = tertiary as DiningQueueBoardCall?
                val composer = composerArg as ComposerImpl
                val changed = changedArg as Int
                // Under Compose's changed-flag convention, low two bits equal to 2 mean the caller
                // reports no parameter change, so shouldExecute may let the composer skip. The low
                // bit is handed to shouldExecute as well. On a skip, skipToGroupEnd keeps whatever
                // this branch emitted last time.
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    val fillElement = SizeKt.FillWholeMaxSize
                    // The test tag includes the layout enum's name, so a layout named A yields
                    // dining-board-A and each layout can be located separately in UI tests.
                    val boardModifier = TestTagKt.testTag(modifier.then(fillElement),
                        "dining-board-" + view.config.layout.name)
                    // A TopStart box, so the overlay, added later as a second full-size child,
                    // lies on top of the board.
                    val boardPolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Companion.TopStart, false)
                    val boardKeyHash = composer.compoundKeyHash
                    val boardLocals = composer.currentCompositionLocalScope()
                    val boardMaterialized = Modifier_jvmKt.materializeModifier(composer, boardModifier)
                    val nodeConstructor = ComposeUiNode.Companion.Constructor
                    // Manual layout-node emission, repeated for every box and column in this file.
                    // It starts a reusable node, creates it on first insertion or reuses the
                    // existing one otherwise, then applies the measure policy, composition locals,
                    // key hash and modifier in that order. A matching composer.end(true) closes
                    // the node after its children, and a missing or extra end would put the
                    // composer's groups out of step.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeConstructor)
                    } else {
                        composer.useNode()
                    }
                    val setMeasurePolicy = ComposeUiNode.Companion.SetMeasurePolicy
                    AnchoredGroupPath.set_impl(composer, boardPolicy, setMeasurePolicy)
                    val setLocals = ComposeUiNode.Companion.SetResolvedCompositionLocals
                    AnchoredGroupPath.set_impl(composer, boardLocals, setLocals)
                    val setKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
                    // The key-hash update runs only for a new node or when the remembered hash
                    // differs from the current compound key, so an unchanged node is left alone.
                    if (composer.inserting || composer.rememberedValue() != boardKeyHash) {
                        `Anchor$$ExternalSyntheticOutline0`.m(boardKeyHash, composer, boardKeyHash, setKeyHash)
                    }
                    val setModifier = ComposeUiNode.Companion.SetModifier
                    AnchoredGroupPath.set_impl(composer, boardMaterialized, setModifier)
                    // The stacked layout is used only when firstFlag is set and secondFlag is not.
                    // Every other combination, including both flags set, goes to the side-by-side
                    // board.
                    if (z && !z1) {
                        // Each layout has its own replace-group key, so when the flags switch
                        // layouts the composer discards the old board's content instead of reusing
                        // it.
                        composer.startReplaceGroup(-1123402279)
                        DiningQueueBoardKt.StackedQueueBoard(view, composer, 8)
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(-1123340093)
                        // The side-by-side board receives secondFlag first and firstFlag second,
                        // the reverse of their field order.
                        DiningQueueBoardKt.SideBySideQueueBoard(view, z1, z, composer, 8)
                        composer.end(false)
                    }
                    // Even without a call, an empty group is started and ended. Both sides of this
                    // if then open exactly one group, which keeps the structure stable when a call
                    // appears or clears.
                    if (call == null) {
                        composer.startReplaceGroup(-1123208809)
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(-1123208808)
                        // The overlay fills the board and tints it with a translucent copy of
                        // black. Its box centers the reminder card over the board content.
                        val overlayModifier = ImageKt.background_bw27NRU(fillElement,
                            Color.`copy_wmQWz5c$default`(0.22f, Color.Black), rectangleShape)
                        val overlayPolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Companion.Center, false)
                        val overlayKeyHash = composer.compoundKeyHash
                        val overlayLocals = composer.currentCompositionLocalScope()
                        val overlayMaterialized = Modifier_jvmKt.materializeModifier(composer, overlayModifier)
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(nodeConstructor)
                        } else {
                            composer.useNode()
                        }
                        AnchoredGroupPath.set_impl(composer, overlayPolicy, setMeasurePolicy)
                        AnchoredGroupPath.set_impl(composer, overlayLocals, setLocals)
                        if (composer.inserting || composer.rememberedValue() != overlayKeyHash) {
                            `Anchor$$ExternalSyntheticOutline0`.m(overlayKeyHash, composer, overlayKeyHash, setKeyHash)
                        }
                        AnchoredGroupPath.set_impl(composer, overlayMaterialized, setModifier)
                        // The card size follows the flags in priority order. firstFlag gives 0.72
                        // of the width and a minimum height of sdp(0); otherwise secondFlag gives
                        // 0.775 and sdp(476); with neither flag, 0.41666666 and sdp(520). On a
                        // 1200-wide overlay that is 864, 930 and 500 wide. The card is rounded by
                        // sdp(28) and padded sdp(32) horizontally and sdp(36) vertically.
                        val reminderModifier = OffsetKt.padding_VpY3zN4(
                            ImageKt.`background$default`(
                                SizeKt.`heightIn_VpY3zN4$default`(
                                    TestTagKt.testTag(
                                        SizeKt.fillMaxWidth(companion, if (z) 0.72f else if (z1) 0.775f else 0.41666666f),
                                        "dining-board-reminder"),
                                    ComposeAutoSizeKt.sdp(if (z) 0 else if (z1) 476 else 520, composer), 0.0f, 2),
                                DiningQueueBoardKt.CalledBackground,
                                RoundedCornerShapeKt.RoundedCornerShape_0680j_4(ComposeAutoSizeKt.sdp(28, composer)), 4),
                            ComposeAutoSizeKt.sdp(32, composer), ComposeAutoSizeKt.sdp(36, composer))
                        val horizontal = Alignment.Companion.CenterHorizontally
                        // The card's column centers its children horizontally and spaces them
                        // sdp(22) apart: the called number on top, the localized caption below.
                        val reminderPolicy = ColumnKt.columnMeasurePolicy(
                            Arrangement.spacedBy_D5KLDUw_2(ComposeAutoSizeKt.sdp(22, composer)), horizontal, composer, 48)
                        val reminderKeyHash = composer.compoundKeyHash
                        val reminderLocals = composer.currentCompositionLocalScope()
                        val reminderMaterialized = Modifier_jvmKt.materializeModifier(composer, reminderModifier)
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(nodeConstructor)
                        } else {
                            composer.useNode()
                        }
                        AnchoredGroupPath.set_impl(composer, reminderPolicy, setMeasurePolicy)
                        AnchoredGroupPath.set_impl(composer, reminderLocals, setLocals)
                        if (composer.inserting || composer.rememberedValue() != reminderKeyHash) {
                            `Anchor$$ExternalSyntheticOutline0`.m(reminderKeyHash, composer, reminderKeyHash, setKeyHash)
                        }
                        AnchoredGroupPath.set_impl(composer, reminderMaterialized, setModifier)
                        // The call number is drawn in the pickup orange at 112 when secondFlag is
                        // set and at 142 otherwise. The caption below uses a fixed 38 in the
                        // board's dark color.
                        DiningQueueBoardKt.BoardText_uJZSPwU(call.number, PickupButtonKt.PickupOrange,
                            if (z1) 112.0f else 142.0f, null, true, 0, 0, false, true, composer, 100687872, 232)
                        DiningQueueBoardKt.BoardText_uJZSPwU(
                            Impl23.stringResource(R.string.dining_queue_board_called, composer),
                            DiningQueueBoardKt.BoardDark, 38.0f, null, false, 0, 2, true, false, composer,
                            14156208, 312)
                        // Closes, in order, the reminder column node, the overlay box node and the
                        // non-null replace group. This order must mirror the starts above.
                        composer.end(true)
                        composer.end(true)
                        composer.end(false)
                    }
                    // Closes the board box node opened before the layout choice.
                    composer.end(true)
                } else {
                    // On a skip, the board, overlay and reminder from the previous composition
                    // stay as they were.
                    composer.skipToGroupEnd()
                }
            }

            1 -> {
                // Selectable enabled/disabled option
                val onSelect = primary as Function1<*, *>
                val style = secondary as TextStyle?
                val selected = tertiary as Boolean?
                val composer = composerArg as ComposerImpl
                val changed = changedArg as Int
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // The non-short-circuit or makes both changed calls run on every composition.
                    // Each call consumes a composer slot, so skipping one would shift every later
                    // remembered value. The click handler is rebuilt only when onSelect or
                    // secondFlag changes, or on first composition when the slot still holds Empty.
                    val rememberChanged = composer.changed(onSelect) or composer.changed(z1)
                    var remembered = composer.rememberedValue()
                    if (rememberChanged || remembered === Composer.Companion.Empty) {
                        remembered = PickupSettingFieldsLambda10(onSelect, z1, 0)
                        composer.updateRememberedValue(remembered)
                    }
                    val onClick = remembered as Function0<*>
                    // firstFlag enables the click. Horizontal padding is sdp(16); vertical padding
                    // is sdp(10) without a style and sdp(6) with one.
                    val optionModifier = OffsetKt.padding_VpY3zN4(
                        ImageKt.`clickable_XHw0xAI$default`(Modifier.Companion, firstFlag, null, null, onClick, 6),
                        ComposeAutoSizeKt.sdp(16, composer),
                        ComposeAutoSizeKt.sdp(if (style == null) 10 else 6, composer))
                    val optionPolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Companion.Center, false)
                    val optionKeyHash = composer.compoundKeyHash
                    val optionLocals = composer.currentCompositionLocalScope()
                    val optionMaterialized = Modifier_jvmKt.materializeModifier(composer, optionModifier)
                    val nodeConstructor = ComposeUiNode.Companion.Constructor
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeConstructor)
                    } else {
                        composer.useNode()
                    }
                    AnchoredGroupPath.set_impl(composer, optionPolicy, ComposeUiNode.Companion.SetMeasurePolicy)
                    AnchoredGroupPath.set_impl(composer, optionLocals, ComposeUiNode.Companion.SetResolvedCompositionLocals)
                    val setKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
                    if (composer.inserting || composer.rememberedValue() != optionKeyHash) {
                        `Anchor$$ExternalSyntheticOutline0`.m(optionKeyHash, composer, optionKeyHash, setKeyHash)
                    }
                    AnchoredGroupPath.set_impl(composer, optionMaterialized, ComposeUiNode.Companion.SetModifier)
                    // secondFlag picks the text: the enabled string when true, the disabled string
                    // when false. The text turns pickup orange when secondFlag equals selected
                    // (for example, both true) and uses a fixed color otherwise. A given style
                    // also adds medium weight; with no style, TextStyle.Default and no extra
                    // weight apply.
                    HexFormatKt.CoreEqualWidthSelectionText_T45lG20(
                        Impl23.stringResource(
                            if (z1) R.string.pickup_enabled else R.string.core_common_disabled, composer),
                        null,
                        if (z1 == selected) PickupButtonKt.PickupOrange else ColorKt.Color(4279834908L),
                        ComposeAutoSizeKt.ssp(24, composer), 0L, if (style == null) null else FontWeight.Medium, 0, 0,
                        style ?: TextStyle.Default, composer, 0, 210)
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
            }

            2 -> {
                // Restartable dropdown menu item
                val content = secondary as ComposableLambdaImpl
                val onClick = tertiary as Function0<*>
                val modifier = primary as Modifier
                val composer = composerArg as ComposerImpl
                // This branch never reads changedArg and does no skip check. It always calls
                // through with a fixed flags value from updateChangedFlags, leaving skip decisions
                // to CoreDropdownMenuItem.
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(7)
                CoreEmptyViewKt.CoreDropdownMenuItem(content, onClick, modifier, firstFlag, secondFlag, composer,
                    updateChangedFlags)
            }

            3 -> {
                // Master connection panel
                val primaryAction = primary as Function0<*>
                val context = secondary as Context
                val state = tertiary as MutableState<*>
                val composer = composerArg as ComposerImpl
                val changed = changedArg as Int
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // Reading state.value during composition ties this scope to that state, so a
                    // new connection state recomposes the panel.
                    val value = state.value as CoreMasterConnectionState
                    // The context action is remembered and rebuilt only when the context instance
                    // changes or on first composition. primaryAction is passed through untouched.
                    val contextChanged = composer.changedInstance(context)
                    var remembered = composer.rememberedValue()
                    if (contextChanged || remembered === Composer.Companion.Empty) {
                        remembered = DmsSettingEntryLambda0(context, 21)
                        composer.updateRememberedValue(remembered)
                    }
                    val contextAction = remembered as Function0<*>
                    // Both flags go straight to the panel in firstFlag, secondFlag order, with no
                    // remembering of their own.
                    DeviceRemoteInfoKt.MasterConnectionPanel(value, firstFlag, secondFlag, primaryAction, contextAction,
                        composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
            }

            4 -> {
                // Local image or folder tile in the file picker
                val entry = primary as CoreLocalImageEntry
                val path = entry.path
                val directory = entry.directory
                val label = secondary as String
                // kind only matters for directory icons, and only when firstFlag is set.
                val kind = tertiary as CoreLocalImageStorageKind
                val composer = composerArg as ComposerImpl
                val changed = changedArg as Int
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // The outer column has sdp(16) padding on all sides and centers its children
                    // horizontally. It holds the preview box, the label and, under firstFlag, the
                    // path line.
                    val columnModifier = OffsetKt.padding_3ABfNKs(companion, ComposeAutoSizeKt.sdp(16, composer))
                    val horizontal = Alignment.Companion.CenterHorizontally
                    val columnPolicy = `ErrorCode$EnumUnboxingLocalUtility`.m(12, composer, horizontal, composer, 48)
                    val columnKeyHash = composer.compoundKeyHash
                    val columnLocals = composer.currentCompositionLocalScope()
                    val columnMaterialized = Modifier_jvmKt.materializeModifier(composer, columnModifier)
                    val nodeConstructor = ComposeUiNode.Companion.Constructor
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeConstructor)
                    } else {
                        composer.useNode()
                    }
                    val setMeasurePolicy = ComposeUiNode.Companion.SetMeasurePolicy
                    AnchoredGroupPath.set_impl(composer, columnPolicy, setMeasurePolicy)
                    val setLocals = ComposeUiNode.Companion.SetResolvedCompositionLocals
                    AnchoredGroupPath.set_impl(composer, columnLocals, setLocals)
                    val setKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
                    if (composer.inserting || composer.rememberedValue() != columnKeyHash) {
                        `Anchor$$ExternalSyntheticOutline0`.m(columnKeyHash, composer, columnKeyHash, setKeyHash)
                    }
                    val setModifier = ComposeUiNode.Companion.SetModifier
                    AnchoredGroupPath.set_impl(composer, columnMaterialized, setModifier)
                    val widthModifier = SizeKt.fillMaxWidth(companion, 1.0f)
                    val shapeModifier: Modifier
                    // Directory tiles get a fixed height derived from 104 when firstFlag is set
                    // and from 112 otherwise, each computed inside its own group key. Image tiles
                    // instead keep a width-to-height ratio of 1.7777778, so a 320-wide tile is 180
                    // tall.
                    if (directory) {
                        composer.startReplaceGroup(-810952773)
                        val groupKey: Int
                        val heightDp: Int
                        if (z) {
                            groupKey = -810951921
                            heightDp = 104
                        } else {
                            groupKey = -810951441
                            heightDp = 112
                        }
                        shapeModifier = SizeKt.height_3ABfNKs(companion,
                            `ErrorCode$EnumUnboxingLocalUtility`.m(composer, groupKey, heightDp, composer, false))
                        composer.end(false)
                    } else {
                        // This empty group keeps the image side's group count equal to the
                        // directory side before the aspect-ratio modifier is chosen.
                        composer.startReplaceGroup(-810950753)
                        composer.end(false)
                        shapeModifier = OffsetKt.`aspectRatio$default`(companion, 1.7777778f)
                    }
                    // Either shape fills the width and is clipped to sdp(10) rounded corners. The
                    // box inside centers its content.
                    val previewModifier = ClipKt.clip(widthModifier.then(shapeModifier),
                        RoundedCornerShapeKt.RoundedCornerShape_0680j_4(ComposeAutoSizeKt.sdp(10, composer)))
                    val center = Alignment.Companion.Center
                    val previewPolicy = BoxKt.maybeCachedBoxMeasurePolicy(center, false)
                    val previewKeyHash = composer.compoundKeyHash
                    val previewLocals = composer.currentCompositionLocalScope()
                    val previewMaterialized = Modifier_jvmKt.materializeModifier(composer, previewModifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeConstructor)
                    } else {
                        composer.useNode()
                    }
                    AnchoredGroupPath.set_impl(composer, previewPolicy, setMeasurePolicy)
                    AnchoredGroupPath.set_impl(composer, previewLocals, setLocals)
                    if (composer.inserting || composer.rememberedValue() != previewKeyHash) {
                        `Anchor$$ExternalSyntheticOutline0`.m(previewKeyHash, composer, previewKeyHash, setKeyHash)
                    }
                    AnchoredGroupPath.set_impl(composer, previewMaterialized, setModifier)
                    // Directories show an icon, while files show a preview of the image stored at
                    // path.
                    if (directory) {
                        composer.startReplaceGroup(1414496424)
                        // Icon vectors are built once and cached
                        var vector: ImageVector?
                        if (!z) {
                            // Without firstFlag, every directory shows the folder icon. With
                            // firstFlag, the icon follows the storage kind: INTERNAL gets the
                            // storage icon and any other kind gets the Outlined.Usb icon.
                            vector = ClosedDoubleRange._folder
                            // The icon is built only when its static field is still null and then
                            // stored there, so later tiles reuse the same ImageVector. The 24 by
                            // 24 viewport matches the path coordinates that follow.
                            if (vector == null) {
                                val builder = ImageVector.Builder("Filled.Folder", 24.0f, 24.0f, 24.0f, 24.0f, 0L, 0,
                                    false, 96)
                                val color = SolidColor(Color.Black)
                                val pathBuilder = Headers.Builder(1, 0.toByte())
                                val namesAndValues = pathBuilder.namesAndValues
                                pathBuilder.moveTo(10.0f, 4.0f)
                                namesAndValues.add(PathNode.HorizontalTo(4.0f))
                                pathBuilder.curveToRelative(-1.1f, 0.0f, -1.99f, 0.9f, -1.99f, 2.0f)
                                pathBuilder.lineTo(2.0f, 18.0f)
                                pathBuilder.curveToRelative(0.0f, 1.1f, 0.9f, 2.0f, 2.0f, 2.0f)
                                pathBuilder.horizontalLineToRelative(16.0f)
                                pathBuilder.curveToRelative(1.1f, 0.0f, 2.0f, -0.9f, 2.0f, -2.0f)
                                pathBuilder.verticalLineTo(8.0f)
                                pathBuilder.curveToRelative(0.0f, -1.1f, -0.9f, -2.0f, -2.0f, -2.0f)
                                pathBuilder.horizontalLineToRelative(-8.0f)
                                pathBuilder.lineToRelative(-2.0f, -2.0f)
                                pathBuilder.close()
                                // The path is added with a solid black fill; the Icon call later
                                // draws it with its own tint.
                                ImageVector.Builder.`addPath_oIyEayM$default`(builder, namesAndValues, color)
                                vector = builder.build()
                                ClosedDoubleRange._folder = vector
                            }
                        } else if (kind == CoreLocalImageStorageKind.INTERNAL) {
                            vector = WindowInsetsControllerCompat.Impl23._storage
                            // Same build-once-and-store step as the folder icon, with its own
                            // field.
                            if (vector == null) {
                                val builder = ImageVector.Builder("Outlined.Storage", 24.0f, 24.0f, 24.0f, 24.0f, 0L,
                                    0, false, 96)
                                val color = SolidColor(Color.Black)
                                val pathBuilder = Headers.Builder(1, 0.toByte())
                                pathBuilder.moveTo(2.0f, 20.0f)
                                pathBuilder.horizontalLineToRelative(20.0f)
                                pathBuilder.verticalLineToRelative(-4.0f)
                                pathBuilder.lineTo(2.0f, 16.0f)
                                pathBuilder.verticalLineToRelative(4.0f)
                                pathBuilder.close()
                                pathBuilder.moveTo(4.0f, 17.0f)
                                pathBuilder.horizontalLineToRelative(2.0f)
                                pathBuilder.verticalLineToRelative(2.0f)
                                pathBuilder.lineTo(4.0f, 19.0f)
                                pathBuilder.verticalLineToRelative(-2.0f)
                                pathBuilder.close()
                                pathBuilder.moveTo(2.0f, 4.0f)
                                pathBuilder.verticalLineToRelative(4.0f)
                                pathBuilder.horizontalLineToRelative(20.0f)
                                pathBuilder.lineTo(22.0f, 4.0f)
                                pathBuilder.lineTo(2.0f, 4.0f)
                                pathBuilder.close()
                                pathBuilder.moveTo(6.0f, 7.0f)
                                pathBuilder.lineTo(4.0f, 7.0f)
                                pathBuilder.lineTo(4.0f, 5.0f)
                                pathBuilder.horizontalLineToRelative(2.0f)
                                pathBuilder.verticalLineToRelative(2.0f)
                                pathBuilder.close()
                                pathBuilder.moveTo(2.0f, 14.0f)
                                pathBuilder.horizontalLineToRelative(20.0f)
                                pathBuilder.verticalLineToRelative(-4.0f)
                                pathBuilder.lineTo(2.0f, 10.0f)
                                pathBuilder.verticalLineToRelative(4.0f)
                                pathBuilder.close()
                                pathBuilder.moveTo(4.0f, 11.0f)
                                pathBuilder.horizontalLineToRelative(2.0f)
                                pathBuilder.verticalLineToRelative(2.0f)
                                pathBuilder.lineTo(4.0f, 13.0f)
                                pathBuilder.verticalLineToRelative(-2.0f)
                                pathBuilder.close()
                                ImageVector.Builder.`addPath_oIyEayM$default`(builder, pathBuilder.namesAndValues, color)
                                vector = builder.build()
                                WindowInsetsControllerCompat.Impl23._storage = vector
                            }
                        } else {
                            vector = Toaster._usb
                            // Same build-once-and-store step, again with its own field, so each of
                            // the three icons is built at most once while its field stays set.
                            if (vector == null) {
                                val builder = ImageVector.Builder("Outlined.Usb", 24.0f, 24.0f, 24.0f, 24.0f, 0L, 0,
                                    false, 96)
                                val color = SolidColor(Color.Black)
                                val pathBuilder = Headers.Builder(1, 0.toByte())
                                val namesAndValues = pathBuilder.namesAndValues
                                pathBuilder.moveTo(15.0f, 7.0f)
                                pathBuilder.verticalLineToRelative(4.0f)
                                pathBuilder.horizontalLineToRelative(1.0f)
                                pathBuilder.verticalLineToRelative(2.0f)
                                pathBuilder.horizontalLineToRelative(-3.0f)
                                pathBuilder.verticalLineTo(5.0f)
                                pathBuilder.horizontalLineToRelative(2.0f)
                                pathBuilder.lineToRelative(-3.0f, -4.0f)
                                pathBuilder.lineToRelative(-3.0f, 4.0f)
                                pathBuilder.horizontalLineToRelative(2.0f)
                                pathBuilder.verticalLineToRelative(8.0f)
                                namesAndValues.add(PathNode.HorizontalTo(8.0f))
                                pathBuilder.verticalLineToRelative(-2.07f)
                                pathBuilder.curveToRelative(0.7f, -0.37f, 1.2f, -1.08f, 1.2f, -1.93f)
                                pathBuilder.curveToRelative(0.0f, -1.21f, -0.99f, -2.2f, -2.2f, -2.2f)
                                namesAndValues.add(PathNode.ReflectiveCurveTo(4.8f, 7.79f, 4.8f, 9.0f))
                                pathBuilder.curveToRelative(0.0f, 0.85f, 0.5f, 1.56f, 1.2f, 1.93f)
                                pathBuilder.verticalLineTo(13.0f)
                                pathBuilder.curveToRelative(0.0f, 1.11f, 0.89f, 2.0f, 2.0f, 2.0f)
                                pathBuilder.horizontalLineToRelative(3.0f)
                                pathBuilder.verticalLineToRelative(3.05f)
                                pathBuilder.curveToRelative(-0.71f, 0.37f, -1.2f, 1.1f, -1.2f, 1.95f)
                                pathBuilder.curveToRelative(0.0f, 1.22f, 0.99f, 2.2f, 2.2f, 2.2f)
                                pathBuilder.reflectiveCurveToRelative(2.2f, -0.98f, 2.2f, -2.2f)
                                pathBuilder.curveToRelative(0.0f, -0.85f, -0.49f, -1.58f, -1.2f, -1.95f)
                                pathBuilder.verticalLineTo(15.0f)
                                pathBuilder.horizontalLineToRelative(3.0f)
                                pathBuilder.curveToRelative(1.11f, 0.0f, 2.0f, -0.89f, 2.0f, -2.0f)
                                pathBuilder.verticalLineToRelative(-2.0f)
                                pathBuilder.horizontalLineToRelative(1.0f)
                                pathBuilder.verticalLineTo(7.0f)
                                pathBuilder.horizontalLineToRelative(-4.0f)
                                pathBuilder.close()
                                ImageVector.Builder.`addPath_oIyEayM$default`(builder, namesAndValues, color)
                                vector = builder.build()
                                Toaster._usb = vector
                            }
                        }
                        // The icon is sdp(64) with no content description. It is tinted with the
                        // accent color under firstFlag and a fixed color otherwise.
                        IconKt.Icon_ww6aTOc(vector, null,
                            SizeKt.size_3ABfNKs(companion, ComposeAutoSizeKt.sdp(64, composer)),
                            if (z) SettingBackgroundColors.Accent else ColorKt.Color(4293241926L), composer, 48, 0)
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(1414507296)
                        // The file preview fills the box and scales with FIT_CENTER, so the whole
                        // image stays visible inside the clipped frame.
                        RecoveryTasksDialogKt.SettingBackgroundImagePreview(path, SizeKt.FillWholeMaxSize, 0,
                            ImageView.ScaleType.FIT_CENTER, composer, 3120, 4)
                        composer.end(false)
                    }
                    // The selection badge appears only when secondFlag is set. The empty else
                    // group keeps the group structure balanced when selection toggles.
                    if (z1) {
                        composer.startReplaceGroup(1414512437)
                        // Selected check badge in the top end corner
                        val badgeModifier = ImageKt.background_bw27NRU(
                            SizeKt.size_3ABfNKs(
                                OffsetKt.padding_3ABfNKs(with(boxScope) { companion.align(Alignment.Companion.TopEnd) },
                                    ComposeAutoSizeKt.sdp(4, composer)),
                                ComposeAutoSizeKt.sdp(28, composer)),
                            SettingBackgroundColors.Accent, RoundedCornerShapeKt.CircleShape)
                        // The accent circle is sdp(28), inset sdp(4) from the corner, with an
                        // sdp(18) check image centered inside it.
                        val badgePolicy = BoxKt.maybeCachedBoxMeasurePolicy(center, false)
                        val badgeKeyHash = composer.compoundKeyHash
                        val badgeLocals = composer.currentCompositionLocalScope()
                        val badgeMaterialized = Modifier_jvmKt.materializeModifier(composer, badgeModifier)
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(nodeConstructor)
                        } else {
                            composer.useNode()
                        }
                        AnchoredGroupPath.set_impl(composer, badgePolicy, setMeasurePolicy)
                        AnchoredGroupPath.set_impl(composer, badgeLocals, setLocals)
                        if (composer.inserting || composer.rememberedValue() != badgeKeyHash) {
                            `Anchor$$ExternalSyntheticOutline0`.m(badgeKeyHash, composer, badgeKeyHash, setKeyHash)
                        }
                        AnchoredGroupPath.set_impl(composer, badgeMaterialized, setModifier)
                        ImageKt.Image(WindowCompat.painterResource(R.drawable.background_check, composer, 0), null,
                            SizeKt.size_3ABfNKs(companion, ComposeAutoSizeKt.sdp(18, composer)), null, null, 0.0f,
                            null, composer, 48, 120)
                        // Closes the badge box node, then its replace group.
                        composer.end(true)
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(900505694)
                        composer.end(false)
                    }
                    // Closes the preview box, so the label and path below become its siblings in
                    // the outer column.
                    composer.end(true)
                    // The label spans the width with a minimum height of sdp(52), so a short label
                    // still reserves that space. It is drawn in the Ink color at medium weight.
                    val labelModifier = SizeKt.`heightIn_VpY3zN4$default`(SizeKt.fillMaxWidth(companion, 1.0f),
                        ComposeAutoSizeKt.sdp(52, composer), 0.0f, 2)
                    val labelSize = ComposeAutoSizeKt.sspAtLeast(14.0f, 24, composer)
                    val weight = FontWeight.Medium
                    TextKt.Text__4IGK_g(label, labelModifier, SettingBackgroundColors.Ink, labelSize, weight, null, 0L,
                        TextAlign(3), 0L, 2, false, 2, 0, null, composer, 196992, 3120, 120272)
                    // The full path line appears only under firstFlag, in the secondary color and
                    // at the smaller size from sspAtLeast(12.0f, 18).
                    if (z) {
                        composer.startReplaceGroup(631627847)
                        val pathModifier = SizeKt.fillMaxWidth(companion, 1.0f)
                        val pathSize = ComposeAutoSizeKt.sspAtLeast(12.0f, 18, composer)
                        TextKt.Text__4IGK_g(path, pathModifier, SettingBackgroundColors.Secondary, pathSize, null,
                            null, 0L, TextAlign(3), 0L, 2, false, 2, 0, null, composer, 432, 3120, 120304)
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(631828696)
                        composer.end(false)
                    }
                    // Closes the outer column node that wraps the preview, label and path.
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
            }

            else -> {
                // Background preset tile
                val title = primary as String
                // imagePath and preset may both be null; the preview below handles each case.
                val imagePath = secondary as String?
                val preset = tertiary as AppBackgroundPreset?
                val composer = composerArg as ComposerImpl
                val changed = changedArg as Int
                val center = Alignment.Companion.Center
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // The outer column has sdp(6) padding, start-aligns its children and spaces
                    // them sdp(7) apart: the preview box first, then the title.
                    val columnModifier = OffsetKt.padding_3ABfNKs(companion, ComposeAutoSizeKt.sdp(6, composer))
                    val columnPolicy = ColumnKt.columnMeasurePolicy(
                        Arrangement.spacedBy_0680j_4(ComposeAutoSizeKt.sdp(7, composer)), Alignment.Companion.Start,
                        composer, 0)
                    val columnKeyHash = composer.compoundKeyHash
                    val columnLocals = composer.currentCompositionLocalScope()
                    val columnMaterialized = Modifier_jvmKt.materializeModifier(composer, columnModifier)
                    val nodeConstructor = ComposeUiNode.Companion.Constructor
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeConstructor)
                    } else {
                        composer.useNode()
                    }
                    val setMeasurePolicy = ComposeUiNode.Companion.SetMeasurePolicy
                    AnchoredGroupPath.set_impl(composer, columnPolicy, setMeasurePolicy)
                    val setLocals = ComposeUiNode.Companion.SetResolvedCompositionLocals
                    AnchoredGroupPath.set_impl(composer, columnLocals, setLocals)
                    val setKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
                    if (composer.inserting || composer.rememberedValue() != columnKeyHash) {
                        `Anchor$$ExternalSyntheticOutline0`.m(columnKeyHash, composer, columnKeyHash, setKeyHash)
                    }
                    val setModifier = ComposeUiNode.Companion.SetModifier
                    AnchoredGroupPath.set_impl(composer, columnMaterialized, setModifier)
                    // The preview keeps a width-to-height ratio of 1.3297873, so a 250-wide tile
                    // is 188 tall. It is clipped to sdp(8) corners and filled with a fixed
                    // backdrop color before its children draw.
                    val previewModifier = ImageKt.background_bw27NRU(
                        ClipKt.clip(OffsetKt.`aspectRatio$default`(SizeKt.fillMaxWidth(companion, 1.0f), 1.3297873f),
                            RoundedCornerShapeKt.RoundedCornerShape_0680j_4(ComposeAutoSizeKt.sdp(8, composer))),
                        ColorKt.Color(4294243831L), rectangleShape)
                    // A TopStart box whose children place themselves: the import icon aligns
                    // itself to the center and the badge to the top end.
                    val previewPolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Companion.TopStart, false)
                    val previewKeyHash = composer.compoundKeyHash
                    val previewLocals = composer.currentCompositionLocalScope()
                    val previewMaterialized = Modifier_jvmKt.materializeModifier(composer, previewModifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeConstructor)
                    } else {
                        composer.useNode()
                    }
                    AnchoredGroupPath.set_impl(composer, previewPolicy, setMeasurePolicy)
                    AnchoredGroupPath.set_impl(composer, previewLocals, setLocals)
                    if (composer.inserting || composer.rememberedValue() != previewKeyHash) {
                        `Anchor$$ExternalSyntheticOutline0`.m(previewKeyHash, composer, previewKeyHash, setKeyHash)
                    }
                    AnchoredGroupPath.set_impl(composer, previewMaterialized, setModifier)
                    // With firstFlag set and no image path, the tile shows the import drawable at
                    // sdp(33) instead of a preview. firstFlag with a path, or no firstFlag at all,
                    // shows the preview instead.
                    if (z && imagePath == null) {
                        composer.startReplaceGroup(1556957284)
                        ImageKt.Image(WindowCompat.painterResource(R.drawable.background_import, composer, 0), null,
                            with(boxScope) {
                                SizeKt.size_3ABfNKs(companion, ComposeAutoSizeKt.sdp(33, composer)).align(center)
                            }, null, null, 0.0f, null, composer, 48, 120)
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(1556961414)
                        // Falls back to the default background image resource without a preset
                        RecoveryTasksDialogKt.SettingBackgroundImagePreview(imagePath, SizeKt.FillWholeMaxSize,
                            preset?.imageResId ?: 2131558405, null, composer, 48, 8)
                        composer.end(false)
                    }
                    // This badge matches the file tile's badge in layout but is sdp(26) and uses
                    // its own fixed color.
                    if (z1) {
                        composer.startReplaceGroup(1556966077)
                        // Selected check badge in the top end corner
                        val badgeModifier = ImageKt.background_bw27NRU(
                            SizeKt.size_3ABfNKs(
                                OffsetKt.padding_3ABfNKs(with(boxScope) { companion.align(Alignment.Companion.TopEnd) },
                                    ComposeAutoSizeKt.sdp(4, composer)),
                                ComposeAutoSizeKt.sdp(26, composer)),
                            ColorKt.Color(4294925312L), RoundedCornerShapeKt.CircleShape)
                        val badgePolicy = BoxKt.maybeCachedBoxMeasurePolicy(center, false)
                        val badgeKeyHash = composer.compoundKeyHash
                        val badgeLocals = composer.currentCompositionLocalScope()
                        val badgeMaterialized = Modifier_jvmKt.materializeModifier(composer, badgeModifier)
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(nodeConstructor)
                        } else {
                            composer.useNode()
                        }
                        AnchoredGroupPath.set_impl(composer, badgePolicy, setMeasurePolicy)
                        AnchoredGroupPath.set_impl(composer, badgeLocals, setLocals)
                        if (composer.inserting || composer.rememberedValue() != badgeKeyHash) {
                            `Anchor$$ExternalSyntheticOutline0`.m(badgeKeyHash, composer, badgeKeyHash, setKeyHash)
                        }
                        AnchoredGroupPath.set_impl(composer, badgeMaterialized, setModifier)
                        ImageKt.Image(WindowCompat.painterResource(R.drawable.background_check, composer, 0), null,
                            SizeKt.size_3ABfNKs(companion, ComposeAutoSizeKt.sdp(18, composer)), null, null, 0.0f,
                            null, composer, 48, 120)
                        composer.end(true)
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(1021588745)
                        composer.end(false)
                    }
                    // Closes the preview box before the title is added to the column.
                    composer.end(true)
                    // The title fills the width with a minimum height of sdp(37) and is drawn at
                    // ssp(20) in the Ink color.
                    val titleModifier = SizeKt.`heightIn_VpY3zN4$default`(SizeKt.fillMaxWidth(companion, 1.0f),
                        ComposeAutoSizeKt.sdp(37, composer), 0.0f, 2)
                    val titleSize = ComposeAutoSizeKt.ssp(20, composer)
                    TextKt.Text__4IGK_g(title, titleModifier, SettingBackgroundColors.Ink, titleSize, null, null, 0L,
                        TextAlign(3), 0L, 2, false, 2, 0, null, composer, 384, 3120, 120304)
                    // Closes the outer column node.
                    composer.end(true)
                } else {
                    // On a skip, the tile drawn last time stays unchanged.
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
