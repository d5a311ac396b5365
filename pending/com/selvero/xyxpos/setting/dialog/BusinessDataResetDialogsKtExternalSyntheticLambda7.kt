@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.ColumnMeasurePolicy
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowMeasurePolicy
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.`Anchor$$ExternalSyntheticOutline0`
import com.selvero.xyxpos.core.ui.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.PersistentCompositionLocalMap
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.internal.Utils_jvmKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.Modifier_jvmKt
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.core.view.WindowInsetsControllerCompat
import com.selvero.xyxpos.core.ui.Impl23

import com.selvero.xyxpos.core.data.reset.BusinessDataResetScope
import com.selvero.xyxpos.core.ui.adapt.ComposeAutoSizeKt
import com.selvero.xyxpos.core.ui.dialog.BaseDialogKt
import com.selvero.xyxpos.ordersystem.advertisement.R

import kotlin.text.`StringsKt__StringsKt$$ExternalSyntheticLambda0`

/** Composable bodies for the reset confirm dialog; [classId] selects which one [invoke] renders. */
class BusinessDataResetDialogsKtExternalSyntheticLambda7
/**
 * classId 0 lays out the dialog body. Any other id delegates to
 * BusinessDataResetConfirmDialogContent.
 */
private constructor(
    val onCancel: Function0<Unit>,
    val scope: BusinessDataResetScope,
    val onConfirm: Function0<Unit>,
    val classId: Int
) : Function2<Any?, Any?, Any?> {
    // This form always selects the dialog-content entry, whatever id is passed.
    constructor(
        scope: BusinessDataResetScope,
        onCancel: Function0<Unit>,
        onConfirm: Function0<Unit>,
        extraField: Int
    ) : this(onCancel, scope, onConfirm, 1)

    // This form selects the body layout (id 0).
    constructor(
        onCancel: Function0<Unit>,
        scope: BusinessDataResetScope,
        onConfirm: Function0<Unit>
    ) : this(onCancel, scope, onConfirm, 0)

    override fun invoke(obj: Any?, obj2: Any?): Any {
        return when (classId) {
            0 -> {
                val composer = obj as ComposerImpl
                val changed = obj2 as Int
                // An unchanged call skips to the end of the group and keeps the previous output.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // The column is padded 32 sdp on every side, with 20 sdp between the title,
                    // description and button row.
                    val padding = ComposeAutoSizeKt.sdp(32, composer)
                    val modifier = OffsetKt.padding_3ABfNKs(Modifier.Companion, padding)
                    val policy: ColumnMeasurePolicy = ColumnKt.columnMeasurePolicy(
                        Arrangement.spacedBy_0680j_4(ComposeAutoSizeKt.sdp(20, composer)),
                        Alignment.Companion.Start, composer, 0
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
                    val setMeasurePolicy = ComposeUiNode.Companion.SetMeasurePolicy
                    AnchoredGroupPath.set_impl(composer, policy, setMeasurePolicy)
                    val setLocals = ComposeUiNode.Companion.SetResolvedCompositionLocals
                    AnchoredGroupPath.set_impl(composer, localMap, setLocals)
                    val setKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
                    if (composer.inserting || composer.rememberedValue() != compoundKeyHash) {
                        `Anchor$$ExternalSyntheticOutline0`.m(compoundKeyHash, composer, compoundKeyHash, setKeyHash)
                    }
                    val setModifier = ComposeUiNode.Companion.SetModifier
                    AnchoredGroupPath.set_impl(composer, materialized, setModifier)
                    // The title content is built from the scope, so each reset scope gets its own
                    // title.
                    val titleContent: ComposableLambdaImpl = Utils_jvmKt.rememberComposableLambda(
                        -1677230540,
                        `StringsKt__StringsKt$$ExternalSyntheticLambda0`(scope, 17), composer
                    )
                    // The title row receives onCancel, so closing from the title does the same as
                    // the cancel button.
                    BaseDialogKt.CoreDialogTitleRow(onCancel, false, false, null, titleContent, composer, 24576, 14)
                    // Table resets use their own description text.
                    TextKt.Text__4IGK_g(
                        Impl23.stringResource(
                            if (scope == BusinessDataResetScope.TABLES) R.string.setting_table_data_reset_description
                            else R.string.setting_business_data_reset_description, composer
                        ), null,
                        ColorKt.Color(4284903557L), ComposeAutoSizeKt.ssp(20, composer), null, null, 0L, null, 0L,
                        0, false, 0, 0, null, composer, 384, 0, 131058
                    )
                    // The nested button row reuses the node constructor and setters taken for the
                    // column.
                    val rowModifier = SizeKt.fillMaxWidth(Modifier.Companion, 1.0f)
                    val rowPolicy: RowMeasurePolicy = RowKt.rowMeasurePolicy(
                        Arrangement.End,
                        Alignment.Companion.CenterVertically, composer, 54
                    )
                    val rowKeyHash = composer.compoundKeyHash
                    val rowLocalMap: PersistentCompositionLocalMap = composer.currentCompositionLocalScope()
                    val rowMaterialized = Modifier_jvmKt.materializeModifier(composer, rowModifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    AnchoredGroupPath.set_impl(composer, rowPolicy, setMeasurePolicy)
                    AnchoredGroupPath.set_impl(composer, rowLocalMap, setLocals)
                    // As for the column, the row's key hash is written only on insert or when it
                    // changed.
                    if (composer.inserting || composer.rememberedValue() != rowKeyHash) {
                        `Anchor$$ExternalSyntheticOutline0`.m(rowKeyHash, composer, rowKeyHash, setKeyHash)
                    }
                    AnchoredGroupPath.set_impl(composer, rowMaterialized, setModifier)
                    // The boolean tells the shared button which style to use: false here for
                    // cancel, true below for confirm.
                    PrinterConfigDialogKt.BusinessDataResetDialogButton(
                        Impl23.stringResource(R.string.core_action_cancel, composer),
                        false, onCancel, composer, 432
                    )
                    PrinterConfigDialogKt.BusinessDataResetDialogButton(
                        Impl23.stringResource(R.string.setting_business_data_reset_confirm, composer),
                        true, onConfirm, composer, 432
                    )
                    // The first end(true) closes the button row and the second closes the column.
                    // Dropping either unbalances the node tree.
                    composer.end(true)
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }
            else -> {
                val composer = obj as ComposerImpl
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1)
                // obj2 is ignored. The content is called with the same scope and callbacks, plus
                // flags from updateChangedFlags(1).
                PrinterConfigDialogKt.BusinessDataResetConfirmDialogContent(
                    scope, onCancel, onConfirm, composer,
                    updateChangedFlags
                )
                Unit
            }
        }
    }
}
