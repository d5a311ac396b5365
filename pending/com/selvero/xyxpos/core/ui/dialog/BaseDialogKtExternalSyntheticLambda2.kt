/*
 * Serves as one three-argument composable body whose behaviour is chosen by classId: 0 emits a
 * clipped box holding the dialog background and then the caller's content, 1 emits a dropdown item
 * per supported language, and any other value emits a dropdown item per delay option. Each branch
 * casts its four captured values, takes the Composer from p2 and the changed mask from p3, ignores
 * p1, and returns Unit. The file-level suppression lets the code reach Compose members that are
 * not public, such as the cached box measure policy.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.selvero.xyxpos.core.ui.dialog

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.materialize
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import com.selvero.xyxpos.core.base.BaseActivityExternalSyntheticLambda6
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.log.CoreFlowTraceExternalSyntheticLambda5
import com.selvero.xyxpos.core.ui.widght.CoreDropdownMenuItem
import com.selvero.xyxpos.setting.bean.AutoTableClearSettingUiState
import com.selvero.xyxpos.setting.component.AutoTableClearSettingCardKtExternalSyntheticLambda6
import com.selvero.xyxpos.setting.dialog.RecoveryTasksDialogKtExternalSyntheticLambda4

// Shared Function3 body for several composable column lambdas, selected by classId.
class BaseDialogKtExternalSyntheticLambda2(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
    private val classId: Int,
) : (Any?, Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? = when (classId) {
        0 -> {
            val dialogConfig = first as BaseDialogConfig
            val predefinedDialogWidth = second as Dp?
            val backgroundShape = third as RoundedCornerShape
            val contentComposable = fourth as ComposableLambda
            val composer = p2 as Composer
            val changed = p3 as Int
            // The body runs unless the changed mask marks the arguments as unchanged and skipping
            // is allowed; otherwise skipToGroupEnd keeps the previously emitted nodes.
            if (composer.shouldExecute((changed and 0x11) != 0x10, changed and 0x1)) {
                val modifier = Modifier
                    .fillMaxWidth(1f)
                    .then(
                        if (!dialogConfig.fillMaxHeight && predefinedDialogWidth == null) {
                            Modifier.wrapContentHeight()
                        } else {
                            Modifier.fillMaxHeight(1f)
                        },
                    )
                    .clip(backgroundShape)
                // Inlined Box: the dialog background is emitted first, the content above it.
                val measurePolicy = maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
                val compoundKeyHash = composer.compoundKeyHash
                val localMap = composer.currentCompositionLocalMap
                val materialized = composer.materialize(modifier)
                val factory = ComposeUiNode.Constructor
                composer.startReusableNode()
                // A new layout node is created only on first composition; on recomposition the
                // existing node is reused and updated by the setters below.
                if (composer.inserting) {
                    composer.createNode(factory)
                } else {
                    composer.useNode()
                }
                Updater<ComposeUiNode>(composer).set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
                Updater<ComposeUiNode>(composer).set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
                val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
                // The key hash is remembered in the slot table so it is applied to the node only
                // when inserting or when it differs from the stored value.
                if (composer.inserting || composer.rememberedValue() != compoundKeyHash) {
                    composer.updateRememberedValue(compoundKeyHash)
                    composer.apply(compoundKeyHash, setCompositeKeyHash)
                }
                Updater<ComposeUiNode>(composer).set(materialized, ComposeUiNode.SetModifier)
                DialogBackgroundContent(dialogConfig, composer, 6)
                contentComposable.invoke(composer, 0)
                // endNode closes the node opened by startReusableNode, so both children above must
                // stay between the two calls to be parented by this box.
                composer.endNode()
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }

        1 -> {
            val displayText = first as String
            val onLanguageSelected = second as (AppLanguage) -> Unit
            val mutedDropdownTextStyle = third as TextStyle
            val expanded = fourth as MutableState<Boolean>
            val composer = p2 as Composer
            val changed = p3 as Int
            if (composer.shouldExecute((changed and 0x11) != 0x10, changed and 0x1)) {
                AppLanguage.supportedLanguages.forEach { language ->
                    val selected = language.name == displayText
                    val text = rememberComposableLambda(
                        1646259478,
                        BaseActivityExternalSyntheticLambda6(language, 18, mutedDropdownTextStyle),
                        composer,
                    )
                    // The click handler is rebuilt only when the callback or the language changes,
                    // or when the slot is still empty; otherwise the remembered instance is passed
                    // on, so the item receives a stable lambda.
                    val invalid = composer.changed(onLanguageSelected) or composer.changed(language.ordinal)
                    var onClick = composer.rememberedValue()
                    if (invalid || onClick === Composer.Empty) {
                        onClick = CoreFlowTraceExternalSyntheticLambda5(onLanguageSelected, language, expanded, 15)
                        composer.updateRememberedValue(onClick)
                    }
                    CoreDropdownMenuItem(text, onClick as () -> Unit, null, selected, false, composer, 6)
                }
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }

        else -> {
            val delayOptions = first as List<*>
            val ui = second as AutoTableClearSettingUiState
            val onValueChange = third as (Int) -> Unit
            val expanded = fourth as MutableState<Boolean>
            val composer = p2 as Composer
            val changed = p3 as Int
            if (composer.shouldExecute((changed and 0x11) != 0x10, changed and 0x1)) {
                delayOptions.forEach { option ->
                    val minute = (option as Number).toInt()
                    val selected = minute == ui.delayMinutes
                    val text = rememberComposableLambda(
                        -522875359,
                        RecoveryTasksDialogKtExternalSyntheticLambda4(minute, 1),
                        composer,
                    )
                    // As in the language list, the handler is remembered per item and recreated
                    // when onValueChange or the minute changes; duplicate minutes that match
                    // ui.delayMinutes each yield a selected item.
                    val invalid = composer.changed(onValueChange) or composer.changed(minute)
                    var onClick = composer.rememberedValue()
                    if (invalid || onClick === Composer.Empty) {
                        onClick = AutoTableClearSettingCardKtExternalSyntheticLambda6(minute, expanded, onValueChange)
                        composer.updateRememberedValue(onClick)
                    }
                    CoreDropdownMenuItem(text, onClick as () -> Unit, null, selected, false, composer, 6)
                }
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }
    }
}
