/*
 * Draws a printer detail dialog body and also acts as one invokable object behind four different
 * composable calls, picked by the classId chosen at construction. Each public constructor fixes
 * classId and packs its arguments into five untyped slots plus one int. invoke later casts the
 * slots back to the types of the call for that classId. Branch 0 builds the dialog body inline: a
 * header with an optional back button, a title and a close button; a weighted lazy list; and a
 * footer with cancel and confirm actions. The other branches forward to DiningQueueTicketDialog,
 * KdsStallBindingDialog or PrinterTextInputCard, re-passing the stored changed value.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.PaddingValuesImpl
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.internal.InlineClassHelperKt
import androidx.compose.material3.IconKt
import androidx.compose.material3.TextKt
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
import androidx.compose.ui.unit.DpKt
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.selvero.xyxpos.core.ui.Impl23
import com.selvero.xyxpos.core.diningqueue.DiningQueueIssued
import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket
import com.selvero.xyxpos.core.kds.KdsStallBindingMode
import com.selvero.xyxpos.core.ui.adapt.ComposeAutoSizeKt
import com.selvero.xyxpos.core.ui.dialog.BaseDialogKt
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.pos.diningqueue.DiningQueueButtonKt
import okhttp3.internal.http2.`ErrorCode$EnumUnboxingLocalUtility`

/**
 * Holds the arguments for one of four composable calls and replays that call when invoked with a
 * composer and a changed value. classId selects the call, and intArg is either an item spacing
 * (classId 0) or a changed value (the other ids). Slot meaning depends on classId, so a
 * constructor and the matching branch in invoke must always agree on which slot holds which
 * argument.
 */
class PrinterDetailDialogLambda0 private constructor(
    val classId: Int,
    val intArg: Int,
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val fifth: Any?
) : Function2<Any?, Any?, Any> {

    /**
     * Fixes classId at 0 and stores itemSpacing in intArg, with content, onBack, title, onDismiss
     * and onConfirm in the first to fifth slots.
     */
    constructor(
        itemSpacing: Int,
        content: Function1<*, *>?,
        onBack: Function0<*>?,
        title: String?,
        onDismiss: Function0<*>?,
        onConfirm: Function0<*>?
    ) : this(0, itemSpacing, content, onBack, title, onDismiss, onConfirm)

    /**
     * Fixes classId at 1, and the slot order differs from the parameter order: ticket goes to
     * first, firstAction to second, text to third, secondAction to fourth and issued to fifth.
     * Branch 1 of invoke reads them back in that layout.
     */
    constructor(
        ticket: DiningQueueTicket?,
        issued: DiningQueueIssued?,
        text: String?,
        firstAction: Function0<*>?,
        secondAction: Function0<*>?,
        changed: Int
    ) : this(1, changed, ticket, firstAction, text, secondAction, issued)

    /**
     * Fixes classId at 3, storing onValueChange, value, label, hint and modifier in the first to
     * fifth slots. invoke has no branch for 3, so this object is handled by its else branch.
     */
    constructor(
        label: String?,
        value: String?,
        hint: String?,
        onValueChange: Function1<*, *>?,
        modifier: Modifier?,
        changed: Int
    ) : this(3, changed, onValueChange, value, label, hint, modifier)

    /**
     * Fixes classId at 2, storing stalls, onDismiss, onConfirm, mode and selection in the first to
     * fifth slots, which is again not parameter order.
     */
    constructor(
        stalls: List<*>?,
        mode: KdsStallBindingMode?,
        selection: Set<*>?,
        onDismiss: Function0<*>?,
        onConfirm: Function2<*, *, *>?,
        changed: Int
    ) : this(2, changed, stalls, onDismiss, onConfirm, mode, selection)

    /**
     * p1 must be a ComposerImpl and p2 an Int changed value. Both casts throw if a caller passes
     * anything else. Only branch 0 reads p2; the other branches use the stored intArg instead.
     */
    override fun invoke(p1: Any?, p2: Any?): Any {
        when (classId) {
            0 -> {
                // Slot casts mirror the classId-0 constructor; a mismatched slot fails here with a
                // ClassCastException at composition time.
                val content = first as Function1<*, *>?
                val onBack = second as Function0<*>?
                val title = third as String?
                val onDismiss = fourth as Function0<*>?
                val onConfirm = fifth as Function0<*>?
                val composer = p1 as ComposerImpl
                val changed = p2 as Int
                // The first argument is true unless the low two bits of changed equal 2. For
                // example, changed = 2 gives (2 and 3) = 2, so the composer may skip, while
                // changed = 3 gives 3 and forces execution. The second argument passes bit 0
                // through.
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    val companion = Modifier
                    // The outer column fills the width and stacks header, divider, list, divider
                    // and footer from the top.
                    val columnModifier = SizeKt.fillMaxWidth(companion, 1.0f)
                    val columnPolicy = ColumnKt.columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer, 0)
                    val columnKeyHash = composer.compoundKeyHash
                    val columnLocals = composer.currentCompositionLocalScope()
                    val materializedColumn = Modifier_jvmKt.materializeModifier(composer, columnModifier)
                    val constructor = ComposeUiNode.Constructor
                    // Every layout node here follows one sequence: start a reusable node, create
                    // it when inserting or reuse it otherwise, then apply measure policy,
                    // composition locals, key hash and modifier before emitting children.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
                    AnchoredGroupPath.set_impl(composer, columnPolicy, setMeasurePolicy)
                    val setLocals = ComposeUiNode.SetResolvedCompositionLocals
                    AnchoredGroupPath.set_impl(composer, columnLocals, setLocals)
                    val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                    // The key hash is only re-applied when the node is new or the remembered value
                    // differs from the current compound key hash, which avoids a write on every
                    // recomposition.
                    if (composer.inserting || composer.rememberedValue() != columnKeyHash) {
                        `Anchor$$ExternalSyntheticOutline0`.m(columnKeyHash, composer, columnKeyHash, setKeyHash)
                    }
                    val setModifier = ComposeUiNode.SetModifier
                    AnchoredGroupPath.set_impl(composer, materializedColumn, setModifier)

                    // Header: optional back button, title and close button
                    val headerModifier = OffsetKt.padding_VpY3zN4(
                        SizeKt.`heightIn_VpY3zN4$default`(
                            SizeKt.fillMaxWidth(companion, 1.0f),
                            ComposeAutoSizeKt.sdp(94, composer),
                            0.0f,
                            2
                        ),
                        ComposeAutoSizeKt.sdp(40, composer),
                        ComposeAutoSizeKt.sdp(12, composer)
                    )
                    // Shared by the header and footer rows so their children line up on the
                    // vertical center.
                    val vertical = Alignment.CenterVertically
                    val headerPolicy = `ErrorCode$EnumUnboxingLocalUtility`.m(16, composer, vertical, composer, 48)
                    val headerKeyHash = composer.compoundKeyHash
                    val headerLocals = composer.currentCompositionLocalScope()
                    val materializedHeader = Modifier_jvmKt.materializeModifier(composer, headerModifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    AnchoredGroupPath.set_impl(composer, headerPolicy, setMeasurePolicy)
                    AnchoredGroupPath.set_impl(composer, headerLocals, setLocals)
                    if (composer.inserting || composer.rememberedValue() != headerKeyHash) {
                        `Anchor$$ExternalSyntheticOutline0`.m(headerKeyHash, composer, headerKeyHash, setKeyHash)
                    }
                    AnchoredGroupPath.set_impl(composer, materializedHeader, setModifier)
                    // The back button appears only when onBack is non-null. Each branch opens a
                    // replace group with its own key, so switching between having and not having a
                    // back action replaces the group instead of misaligning the slots that follow.
                    if (onBack != null) {
                        composer.startReplaceGroup(-1643832690)
                        // The clickable outer box has its size from sdpAtLeast and calls onBack on
                        // tap; it centers the smaller icon box inside.
                        val backModifier = ImageKt.`clickable_XHw0xAI$default`(
                            SizeKt.size_3ABfNKs(companion, ComposeAutoSizeKt.sdpAtLeast(44.0f, 40, composer)),
                            false,
                            null,
                            null,
                            onBack,
                            7
                        )
                        val center = Alignment.Center
                        val backPolicy = BoxKt.maybeCachedBoxMeasurePolicy(center, false)
                        val backKeyHash = composer.compoundKeyHash
                        val backLocals = composer.currentCompositionLocalScope()
                        val materializedBack = Modifier_jvmKt.materializeModifier(composer, backModifier)
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(constructor)
                        } else {
                            composer.useNode()
                        }
                        AnchoredGroupPath.set_impl(composer, backPolicy, setMeasurePolicy)
                        AnchoredGroupPath.set_impl(composer, backLocals, setLocals)
                        if (composer.inserting || composer.rememberedValue() != backKeyHash) {
                            `Anchor$$ExternalSyntheticOutline0`.m(backKeyHash, composer, backKeyHash, setKeyHash)
                        }
                        AnchoredGroupPath.set_impl(composer, materializedBack, setModifier)
                        val iconBoxModifier = `ErrorCode$EnumUnboxingLocalUtility`.m(
                            7,
                            composer,
                            SizeKt.size_3ABfNKs(companion, ComposeAutoSizeKt.sdp(40, composer)),
                            ColorKt.Color(4294963688L)
                        )
                        val iconBoxPolicy = BoxKt.maybeCachedBoxMeasurePolicy(center, false)
                        val iconBoxKeyHash = composer.compoundKeyHash
                        val iconBoxLocals = composer.currentCompositionLocalScope()
                        val materializedIconBox = Modifier_jvmKt.materializeModifier(composer, iconBoxModifier)
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(constructor)
                        } else {
                            composer.useNode()
                        }
                        AnchoredGroupPath.set_impl(composer, iconBoxPolicy, setMeasurePolicy)
                        AnchoredGroupPath.set_impl(composer, iconBoxLocals, setLocals)
                        if (composer.inserting || composer.rememberedValue() != iconBoxKeyHash) {
                            `Anchor$$ExternalSyntheticOutline0`.m(iconBoxKeyHash, composer, iconBoxKeyHash, setKeyHash)
                        }
                        AnchoredGroupPath.set_impl(composer, materializedIconBox, setModifier)
                        // The icon is drawn at sdp(22) with Color.Unspecified tint and the core
                        // back string as its content description.
                        IconKt.Icon_ww6aTOc_2(
                            WindowCompat.painterResource(R.drawable.ic_setting_printer_detail_back, composer, 0),
                            Impl23.stringResource(R.string.core_action_back, composer),
                            SizeKt.size_3ABfNKs(companion, ComposeAutoSizeKt.sdp(22, composer)),
                            Color.Unspecified,
                            composer,
                            3072
                        )
                        // The three ends close, in order, the icon box node, the clickable box
                        // node and the replace group opened for the back button.
                        composer.end(true)
                        composer.end(true)
                        composer.end(false)
                    } else {
                        // An empty replace group keeps the group count the same shape when no back
                        // button is shown.
                        composer.startReplaceGroup(-1643146536)
                        composer.end(false)
                    }
                    if (!(1.0f > 0.0)) {
                        InlineClassHelperKt.throwIllegalArgumentException("invalid weight; must be greater than zero")
                    }
                    // With fill set to true the title takes all width left between the back and
                    // close buttons, which pushes the close button to the row's end.
                    val titleWeight = LayoutWeightElement(
                        if (!(1.0f > Float.MAX_VALUE)) 1.0f else Float.MAX_VALUE,
                        true
                    )
                    val titleColor = ColorKt.Color(4280624421L)
                    val titleSize = ComposeAutoSizeKt.ssp(30, composer)
                    val titleLineHeight = ComposeAutoSizeKt.ssp(45, composer)
                    // The title is drawn semi-bold at ssp(30) with an ssp(45) line height and the
                    // fixed color above.
                    TextKt.Text__4IGK_g(
                        title, titleWeight, titleColor, titleSize, FontWeight.SemiBold, null, 0L, null,
                        titleLineHeight, 0, false, 0, 0, null, composer, 196992, 0, 130000
                    )
                    // The header close button and the footer cancel action both call the same
                    // onDismiss.
                    BaseDialogKt.CoreDialogCloseButton_X_z6DiA(
                        onDismiss, null, false, 0L, 0L, 0.0f, 0.0f, 0.0f, composer, 0, 254
                    )
                    // Closes the header row node opened before the back button.
                    composer.end(true)

                    // Scrollable detail content
                    PrinterConfigDialogKt.PrinterDetailDivider(0, composer)
                    val listBaseModifier = SizeKt.fillMaxWidth(companion, 1.0f)
                    if (!(1.0f > 0.0)) {
                        InlineClassHelperKt.throwIllegalArgumentException("invalid weight; must be greater than zero")
                    }
                    // Weight 1 with fill false gives the list the height left between header and
                    // footer, so the footer stays on screen however long the list grows.
                    val listModifier = listBaseModifier.then(LayoutWeightElement(1.0f, false))
                    val horizontalPadding = ComposeAutoSizeKt.sdp(40, composer)
                    val verticalPadding = ComposeAutoSizeKt.sdp(32, composer)
                    // Padding is sdp(40) horizontally and sdp(32) vertically. Item spacing comes
                    // from intArg; for example, intArg = 16 spaces items by sdp(16). content is
                    // passed on as the list's item builder.
                    DpKt.LazyColumn(
                        listModifier,
                        null,
                        PaddingValuesImpl(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding),
                        Arrangement.spacedBy_0680j_4(ComposeAutoSizeKt.sdp(intArg, composer)),
                        null,
                        null,
                        false,
                        null,
                        content,
                        composer,
                        0,
                        490
                    )

                    // Footer: cancel and confirm actions
                    PrinterConfigDialogKt.PrinterDetailDivider(0, composer)
                    val footerModifier = OffsetKt.padding_VpY3zN4(
                        SizeKt.fillMaxWidth(companion, 1.0f),
                        ComposeAutoSizeKt.sdp(40, composer),
                        ComposeAutoSizeKt.sdp(24, composer)
                    )
                    // Buttons sit sdp(16) apart and are packed against the row's end, so cancel
                    // appears left of confirm at the right edge.
                    val footerPolicy = RowKt.rowMeasurePolicy(
                        Arrangement.spacedBy_D5KLDUw(ComposeAutoSizeKt.sdp(16, composer), Alignment.End),
                        vertical,
                        composer,
                        48
                    )
                    val footerKeyHash = composer.compoundKeyHash
                    val footerLocals = composer.currentCompositionLocalScope()
                    val materializedFooter = Modifier_jvmKt.materializeModifier(composer, footerModifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    AnchoredGroupPath.set_impl(composer, footerPolicy, setMeasurePolicy)
                    AnchoredGroupPath.set_impl(composer, footerLocals, setLocals)
                    if (composer.inserting || composer.rememberedValue() != footerKeyHash) {
                        `Anchor$$ExternalSyntheticOutline0`.m(footerKeyHash, composer, footerKeyHash, setKeyHash)
                    }
                    AnchoredGroupPath.set_impl(composer, materializedFooter, setModifier)
                    // The second argument is false for cancel and true for confirm; this is the
                    // only difference between the two footer actions besides label and callback.
                    PrinterConfigDialogKt.PrinterDetailAction(
                        Impl23.stringResource(R.string.core_common_cancel, composer),
                        false,
                        onDismiss,
                        composer,
                        390
                    )
                    PrinterConfigDialogKt.PrinterDetailAction(
                        Impl23.stringResource(R.string.core_common_confirm, composer),
                        true,
                        onConfirm,
                        composer,
                        390
                    )
                    // Closes the footer row and then the outer column, matching the two node
                    // starts still open.
                    composer.end(true)
                    composer.end(true)
                } else {
                    // Reached only when shouldExecute returned false; the whole column is skipped,
                    // keeping its previous output.
                    composer.skipToGroupEnd()
                }
                // Branch 0 returns here; the other branches fall through to the shared return at
                // the end.
                return Unit
            }

            // Rebuilds the ticket dialog call from the classId-1 slot layout. intArg or 1 sets the
            // lowest bit of the stored changed value before it is handed on, for example 4 becomes
            // 5 and 5 stays 5.
            1 -> {
                val ticket = first as DiningQueueTicket?
                val issued = fifth as DiningQueueIssued?
                val text = third as String?
                val firstAction = second as Function0<*>?
                val secondAction = fourth as Function0<*>?
                val composer = p1 as ComposerImpl
                DiningQueueButtonKt.DiningQueueTicketDialog(
                    ticket,
                    issued,
                    text,
                    firstAction,
                    secondAction,
                    composer,
                    AnchoredGroupPath.updateChangedFlags(intArg or 1)
                )
            }

            // Rebuilds the stall binding dialog call from the classId-2 layout, with onConfirm
            // taking two arguments, and forwards intArg with its lowest bit set.
            2 -> {
                val stalls = first as List<*>?
                val mode = fourth as KdsStallBindingMode?
                val selection = fifth as Set<*>?
                val onDismiss = second as Function0<*>?
                val onConfirm = third as Function2<*, *, *>?
                val composer = p1 as ComposerImpl
                PrinterConfigDialogKt.KdsStallBindingDialog(
                    stalls,
                    mode,
                    selection,
                    onDismiss,
                    onConfirm,
                    composer,
                    AnchoredGroupPath.updateChangedFlags(intArg or 1)
                )
            }

            else -> {
                // Serves classId 3 and any id without its own branch, so an object built by
                // another constructor with an unexpected classId would fail on these casts.
                val label = third as String?
                val value = second as String?
                val hint = fourth as String?
                val onValueChange = first as Function1<*, *>?
                val modifier = fifth as Modifier?
                val composer = p1 as ComposerImpl
                PrinterReceiptBasicInfoContentKt.PrinterTextInputCard(
                    label,
                    value,
                    hint,
                    onValueChange,
                    modifier,
                    composer,
                    AnchoredGroupPath.updateChangedFlags(intArg or 1)
                )
            }
        }
        // Every branch except 0 ends here, returning Unit as Function2 requires.
        return Unit
    }
}
