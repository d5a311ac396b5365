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
import androidx.core.view.WindowInsetsControllerCompat
import com.selvero.xyxpos.core.ui.Impl23
import com.selvero.xyxpos.core.kds.KdsTimeoutSettings
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogTitleRow
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.setting.SettingActivityAction

/**
 * Composable body of the KDS timeout setting dialog. Variant 0 draws the dialog surface,
 * any other variant draws its column: title row, three timeout sliders, a hint while the
 * settings are invalid, and the cancel and save buttons.
 */
class KdsTimeoutSettingDialogContent(
    val onDismiss: Function0<Unit>,
    val aboutToTimeOutState: MutableState<Int>,
    val timeoutState: MutableState<Int>,
    val criticalTimeoutState: MutableState<Int>,
    val settings: KdsTimeoutSettings,
    val onSave: Function1<KdsTimeoutSettings, Unit>,
    val variant: Int,
) : Function2<Any?, Any?, Any?> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(composerArg: Any?, changedArg: Any?): Any? {
        val companion = Modifier.Companion
        when (variant) {
            0 -> {
                val composer = composerArg as ComposerImpl
                val changed = changedArg as Int
                // The body runs only when the caller's flags call for it or the composer cannot
                // skip; otherwise skipToGroupEnd keeps the previously emitted surface.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    val modifier = SizeKt.width_3ABfNKs(companion, sdp(720, composer))
                    val white = Color.White
                    SurfaceKt.Surface_T9BRK9s(
                        modifier,
                        RoundedCornerShapeKt.RoundedCornerShape_0680j_4(sdp(16, composer)), white, 0L,
                        0.0f, 0.0f, null,
                        Utils_jvmKt.rememberComposableLambda(
                            -1694699239,
                            KdsTimeoutSettingDialogContent(
                                onDismiss, aboutToTimeOutState, timeoutState, criticalTimeoutState,
                                settings, onSave, 1
                            ),
                            composer
                        ), composer, 12583296, 120
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                val composer = composerArg as ComposerImpl
                val changed = changedArg as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    val modifier = OffsetKt.padding_3ABfNKs(companion, sdp(32, composer))
                    val startArrangement = Arrangement.Start
                    val columnPolicy = ColumnKt.columnMeasurePolicy(
                        Arrangement.spacedBy_0680j_4(sdp(24, composer)),
                        Alignment.Companion.Start, composer, 0
                    )
                    val compoundKeyHash = composer.compoundKeyHash
                    val localMap = composer.currentCompositionLocalScope()
                    val columnModifier = Modifier_jvmKt.materializeModifier(composer, modifier)
                    val constructor = ComposeUiNode.Companion.Constructor
                    // Node setup order matters: open the node, create or reuse it, then apply
                    // measure policy, locals, key hash and modifier, all before any child is
                    // emitted.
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
                    // The key hash is pushed to the node only on first insert or when it differs
                    // from the remembered one, so an unchanged hash costs no node update.
                    if (composer.inserting || composer.rememberedValue() != compoundKeyHash) {
                        composer.updateRememberedValue(compoundKeyHash)
                        composer.apply(compoundKeyHash, setCompositeKeyHash)
                    }
                    val setModifier = ComposeUiNode.Companion.SetModifier
                    AnchoredGroupPath.set_impl(composer, columnModifier, setModifier)
                    val titleContent = kdsTimeoutDialogTitle
                    CoreDialogTitleRow(onDismiss, false, false, null, titleContent, composer, 24960, 10)
                    val aboutToTimeOutLabel = Impl23.stringResource(
                        R.string.setting_about_to_time_out, composer
                    )
                    val aboutToTimeOutValue = aboutToTimeOutState.value
                    // The updater is rebuilt only when a different state object is passed or its
                    // slot is still empty; otherwise the remembered instance is reused across
                    // recompositions.
                    val aboutToTimeOutChanged = composer.changed(aboutToTimeOutState)
                    var onAboutToTimeOutChange = composer.rememberedValue()
                    val empty = Composer.Companion.Empty
                    // Remembered slots are read positionally, so the three rememberedValue reads
                    // must keep this order and count.
                    if (aboutToTimeOutChanged || onAboutToTimeOutChange === empty) {
                        // The integer argument selects which update the shared updater class
                        // performs; each state gets its own value.
                        onAboutToTimeOutChange = KdsTextSettingDialogStateUpdater(aboutToTimeOutState, 13)
                        composer.updateRememberedValue(onAboutToTimeOutChange)
                    }
                    KdsTimeoutSliderRow(
                        aboutToTimeOutLabel, aboutToTimeOutValue,
                        onAboutToTimeOutChange as Function1<Int, Unit>, composer, 0
                    )
                    val timeoutLabel = Impl23.stringResource(R.string.setting_timeout, composer)
                    val timeoutValue = timeoutState.value
                    val timeoutChanged = composer.changed(timeoutState)
                    var onTimeoutChange = composer.rememberedValue()
                    if (timeoutChanged || onTimeoutChange === empty) {
                        onTimeoutChange = KdsTextSettingDialogStateUpdater(timeoutState, 14)
                        composer.updateRememberedValue(onTimeoutChange)
                    }
                    KdsTimeoutSliderRow(timeoutLabel, timeoutValue, onTimeoutChange as Function1<Int, Unit>, composer, 0)
                    val criticalTimeoutLabel = Impl23.stringResource(
                        R.string.setting_critical_timeout, composer
                    )
                    val criticalTimeoutValue = criticalTimeoutState.value
                    val criticalTimeoutChanged = composer.changed(criticalTimeoutState)
                    var onCriticalTimeoutChange = composer.rememberedValue()
                    if (criticalTimeoutChanged || onCriticalTimeoutChange === empty) {
                        onCriticalTimeoutChange = KdsTextSettingDialogStateUpdater(criticalTimeoutState, 15)
                        composer.updateRememberedValue(onCriticalTimeoutChange)
                    }
                    KdsTimeoutSliderRow(
                        criticalTimeoutLabel, criticalTimeoutValue,
                        onCriticalTimeoutChange as Function1<Int, Unit>, composer, 0
                    )
                    // The hint depends on the settings passed in, not on the three live slider
                    // states.
                    if (!settings.isValid()) {
                        // Distinct group keys keep the hint branch and the empty branch from
                        // sharing slots when validity flips.
                        composer.startReplaceGroup(731210415)
                        TextKt.Text__4IGK_g(
                            Impl23.stringResource(
                                R.string.setting_please_ensure_that_the_upcoming_timeout_is_less_than_the, composer
                            ), null, ColorKt.Color(4293870660L), ssp(20, composer), null,
                            null, 0L, null, 0L, 0, false, 0, 0, null, composer, 384, 0, 131058
                        )
                        composer.end(false)
                    } else {
                        // Opening and closing an empty group keeps the slot layout balanced when
                        // no hint is shown.
                        composer.startReplaceGroup(731491027)
                        composer.end(false)
                    }
                    val rowModifier = SizeKt.fillMaxWidth(companion, 1.0f)
                    val rowPolicy = RowKt.rowMeasurePolicy(
                        Arrangement.End,
                        Alignment.Companion.CenterVertically, composer, 54
                    )
                    val rowKeyHash = composer.compoundKeyHash
                    val rowLocalMap = composer.currentCompositionLocalScope()
                    val materializedRowModifier = Modifier_jvmKt.materializeModifier(composer, rowModifier)
                    composer.startReusableNode()
                    // The button row reuses the same node constructor and setters as the column,
                    // so the row becomes a child node of the column.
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
                    KdsTimeoutDialogButton(
                        Impl23.stringResource(R.string.core_common_cancel, composer),
                        ColorKt.Color(4294178038L), ColorKt.Color(4281545523L), onDismiss, composer, 432
                    )
                    val saveLabel = Impl23.stringResource(R.string.core_common_save, composer)
                    val saveBackground = ColorKt.Color(4294925312L)
                    val saveTextColor = Color.White
                    // both checks must run, so no short-circuit
                    val saveChanged = composer.changedInstance(settings) or composer.changed(onSave)
                    var onSaveClick = composer.rememberedValue()
                    // The save action is rebuilt when either the settings instance or onSave
                    // changes, so a click never uses a stale value.
                    if (saveChanged || onSaveClick === empty) {
                        // The integer argument selects the action SettingActivityAction performs;
                        // it captures settings and onSave.
                        onSaveClick = SettingActivityAction(settings, 23, onSave)
                        composer.updateRememberedValue(onSaveClick)
                    }
                    KdsTimeoutDialogButton(
                        saveLabel, saveBackground, saveTextColor,
                        onSaveClick as Function0<Unit>, composer, 432
                    )
                    // The first end closes the row node and the second closes the column node,
                    // matching the two startReusableNode calls.
                    composer.end(true)
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
        return Unit
    }
}
