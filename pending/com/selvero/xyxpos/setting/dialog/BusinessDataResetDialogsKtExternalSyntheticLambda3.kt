@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowMeasurePolicy
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.internal.InlineClassHelperKt
import androidx.compose.runtime.`Anchor$$ExternalSyntheticOutline0`
import com.selvero.xyxpos.core.ui.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.PersistentCompositionLocalMap
import androidx.compose.runtime.internal.Utils_jvmKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.Modifier_jvmKt
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.core.view.WindowInsetsControllerCompat
import com.selvero.xyxpos.core.ui.Impl23

import com.selvero.xyxpos.core.ui.adapt.ComposeAutoSizeKt
import com.selvero.xyxpos.core.ui.dialog.BaseDialogKt
import com.selvero.xyxpos.ordersystem.advertisement.R

/** Composable bodies for the unlock and action-button dialogs; [classId] selects which one [invoke] renders. */
class BusinessDataResetDialogsKtExternalSyntheticLambda3(
    val onCancel: Function0<Unit>,
    val onConfirm: Function0<Unit>,
    val classId: Int,
    extraField: Byte
) : Function2<Any?, Any?, Any?> {
    // This form always selects the unlock dialog, whatever id is passed.
    constructor(
        onCancel: Function0<Unit>,
        onConfirm: Function0<Unit>,
        ignoredId: Int
    ) : this(onCancel, onConfirm, 0, 0)

    /**
     * classId 0 is the unlock dialog, 1 the scan dialog scaffold, and 2 its button row. Other ids
     * give the outline/primary button row. obj is the composer and obj2 the changed flags.
     */
    override fun invoke(obj: Any?, obj2: Any?): Any {
        return when (classId) {
            0 -> {
                val composer = obj as ComposerImpl
                // This entry ignores obj2 and calls the unlock dialog with flags taken from
                // updateChangedFlags(1).
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1)
                PrinterConfigDialogKt.BusinessDataResetUnlockDialog(onCancel, onConfirm, composer, updateChangedFlags)
                Unit
            }
            1 -> {
                val composer = obj as ComposerImpl
                val changed = obj2 as Int
                // When shouldExecute declines, skipToGroupEnd keeps this group's previous output
                // instead of recomposing it.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // onCancel is also the scaffold's dismiss action, so closing the dialog acts
                    // like pressing cancel.
                    BaseDialogKt.CoreDialogScaffold_tVZ2J_g(
                        Impl23.stringResource(R.string.core_self_pay_order_scan_title, composer),
                        onCancel, null, false, false, false, 0.0f, 0.0f, 28.0f, 0.0f, 0.0f, 0,
                        null, 0L,
                        Utils_jvmKt.rememberComposableLambda(
                            928741026,
                            BusinessDataResetDialogsKtExternalSyntheticLambda3(onCancel, onConfirm, 2, 0),
                            composer
                        ),
                        BaseDialogKt.`_lambda$_846573421`, composer, 805502976, 1769472, 32220
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }
            2 -> {
                val composer = obj as ComposerImpl
                val changed = obj2 as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // Row of cancel / confirm buttons sharing the width equally.
                    val modifier = SizeKt.fillMaxWidth(Modifier.Companion, 1.0f)
                    // Buttons are spaced 16 sdp apart and aligned to the top of the row.
                    val policy: RowMeasurePolicy = RowKt.rowMeasurePolicy(
                        Arrangement.spacedBy_0680j_4(ComposeAutoSizeKt.sdp(16, composer)),
                        Alignment.Companion.Top, composer, 0
                    )
                    val compoundKeyHash = composer.compoundKeyHash
                    val localMap: PersistentCompositionLocalMap = composer.currentCompositionLocalScope()
                    val materialized = Modifier_jvmKt.materializeModifier(composer, modifier)
                    val constructor = ComposeUiNode.Companion.Constructor
                    // A node is opened, then created on first insert or reused afterwards. It must
                    // be closed by exactly one end(true) below.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    // The measure policy, composition locals, key hash and modifier are set on the
                    // node before its children are emitted.
                    AnchoredGroupPath.set_impl(composer, policy, ComposeUiNode.Companion.SetMeasurePolicy)
                    AnchoredGroupPath.set_impl(composer, localMap, ComposeUiNode.Companion.SetResolvedCompositionLocals)
                    val setKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
                    // The key hash is written only on first insert or when the remembered value
                    // differs from the current hash.
                    if (composer.inserting || composer.rememberedValue() != compoundKeyHash) {
                        `Anchor$$ExternalSyntheticOutline0`.m(compoundKeyHash, composer, compoundKeyHash, setKeyHash)
                    }
                    AnchoredGroupPath.set_impl(composer, materialized, ComposeUiNode.Companion.SetModifier)
                    val cancelText = Impl23.stringResource(R.string.core_common_cancel, composer)
                    val cancelBackground = ColorKt.Color(4293783021L)
                    val cancelContent = ColorKt.Color(4284178278L)
                    // A weight of zero or less throws. With 1.0 on both buttons, each takes half
                    // of the width left after spacing.
                    if (!(1.0f > 0.0f)) {
                        InlineClassHelperKt.throwIllegalArgumentException("invalid weight; must be greater than zero")
                    }
                    BaseDialogKt.SelfPayOrderScanActionButton_DTcfvLk(
                        cancelText, cancelBackground, cancelContent,
                        LayoutWeightElement(if (1.0f > Float.MAX_VALUE) Float.MAX_VALUE else 1.0f, true), onCancel,
                        composer, 432
                    )
                    val confirmText = Impl23.stringResource(R.string.core_common_confirm, composer)
                    val confirmBackground = ColorKt.Color(4294925312L)
                    val confirmContent = Color.White
                    if (!(1.0f > 0.0f)) {
                        InlineClassHelperKt.throwIllegalArgumentException("invalid weight; must be greater than zero")
                    }
                    BaseDialogKt.SelfPayOrderScanActionButton_DTcfvLk(
                        confirmText, confirmBackground, confirmContent,
                        LayoutWeightElement(if (1.0f > Float.MAX_VALUE) Float.MAX_VALUE else 1.0f, true), onConfirm,
                        composer, 432
                    )
                    // This closes the row node opened by startReusableNode. Without it, the
                    // composer's node nesting would be unbalanced.
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }
            else -> {
                val composer = obj as ComposerImpl
                val changed = obj2 as Int
                // Same skip rule and node setup as case 2, but with the printer dialog button
                // styles.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // Row of outline cancel / primary confirm buttons sharing the width equally.
                    val modifier = SizeKt.fillMaxWidth(Modifier.Companion, 1.0f)
                    val policy: RowMeasurePolicy = RowKt.rowMeasurePolicy(
                        Arrangement.spacedBy_0680j_4(ComposeAutoSizeKt.sdp(16, composer)),
                        Alignment.Companion.Top, composer, 0
                    )
                    val compoundKeyHash = composer.compoundKeyHash
                    val localMap: PersistentCompositionLocalMap = composer.currentCompositionLocalScope()
                    val materialized = Modifier_jvmKt.materializeModifier(composer, modifier)
                    val constructor = ComposeUiNode.Companion.Constructor
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    AnchoredGroupPath.set_impl(composer, policy, ComposeUiNode.Companion.SetMeasurePolicy)
                    AnchoredGroupPath.set_impl(composer, localMap, ComposeUiNode.Companion.SetResolvedCompositionLocals)
                    val setKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
                    if (composer.inserting || composer.rememberedValue() != compoundKeyHash) {
                        `Anchor$$ExternalSyntheticOutline0`.m(compoundKeyHash, composer, compoundKeyHash, setKeyHash)
                    }
                    AnchoredGroupPath.set_impl(composer, materialized, ComposeUiNode.Companion.SetModifier)
                    val cancelText = Impl23.stringResource(R.string.core_common_cancel, composer)
                    if (!(1.0f > 0.0f)) {
                        InlineClassHelperKt.throwIllegalArgumentException("invalid weight; must be greater than zero")
                    }
                    val cancelWeight = LayoutWeightElement(if (1.0f > Float.MAX_VALUE) Float.MAX_VALUE else 1.0f, true)
                    // Cancel is emitted before confirm, so cancel sits on the left in a
                    // left-to-right layout.
                    PrinterConfigDialogKt.PrinterDialogOutlineButton(cancelText, onCancel, cancelWeight, composer, 0, 0)
                    val confirmText = Impl23.stringResource(R.string.core_common_confirm, composer)
                    if (!(1.0f > 0.0f)) {
                        InlineClassHelperKt.throwIllegalArgumentException("invalid weight; must be greater than zero")
                    }
                    val confirmWeight = LayoutWeightElement(if (1.0f > Float.MAX_VALUE) Float.MAX_VALUE else 1.0f, true)
                    PrinterConfigDialogKt.PrinterDialogPrimaryButton(confirmText, onConfirm, confirmWeight, false, composer, 0, 8)
                    // This closes the row node opened above.
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }
        }
    }

}
