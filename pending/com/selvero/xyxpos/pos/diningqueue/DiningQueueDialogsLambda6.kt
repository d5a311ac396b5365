/*
 * Renders one of four Compose bodies, chosen by classId: the dining queue dialogs, a sized white
 * surface holding the language select dialog, one pickup screen row with a title, serial number
 * and selection icon, or the printer configuration dialog with its overlay dialogs. Each
 * constructor packs its arguments into the same untyped fields, and invoke casts them back
 * according to classId, so a field's meaning depends on the branch. Branches 1 to 3 read the
 * changed mask from the second argument and let the composer skip work when nothing changed. Every
 * branch returns Unit.
 */
package com.selvero.xyxpos.pos.diningqueue

import android.content.Context
import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScopeImpl
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.internal.InlineClassHelperKt
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.material3.IconKt
import androidx.compose.material3.SurfaceKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.AnchoredGroupPath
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.core.view.WindowCompat
import androidx.startup.StartupException
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.language.CoreLanguageSelectDialogLambda3
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.print.model.PrinterOutputType
import com.selvero.xyxpos.core.ui.adapt.ComposeAutoSizeKt
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.BaseDialogKt
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.pickup.PickupButtonKt
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogOverlay
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogStep
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogUiState
import com.selvero.xyxpos.setting.dialog.PrinterConfigDialogKt
import com.selvero.xyxpos.setting.dialog.PrinterConfigDialogLambda5
import com.selvero.xyxpos.setting.dialog.PrinterConfigDialogLambda7
import com.selvero.xyxpos.setting.dialog.PrinterConfigDialogLambda8
import com.selvero.xyxpos.sync.order.OrderSyncTaskServiceLambda75
import com.selvero.xyxpos.sync.pickup.PickupSyncLambda9
import kotlin.text.HexFormatKt

/**
 * invoke expects the composer as its first argument and, for branches 1 to 3, an Int changed mask
 * as its second. Any other argument types fail at the casts in invoke before anything is composed.
 */
class DiningQueueDialogsLambda6 : (Any, Any) -> Any {
    /**
     * Each constructor fixes this value: 0 for the dining queue constructor, 1 for the language
     * surface, 2 for the pickup row and 3 for the printer dialog. invoke sends any value other
     * than 0, 1 or 2 to the printer branch.
     */
    val classId: Int
    /**
     * subject, detail, action, callback, extra and tail hold different types per branch. For
     * example, detail is the DiningQueuePrompt in branch 0, the AppLanguage in 1, a
     * MutableState<Boolean> in 2 and a lambda in 3. Changing which field a constructor assigns
     * therefore means changing the matching cast in invoke as well.
     */
    val subject: Any?
    val detail: Any?
    val flag: Boolean
    /**
     * The meaning of flag and secondFlag also depends on the branch. In branch 1, flag selects the
     * compact size and secondFlag is forwarded to the dialog body. In branch 2 they mean selected
     * and orange-title highlight. In branch 3 they mean full screen and wide.
     */
    val secondFlag: Boolean
    val action: Any?
    val callback: Any?
    val extra: Any?
    val tail: Any?

    constructor(
        state: DiningQueuePageState,
        prompt: DiningQueuePrompt,
        flag: Boolean,
        secondFlag: Boolean,
        action: () -> Unit,
        handler: (Any) -> Unit,
        threeArgHandler: (Any, Any, Any) -> Unit,
        secondHandler: (Any) -> Unit,
        variant: Int,
    ) {
        // The page state and prompt go into subject and detail. The four callbacks are stored
        // unchanged and later handed back, in the same order, to DiningQueueDialogs.
        classId = 0
        subject = state
        detail = prompt
        this.flag = flag
        this.secondFlag = secondFlag
        this.action = action
        callback = handler
        extra = threeArgHandler
        tail = secondHandler
    }

    /**
     * The scope supplies the max width and height that size the surface. compact picks between the
     * two preferred sizes. The other values are only passed through to the dialog body.
     */
    constructor(
        scope: BoxWithConstraintsScopeImpl,
        compact: Boolean,
        language: AppLanguage,
        onDismiss: () -> Unit,
        dialogState: MutableState<Boolean>,
        extraFlag: Boolean,
        context: Context,
        onSelect: (Any) -> Unit,
    ) {
        classId = 1
        subject = scope
        flag = compact
        detail = language
        action = onDismiss
        tail = dialogState
        secondFlag = extraFlag
        extra = context
        callback = onSelect
    }

    /**
     * The two Int states are only captured by the click lambda. The Boolean state disables clicks,
     * and the two text styles style the title and the subtitle.
     */
    constructor(
        selected: Boolean,
        config: PickupScreenConfig,
        state: MutableState<Boolean>,
        firstState: MutableState<Int>,
        secondState: MutableState<Int>,
        titleStyle: TextStyle?,
        highlight: Boolean,
        subtitleStyle: TextStyle?,
    ) {
        classId = 2
        flag = selected
        subject = config
        detail = state
        action = firstState
        callback = secondState
        tail = titleStyle
        secondFlag = highlight
        extra = subtitleStyle
    }

    /**
     * The dismiss callback goes to the base dialog and to every overlay lambda. The three
     * remaining actions are passed only to the dialog content lambda.
     */
    constructor(
        state: PrinterConfigDialogUiState,
        onDismiss: () -> Unit,
        fullScreen: Boolean,
        wide: Boolean,
        onAction: (Any) -> Unit,
        firstAction: () -> Unit,
        secondAction: () -> Unit,
        thirdAction: () -> Unit,
    ) {
        classId = 3
        subject = state
        action = onDismiss
        flag = fullScreen
        secondFlag = wide
        callback = onAction
        detail = firstAction
        tail = secondAction
        extra = thirdAction
    }

    /**
     * composerArg is cast to ComposerImpl in every branch, and changedArg is cast to Int in
     * branches 1 to 3. A value of the wrong type throws ClassCastException before any composable
     * is called.
     */
    override fun invoke(composerArg: Any, changedArg: Any): Any {
        when (classId) {
            0 -> {
                val state = subject as DiningQueuePageState
                val prompt = detail as DiningQueuePrompt
                val function = action as () -> Unit
                val handler = callback as (Any) -> Unit
                val threeArgHandler = extra as (Any, Any, Any) -> Unit
                val secondHandler = tail as (Any) -> Unit
                val composer = composerArg as ComposerImpl
                // This branch never reads changedArg. It passes DiningQueueDialogs a mask derived
                // from a fixed value and makes no skip check of its own before the call.
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(9)
                DiningQueueButtonKt.DiningQueueDialogs(
                    state,
                    prompt,
                    flag,
                    secondFlag,
                    function,
                    handler,
                    threeArgHandler,
                    secondHandler,
                    composer,
                    updateChangedFlags,
                )
                return Unit
            }

            1 -> {
                val scope = subject as BoxWithConstraintsScopeImpl
                val language = detail as AppLanguage
                val onDismiss = action as () -> Unit
                val dialogState = tail as MutableState<Boolean>
                val context = extra as Context
                val onSelect = callback as (Any) -> Unit
                val composer = composerArg as ComposerImpl
                val changed = changedArg as Int
                // When the low two bits of changed equal 2, the inputs are reported unchanged, and
                // shouldExecute may return false so that skipToGroupEnd keeps the surface from the
                // last composition. A set lowest bit forces execution.
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    scope.getMaxWidth_D9Ej5fM()
                    val maxHeight = scope.getMaxHeight_D9Ej5fM()
                    val compact = flag
                    val preferredWidth = Dp(ComposeAutoSizeKt.sdp(if (compact) 760.0f else 1220.0f, composer))
                    val availableWidth = Dp(scope.getMaxWidth_D9Ej5fM() - ComposeAutoSizeKt.sdp(64, composer))
                    val minWidth = Dp(ComposeAutoSizeKt.sdp(1, composer))
                    // The width is the preferred size, capped by the room left after a sdp(64)
                    // margin, and that room is floored at sdp(1) so the width never drops to zero
                    // or below. For example, with sdp leaving values unchanged, compact and
                    // maxWidth 700, the room is 636 and the width is min(760, 636) = 636. With
                    // maxWidth 2000 the width stays 760.
                    val width = preferredWidth.coerceAtMost(availableWidth.coerceAtLeast(minWidth)).value
                    var height: Float
                    if (compact) {
                        // Each size branch opens its own replace group with a distinct key, so the
                        // composer keeps their slots apart when compact flips. The compact group
                        // contains no composable calls, so it is closed at once.
                        composer.startReplaceGroup(409174943)
                        composer.end(false)
                        // Compact height follows the screen at 88 percent of maxHeight; for
                        // example, 800 gives 704.
                        height = scope.getMaxHeight_D9Ej5fM() * 0.88f
                    } else {
                        composer.startReplaceGroup(409176499)
                        // The non-compact height is a fixed sdp(1068) and depends on the screen
                        // only through the clamp below.
                        height = ComposeAutoSizeKt.sdp(1068.0f, composer)
                        composer.end(false)
                    }
                    val margin = ComposeAutoSizeKt.sdp(64, composer)
                    val zero = 0f
                    // Keep the dialog inside the available height, leaving the margin free
                    if (maxHeight.compareTo(zero) > 0) {
                        // For example, with sdp leaving values unchanged, maxHeight 900 and margin
                        // 64 leave 836. A non-compact height of 1068 shrinks to 836, while a
                        // compact height of 792 stays. The floor of 1 keeps a very short screen
                        // from producing a negative height. The clamp is skipped entirely when
                        // maxHeight is zero or less.
                        val available = maxHeight - Dp(margin).coerceAtLeast(Dp(zero)).value
                        val maxAllowed = Dp(available).coerceAtLeast(Dp(1f)).value
                        height = Dp(height).coerceAtMost(Dp(maxAllowed)).value
                    }
                    // The width is applied first, then the height, and the sized modifier is
                    // wrapped by BaseDialogKt.consumeDialogContentClicks before it reaches the
                    // surface.
                    val modifier = BaseDialogKt.consumeDialogContentClicks(
                        SizeKt.height_3ABfNKs(
                            SizeKt.width_3ABfNKs(Modifier, width),
                            height,
                        )
                    )
                    val white = Color.White
                    // This is a white surface with an sdp(16) corner radius and an sdp(24) shadow
                    // elevation. Its body is a remembered CoreLanguageSelectDialogLambda3. The
                    // scope and compact flag only size the surface and are not passed into that
                    // body.
                    SurfaceKt.Surface_T9BRK9s(
                        modifier,
                        RoundedCornerShapeKt.RoundedCornerShape_0680j_4(ComposeAutoSizeKt.sdp(16, composer)),
                        white,
                        0L,
                        0.0f,
                        ComposeAutoSizeKt.sdp(24, composer),
                        null,
                        Utils_jvmKt.rememberComposableLambda(
                            -1993711117,
                            CoreLanguageSelectDialogLambda3(
                                language,
                                onDismiss,
                                dialogState,
                                secondFlag,
                                context,
                                onSelect,
                                1,
                            ),
                            composer,
                        ),
                        composer,
                        12583296,
                        88,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }

            2 -> {
                val config = subject as PickupScreenConfig
                val state = detail as MutableState<Boolean>
                val firstState = action as MutableState<Int>
                val secondState = callback as MutableState<Int>
                val titleStyle = tail as TextStyle?
                val subtitleStyle = extra as TextStyle?
                val composer = composerArg as ComposerImpl
                val changed = changedArg as Int
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // The row stays clickable only while the Boolean state is false.
                    val enabled = !state.value
                    val selected = flag
                    // The click lambda is remembered and rebuilt only when selected or config
                    // changes. The two Int states are captured when the lambda is created, so
                    // passing different MutableState objects without changing either key keeps the
                    // lambda that holds the earlier ones.
                    val invalid = composer.changed(selected) or composer.changed(config)
                    var onClick = composer.rememberedValue()
                    if (invalid || onClick === Composer.Companion.Empty) {
                        onClick = OrderSyncTaskServiceLambda75(selected, config, firstState, secondState, 5)
                        composer.updateRememberedValue(onClick)
                    }
                    val function = onClick as () -> Unit
                    val companion = Modifier
                    // The clickable modifier comes first and then the padding, so the padding area
                    // of sdp(20) horizontally and sdp(12) vertically is also clickable.
                    val modifier = OffsetKt.padding_VpY3zN4(
                        ImageKt.`clickable_XHw0xAI$default`(companion, enabled, null, null, function, 6),
                        ComposeAutoSizeKt.sdp(20, composer),
                        ComposeAutoSizeKt.sdp(12, composer),
                    )
                    val vertical = Alignment.Companion.CenterVertically
                    // Row children start at the left and are centered vertically.
                    val rowMeasurePolicy = RowKt.rowMeasurePolicy(Arrangement.Start, vertical, composer, 48)
                    val compoundKeyHash = composer.compoundKeyHash
                    val map = composer.currentCompositionLocalScope()
                    val rowModifier = Modifier_jvmKt.materializeModifier(composer, modifier)
                    val constructor = ComposeUiNode.Companion.Constructor
                    // A new layout node is created while the composer is inserting, on the first
                    // composition, and is reused afterwards. The measure policy, composition
                    // locals, key hash and modifier are then written onto it, in that order.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    val setMeasurePolicy = ComposeUiNode.Companion.SetMeasurePolicy
                    AnchoredGroupPath.set_impl(composer, rowMeasurePolicy, setMeasurePolicy)
                    val setResolvedCompositionLocals = ComposeUiNode.Companion.SetResolvedCompositionLocals
                    AnchoredGroupPath.set_impl(composer, map, setResolvedCompositionLocals)
                    val setCompositeKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
                    // The key hash is written only on insert or when it differs from the
                    // remembered value, which avoids an update on every recomposition.
                    if (composer.inserting || composer.rememberedValue() != compoundKeyHash) {
                        composer.updateRememberedValue(compoundKeyHash)
                        composer.apply(compoundKeyHash, setCompositeKeyHash)
                    }
                    val setModifier = ComposeUiNode.Companion.SetModifier
                    AnchoredGroupPath.set_impl(composer, rowModifier, setModifier)
                    if (!(1.0f > 0.0)) {
                        InlineClassHelperKt.throwIllegalArgumentException("invalid weight; must be greater than zero")
                    }
                    // The text column takes weight 1 with fill, so it receives all the width left
                    // after the spacer and icon have been measured.
                    val layoutWeightElement = LayoutWeightElement(1.0f, true)
                    val columnMeasurePolicy = ColumnKt.columnMeasurePolicy(
                        Arrangement.Top,
                        Alignment.Companion.Start,
                        composer,
                        0,
                    )
                    val columnKeyHash = composer.compoundKeyHash
                    val columnMap = composer.currentCompositionLocalScope()
                    val columnModifier = Modifier_jvmKt.materializeModifier(composer, layoutWeightElement)
                    // The column node follows the same create-or-reuse steps as the row, and it
                    // reuses the same setter constants.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    AnchoredGroupPath.set_impl(composer, columnMeasurePolicy, setMeasurePolicy)
                    AnchoredGroupPath.set_impl(composer, columnMap, setResolvedCompositionLocals)
                    if (composer.inserting || composer.rememberedValue() != columnKeyHash) {
                        composer.updateRememberedValue(columnKeyHash)
                        composer.apply(columnKeyHash, setCompositeKeyHash)
                    }
                    AnchoredGroupPath.set_impl(composer, columnModifier, setModifier)
                    val name = config.name
                    val sn = config.sn
                    // A blank name falls back to the serial number. For example, name "  " with sn
                    // "A1" gives the title "A1".
                    val title = if (name.isBlank()) sn else name
                    val style = titleStyle ?: TextStyle.Default
                    // The title uses titleStyle, or the default style when titleStyle is null. It
                    // turns PickupOrange only when secondFlag and selected are both true;
                    // otherwise Unspecified leaves the color to the style.
                    HexFormatKt.CoreEqualWidthSelectionText_T45lG20(
                        title,
                        null,
                        if (secondFlag && selected) PickupButtonKt.PickupOrange else Color.Unspecified,
                        ComposeAutoSizeKt.ssp(24, composer),
                        0L,
                        null,
                        5,
                        0,
                        style,
                        composer,
                        0,
                        178,
                    )
                    // The serial number subtitle appears only when a non-blank name differs from
                    // it. For example, name "Front" with sn "A1" shows both lines. A name equal to
                    // sn, or a blank name, shows the serial number once, as the title.
                    if (!name.isBlank() && name != sn) {
                        // The two subtitle outcomes use distinct replace group keys, so showing or
                        // hiding the subtitle replaces only that group.
                        composer.startReplaceGroup(1464489105)
                        val serialNumber = config.sn
                        val fontSize = ComposeAutoSizeKt.ssp(16, composer)
                        val lineHeight = ComposeAutoSizeKt.ssp(24, composer)
                        TextKt.Text__4IGK_g(
                            serialNumber,
                            null,
                            ColorKt.Color(4286743687L),
                            fontSize,
                            null,
                            null,
                            0L,
                            null,
                            lineHeight,
                            0,
                            false,
                            0,
                            0,
                            subtitleStyle,
                            composer,
                            384,
                            0,
                            64498,
                        )
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(1464620762)
                        composer.end(false)
                    }
                    // This closes the column node. It must come before the spacer so that the
                    // spacer and the icon become children of the row and not of the column.
                    composer.end(true)
                    OffsetKt.Spacer(
                        composer,
                        SizeKt.width_3ABfNKs(companion, ComposeAutoSizeKt.sdp(12, composer)),
                    )
                    // The drawable follows the selection state, the icon is sdp(28) square, and
                    // Unspecified applies no tint.
                    IconKt.Icon_ww6aTOc_2(
                        WindowCompat.painterResource(
                            if (selected)
                                R.drawable.pickup_selected
                            else
                                R.drawable.pickup_unselected,
                            composer,
                            0,
                        ),
                        null,
                        SizeKt.size_3ABfNKs(companion, ComposeAutoSizeKt.sdp(28, composer)),
                        Color.Unspecified,
                        composer,
                        3120,
                    )
                    // This closes the row node. Each startReusableNode needs one end(true), and
                    // they must close in the reverse order of opening.
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }

            else -> {
                val state = subject as PrinterConfigDialogUiState
                val outputType = state.outputType
                val onDismiss = action as () -> Unit
                val onAction = callback as (Any) -> Unit
                val firstAction = detail as () -> Unit
                val secondAction = tail as () -> Unit
                val thirdAction = extra as () -> Unit
                val composer = composerArg as ComposerImpl
                val changed = changedArg as Int
                val defaultValue = true
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    val connectionMethod = state.connectionMethod
                    val kitchenScene = state.kitchenScene
                    // This value is false only when the output type is not LABEL and the step is
                    // not BASIC_INFO. It is passed to the dialog content lambda.
                    val labelOrBasicInfo = if (
                        outputType != PrinterOutputType.LABEL && state.step != PrinterConfigDialogStep.BASIC_INFO
                    ) false else defaultValue
                    val fullScreen = flag
                    val wide = secondFlag
                    // In full screen, width and height are both null. Otherwise, wide gives 1440
                    // by 900, and narrow gives 1120 with no fixed height.
                    val width: Float? = if (fullScreen) null else (if (wide) 1440.0f else 1120.0f)
                    val height: Float? = if (!fullScreen && wide) 900.0f else null
                    val background = DialogBackground.ColorBackground(ColorKt.Color(4294243573L))
                    // Wide dialogs use 10 padding and all others use 24, whether or not they are
                    // full screen.
                    val padding = if (wide) 10.0f else 24.0f
                    // The base dialog is always composed first. At most one overlay dialog is
                    // composed after it, chosen from state.overlay.
                    BaseDialogKt.BaseDialog(
                        onDismiss,
                        null,
                        BaseDialogConfig(
                            0L,
                            false,
                            fullScreen,
                            fullScreen,
                            width,
                            height,
                            0.0f,
                            0.0f,
                            padding,
                            background,
                            4879,
                        ),
                        Utils_jvmKt.rememberComposableLambda(
                            -1052249124,
                            PrinterConfigDialogLambda5(
                                wide,
                                fullScreen,
                                state,
                                onAction,
                                onDismiss,
                                labelOrBasicInfo,
                                firstAction,
                                secondAction,
                                thirdAction,
                            ),
                            composer,
                        ),
                        composer,
                        3584,
                        2,
                    )
                    // Each overlay case opens its own replace group key, so switching overlays
                    // discards the remembered lambdas of the previous case.
                    val overlay = state.overlay
                    val isKdsPrintActions = overlay == PrinterConfigDialogOverlay.DeviceChooser.INSTANCE2
                    val empty = Composer.Companion.Empty
                    if (isKdsPrintActions) {
                        composer.startReplaceGroup(1527631487)
                        val kdsPrintActions = kitchenScene.kdsPrintActions
                        // The dismiss and select lambdas occupy two consecutive remembered slots
                        // and are rebuilt when onAction or state changes. The order of these
                        // remember calls must stay the same across compositions, or the slots
                        // would be read as the wrong lambda.
                        val dismissInvalid = composer.changed(onAction) or composer.changed(state)
                        var dismissLambda = composer.rememberedValue()
                        if (dismissInvalid || dismissLambda === empty) {
                            dismissLambda = PrinterConfigDialogLambda7(onAction, state, 8)
                            composer.updateRememberedValue(dismissLambda)
                        }
                        val onOverlayDismiss = dismissLambda as () -> Unit
                        val selectInvalid = composer.changed(onAction) or composer.changed(state)
                        var selectLambda = composer.rememberedValue()
                        if (selectInvalid || selectLambda === empty) {
                            selectLambda = PrinterConfigDialogLambda8(onAction, state, 1)
                            composer.updateRememberedValue(selectLambda)
                        }
                        PrinterConfigDialogKt.PrinterKdsPrintActionsDialog(
                            kdsPrintActions,
                            onOverlayDismiss,
                            selectLambda as (Any) -> Unit,
                            composer,
                            0,
                        )
                        composer.end(false)
                    } else if (overlay == PrinterConfigDialogOverlay.DeviceChooser.INSTANCE1) {
                        composer.startReplaceGroup(1528215868)
                        // A built-in device shows no connection method dialog. The empty nested
                        // group still keeps the slot layout stable between the two cases.
                        if (!state.isBuiltInDevice) {
                            composer.startReplaceGroup(1528261562)
                            val dismissInvalid = composer.changed(onAction) or composer.changed(state)
                            var dismissLambda = composer.rememberedValue()
                            if (dismissInvalid || dismissLambda === empty) {
                                dismissLambda = PrinterConfigDialogLambda7(onAction, state, 1)
                                composer.updateRememberedValue(dismissLambda)
                            }
                            val onOverlayDismiss = dismissLambda as () -> Unit
                            val selectInvalid = composer.changed(onAction) or composer.changed(state)
                            var selectLambda = composer.rememberedValue()
                            if (selectInvalid || selectLambda === empty) {
                                selectLambda = PrinterConfigDialogLambda8(onAction, state, 2)
                                composer.updateRememberedValue(selectLambda)
                            }
                            PrinterConfigDialogKt.PrinterConnectionMethodDialog(
                                connectionMethod,
                                onOverlayDismiss,
                                selectLambda as (Any) -> Unit,
                                composer,
                                0,
                            )
                            composer.end(false)
                        } else {
                            composer.startReplaceGroup(1528743023)
                            composer.end(false)
                        }
                        composer.end(false)
                    } else if (overlay == PrinterConfigDialogOverlay.DeviceChooser.INSTANCE) {
                        composer.startReplaceGroup(1528838038)
                        // The device options are produced from the output type and connection
                        // method, and the current selectedDeviceKey is passed alongside them.
                        val printerDeviceOptions = PrinterConfigDialogKt.rememberPrinterDeviceOptions(
                            outputType,
                            connectionMethod,
                            composer,
                        )
                        val selectedDeviceKey = state.selectedDeviceKey
                        val dismissInvalid = composer.changed(onAction) or composer.changed(state)
                        var dismissLambda = composer.rememberedValue()
                        if (dismissInvalid || dismissLambda === empty) {
                            dismissLambda = PrinterConfigDialogLambda7(onAction, state, 2)
                            composer.updateRememberedValue(dismissLambda)
                        }
                        val onOverlayDismiss = dismissLambda as () -> Unit
                        val selectInvalid = composer.changed(onAction) or composer.changed(state)
                        var selectLambda = composer.rememberedValue()
                        if (selectInvalid || selectLambda === empty) {
                            selectLambda = PrinterConfigDialogLambda8(onAction, state, 3)
                            composer.updateRememberedValue(selectLambda)
                        }
                        PrinterConfigDialogKt.PrinterDeviceChooserDialog(
                            printerDeviceOptions,
                            selectedDeviceKey,
                            onOverlayDismiss,
                            selectLambda as (Any) -> Unit,
                            composer,
                            0,
                        )
                        composer.end(false)
                    } else if (overlay is PrinterConfigDialogOverlay.DocumentRules) {
                        composer.startReplaceGroup(1530279321)
                        val documentRules = state.frontDeskScene.documentRules
                        val dismissInvalid = composer.changed(onAction) or composer.changed(state)
                        var dismissLambda = composer.rememberedValue()
                        if (dismissInvalid || dismissLambda === empty) {
                            dismissLambda = PrinterConfigDialogLambda7(onAction, state, 3)
                            composer.updateRememberedValue(dismissLambda)
                        }
                        val onOverlayDismiss = dismissLambda as () -> Unit
                        // This selection lambda also captures the DocumentRules overlay, so the
                        // overlay is a third key and a new overlay object rebuilds the lambda.
                        val selectInvalid = composer.changed(onAction) or composer.changed(state) or
                            composer.changed(overlay)
                        var selectLambda = composer.rememberedValue()
                        if (selectInvalid || selectLambda === empty) {
                            selectLambda = PickupSyncLambda9(onAction, state, overlay, 20)
                            composer.updateRememberedValue(selectLambda)
                        }
                        PrinterConfigDialogKt.PrinterDocumentRuleDialog(
                            documentRules,
                            onOverlayDismiss,
                            selectLambda as (Any) -> Unit,
                            null,
                            composer,
                            0,
                            8,
                        )
                        composer.end(false)
                    } else if (overlay == PrinterConfigDialogOverlay.DeviceChooser.INSTANCE3) {
                        composer.startReplaceGroup(1530892191)
                        val dismissInvalid = composer.changed(onAction) or composer.changed(state)
                        var dismissLambda = composer.rememberedValue()
                        if (dismissInvalid || dismissLambda === empty) {
                            dismissLambda = PrinterConfigDialogLambda7(onAction, state, 0)
                            composer.updateRememberedValue(dismissLambda)
                        }
                        val onOverlayDismiss = dismissLambda as () -> Unit
                        val selectInvalid = composer.changed(onAction) or composer.changed(state)
                        var selectLambda = composer.rememberedValue()
                        if (selectInvalid || selectLambda === empty) {
                            selectLambda = PrinterConfigDialogLambda8(onAction, state, 0)
                            composer.updateRememberedValue(selectLambda)
                        }
                        PrinterConfigDialogKt.PrinterKitchenConfigDialog(
                            kitchenScene,
                            onOverlayDismiss,
                            selectLambda as (Any) -> Unit,
                            composer,
                            0,
                        )
                        composer.end(false)
                    } else {
                        // A null overlay shows nothing beyond the base dialog. Any other overlay
                        // not matched above closes its group and then throws StartupException.
                        if (overlay != null) {
                            composer.startReplaceGroup(49278596)
                            composer.end(false)
                            throw StartupException(false)
                        }
                        composer.startReplaceGroup(49395735)
                        composer.end(false)
                    }
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}
