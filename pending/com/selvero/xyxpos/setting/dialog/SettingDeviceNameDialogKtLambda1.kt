@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.SurfaceKt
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
import androidx.compose.ui.text.TextStyle
import androidx.core.view.WindowInsetsControllerCompat
import com.selvero.xyxpos.core.ui.Impl23
import com.selvero.xyxpos.core.ui.adapt.ComposeAutoSizeKt
import com.selvero.xyxpos.core.ui.dialog.BaseDialogKt
import com.selvero.xyxpos.core.ui.widght.CoreEmptyViewKt
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.setting.SettingScreenKtLambda31
import com.selvero.xyxpos.sync.order.OrderSyncTaskServiceLambda148

/**
 * Content of the device name dialog: class id 0 draws the surface, any other id draws the form inside it.
 */
class SettingDeviceNameDialogKtLambda1(
    @JvmField val onCancel: Function0<Unit>,
    @JvmField val onConfirm: Function0<Unit>,
    @JvmField val nameState: MutableState<String>,
    @JvmField val savingState: MutableState<Boolean>,
    @JvmField val title: String,
    @JvmField val currentName: String,
    classId: Int
) : (ComposerImpl, Int) -> Unit {
    /**
     * Selects the branch in invoke: 0 draws the outer Surface, and 1 is passed when this class
     * creates itself again as that Surface's content.
     */
    @JvmField val classId: Int = classId

    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: ComposerImpl, changed: Int) {
        val companion = Modifier
        when (classId) {
            0 -> {
                // The body runs unless the low two bits of changed equal 2 and the composer allows
                // skipping; otherwise skipToGroupEnd keeps the previous output.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // The dialog is 900 sdp wide with 16 sdp corners on a white surface.
                    val modifier = SizeKt.width_3ABfNKs(companion, ComposeAutoSizeKt.sdp(900.0f, composer))
                    val background = Color.White
                    // The form is a remembered instance of this same class with id 1, holding the
                    // same callbacks and state holders, so the form reads and writes the same
                    // nameState and savingState.
                    SurfaceKt.Surface_T9BRK9s(
                        modifier,
                        RoundedCornerShapeKt.RoundedCornerShape_0680j_4(ComposeAutoSizeKt.sdp(16, composer)),
                        background, 0L, 0.0f, 0.0f, null,
                        Utils_jvmKt.rememberComposableLambda(
                            1879236106,
                            SettingDeviceNameDialogKtLambda1(onCancel, onConfirm, nameState, savingState, title, currentName, 1),
                            composer
                        ),
                        composer, 12583296, 120
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // The form has 32 sdp of padding around a column whose children are 24 sdp
                    // apart.
                    val modifier = OffsetKt.padding_3ABfNKs(companion, ComposeAutoSizeKt.sdp(32, composer))
                    val startArrangement = Arrangement.Start
                    val columnPolicy = ColumnKt.columnMeasurePolicy(
                        Arrangement.spacedBy_0680j_4(ComposeAutoSizeKt.sdp(24, composer)),
                        Alignment.Start, composer, 0
                    )
                    val compositeKeyHash = composer.compoundKeyHash
                    val localMap = composer.currentCompositionLocalScope()
                    val columnModifier = Modifier_jvmKt.materializeModifier(composer, modifier)
                    val constructor = ComposeUiNode.Companion.Constructor
                    // A layout node is created only while inserting; on recomposition the existing
                    // node is reused and only its properties are set below.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    val setMeasurePolicy = ComposeUiNode.Companion.SetMeasurePolicy
                    AnchoredGroupPath.set_impl(composer, columnPolicy, setMeasurePolicy)
                    val setLocals = ComposeUiNode.Companion.SetResolvedCompositionLocals
                    AnchoredGroupPath.set_impl(composer, localMap, setLocals)
                    val setCompositeKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
                    // The key hash is written only on insert or when it differs from the
                    // remembered value, so recompositions with the same hash touch nothing.
                    if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
                        composer.updateRememberedValue(compositeKeyHash)
                        composer.apply(compositeKeyHash, setCompositeKeyHash)
                    }
                    val setModifier = ComposeUiNode.Companion.SetModifier
                    AnchoredGroupPath.set_impl(composer, columnModifier, setModifier)
                    // While savingState is true, the title row, the text field and the cancel
                    // button are all disabled.
                    val titleEnabled = !savingState.value
                    val titleText = title
                    val titleContent = Utils_jvmKt.rememberComposableLambda(
                        -1519565766, SettingScreenKtLambda31(13, titleText), composer
                    )
                    BaseDialogKt.CoreDialogTitleRow(onCancel, titleEnabled, false, null, titleContent, composer, 24960, 8)
                    val shape = RoundedCornerShapeKt.RoundedCornerShape_0680j_4(ComposeAutoSizeKt.sdp(14, composer))
                    val colors = BaseDialogKt.colors(composer)
                    val value = nameState.value
                    val fieldModifier = SizeKt.fillMaxWidth(companion, 1.0f)
                    val fieldEnabled = !savingState.value
                    val style = TextStyle(
                        ColorKt.Color(4279310375L), ComposeAutoSizeKt.ssp(24, composer),
                        null, null, 0L, 0, 0L, null, null, 16777212
                    )
                    val options = KeyboardOptions(0, 7, 119)
                    // onDone is rebuilt from onConfirm only when onConfirm changes or nothing is
                    // remembered yet (Composer.Empty), so the keyboard actions keep one instance
                    // across recompositions.
                    val confirmChanged = composer.changed(onConfirm)
                    var onDone = composer.rememberedValue()
                    val empty = Composer.Empty
                    if (confirmChanged || onDone === empty) {
                        onDone = OrderSyncTaskServiceLambda148(onConfirm, 7)
                        composer.updateRememberedValue(onDone)
                    }
                    val actions = KeyboardActions(onDone as Function1<Any?, Unit>, null, 62)
                    val nameChanged = composer.changed(nameState)
                    var onValueChange = composer.rememberedValue()
                    // This uses the same caching, keyed on the nameState holder and not on its
                    // text, so typing does not create a new callback.
                    if (nameChanged || onValueChange === empty) {
                        onValueChange = KdsTextSettingDialogKtLambda4(nameState, 21)
                        composer.updateRememberedValue(onValueChange)
                    }
                    // The field shows nameState.value as read in this composition pass.
                    CoreEmptyViewKt.CoreManagedOutlinedTextField(
                        value, onValueChange as Function1<Any?, Unit>, fieldModifier, 0.0f, fieldEnabled, true,
                        style, options, actions, null, null,
                        Utils_jvmKt.rememberComposableLambda(
                            -115099869, SettingScreenKtLambda31(14, titleText), composer
                        ),
                        shape, colors, composer,
                        102236544, 384, 3112
                    )
                    // The buttons sit at the end of a full-width row, with cancel first and
                    // confirm after it.
                    val rowModifier = SizeKt.fillMaxWidth(companion, 1.0f)
                    val rowPolicy = RowKt.rowMeasurePolicy(
                        Arrangement.End, Alignment.CenterVertically, composer, 54
                    )
                    val rowKeyHash = composer.compoundKeyHash
                    val rowLocalMap = composer.currentCompositionLocalScope()
                    val materializedRowModifier = Modifier_jvmKt.materializeModifier(composer, rowModifier)
                    // This is a nested node for the row; it reuses the constructor and setters
                    // taken for the column.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    AnchoredGroupPath.set_impl(composer, rowPolicy, setMeasurePolicy)
                    AnchoredGroupPath.set_impl(composer, rowLocalMap, setLocals)
                    if (composer.inserting || composer.rememberedValue() != rowKeyHash) {
                        composer.updateRememberedValue(rowKeyHash)
                        composer.apply(rowKeyHash, setCompositeKeyHash)
                    }
                    AnchoredGroupPath.set_impl(composer, materializedRowModifier, setModifier)
                    RecoveryTasksDialogKt.SettingDeviceNameDialogButton(
                        Impl23.stringResource(R.string.core_action_cancel, composer),
                        false, !savingState.value, onCancel, composer, 48
                    )
                    // Confirm needs currentName to contain a non-whitespace character and no save
                    // in progress; an empty or all-space name keeps it disabled.
                    RecoveryTasksDialogKt.SettingDeviceNameDialogButton(
                        Impl23.stringResource(R.string.core_action_confirm, composer),
                        true, !currentName.isBlank() && !savingState.value, onConfirm, composer, 48
                    )
                    // The first end closes the row node and the second closes the column node, so
                    // both must come after the button calls in this order.
                    composer.end(true)
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
