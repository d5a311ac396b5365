package com.selvero.xyxpos.setting.dialog

import android.content.Context
import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowMeasurePolicy
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.material3.SurfaceKt
import androidx.compose.runtime.`Anchor$$ExternalSyntheticOutline0`
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.PersistentCompositionLocalMap
import androidx.compose.runtime.RecomposeScopeImpl
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.internal.Utils_jvmKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.Modifier_jvmKt
import androidx.compose.ui.draw.ClipKt
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt
import androidx.compose.ui.text.font.FontWeight
import androidx.core.view.`WindowInsetsControllerCompat$Impl23`
import com.selvero.xyxpos.ad.ui.`AdMainScreenKt$$ExternalSyntheticLambda0`
import com.selvero.xyxpos.core.data.reset.BusinessDataResetScope
import com.selvero.xyxpos.core.ui.adapt.ComposeAutoSizeKt
import com.selvero.xyxpos.core.ui.dialog.BaseDialogKt
import com.selvero.xyxpos.core.ui.dialog.`BaseDialogKt$$ExternalSyntheticLambda8`
import com.selvero.xyxpos.core.ui.pickup.PickupBoardKt
import com.selvero.xyxpos.core.ui.topbar.`PosPageScaffoldKt$$ExternalSyntheticLambda4`
import com.selvero.xyxpos.core.update.`CoreAppPackageInstaller$install$3`
import com.selvero.xyxpos.library.manager.PasswordDialogManager
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.pos.diningqueue.`DiningQueueWorkAreaKt$$ExternalSyntheticLambda0`
import com.selvero.xyxpos.setting.`SettingScreenKt$$ExternalSyntheticLambda43`
import com.google.common.base.Preconditions
import kotlin.coroutines.`CombinedContext$$ExternalSyntheticLambda0`
import kotlinx.coroutines.CoroutineScope
import okhttp3.internal.http2.`ErrorCode$EnumUnboxingLocalUtility`
import okio._Util

@JvmField
val `_lambda$_1252168578`: ComposableLambdaImpl =
    ComposableLambdaImpl(-1252168578, false, `CombinedContext$$ExternalSyntheticLambda0`(3))

@JvmField
val `_lambda$_992514839`: ComposableLambdaImpl =
    ComposableLambdaImpl(-992514839, false, `CombinedContext$$ExternalSyntheticLambda0`(4))

@JvmField
val `lambda$2119120611`: ComposableLambdaImpl =
    ComposableLambdaImpl(2119120611, false, `CombinedContext$$ExternalSyntheticLambda0`(5))

@JvmField
val `lambda$1869259063`: ComposableLambdaImpl =
    ComposableLambdaImpl(1869259063, false, `SettingScreenKt$$ExternalSyntheticLambda43`(6))

@JvmField
val `lambda$23143392`: ComposableLambdaImpl =
    ComposableLambdaImpl(23143392, false, `SettingScreenKt$$ExternalSyntheticLambda43`(7))

@JvmField
val `lambda$531426647`: ComposableLambdaImpl =
    ComposableLambdaImpl(531426647, false, `SettingScreenKt$$ExternalSyntheticLambda43`(8))

@JvmField
val `lambda$1758679009`: ComposableLambdaImpl =
    ComposableLambdaImpl(1758679009, false, `SettingScreenKt$$ExternalSyntheticLambda43`(9))

@JvmField
val `_lambda$_1955256351`: ComposableLambdaImpl =
    ComposableLambdaImpl(-1955256351, false, `SettingScreenKt$$ExternalSyntheticLambda43`(10))

@JvmField
val `lambda$1808343325`: ComposableLambdaImpl =
    ComposableLambdaImpl(1808343325, false, `SettingScreenKt$$ExternalSyntheticLambda43`(11))

@JvmField
val `_lambda$_1903648983`: ComposableLambdaImpl =
    ComposableLambdaImpl(-1903648983, false, `CombinedContext$$ExternalSyntheticLambda0`(6))

@JvmField
val `_lambda$_164282038`: ComposableLambdaImpl =
    ComposableLambdaImpl(-164282038, false, `CombinedContext$$ExternalSyntheticLambda0`(7))

private val lambda733696949: ComposableLambdaImpl =
    ComposableLambdaImpl(-733696949, false, `CombinedContext$$ExternalSyntheticLambda0`(8))

fun BusinessDataResetConfirmDialog(
    scope: BusinessDataResetScope?,
    onDismiss: Function0<Unit>,
    onConfirm: Function1<*, *>,
    onReset: Function1<*, *>,
    composer: ComposerImpl,
    `$changed`: Int,
) {
    // Each parameter takes three bits of $dirty, starting at bit 1: scope in bits 1 to 3,
    // onDismiss from bit 4, onConfirm from bit 7, onReset from bit 10. In each slot, 4 means
    // changed and 2 means the same as before.
    composer.startRestartGroup(672269645)
    // Bit flags recording which parameters changed since the last composition.
    val `$dirty` =
        `$changed` or (if (composer.changed(scope?.ordinal ?: -1)) 4 else 2) or
            (if (composer.changedInstance(onDismiss)) 32 else 16) or
            (if (composer.changedInstance(onConfirm)) 256 else 128) or
            (if (composer.changedInstance(onReset)) 2048 else 1024)
    // The mask 0x493 reads bit 0 and the "same" bit of every slot. The value 1170 means all four
    // parameters reported the same with bit 0 clear, so this body is skipped and the previous
    // output is kept.
    if (composer.shouldExecute(`$dirty` and 1, (`$dirty` and 0x493) != 1170)) {
        val empty = Composer.Empty
        // The scope is remembered, so coroutines launched from the form outlive recompositions and
        // are cancelled when this dialog leaves the composition.
        var rememberedScope = composer.rememberedValue()
        if (rememberedScope === empty) {
            rememberedScope = AnchoredGroupPath.createCompositionCoroutineScope(composer)
            composer.updateRememberedValue(rememberedScope)
        }
        val scope2 = rememberedScope as CoroutineScope
        // stringResource only works during composition, so the failure text is read here and
        // handed to the form content for later use outside composition.
        val unavailableText: String =
            `WindowInsetsControllerCompat$Impl23`.stringResource(
                R.string.setting_business_data_reset_failed,
                composer
            )
        val context = composer.consume(AndroidCompositionLocals_androidKt.LocalContext) as Context
        // The completing flag starts false and keeps its value across recompositions. The form
        // content holds it so it can switch this dialog to the loading view.
        var rememberedCompleting = composer.rememberedValue()
        if (rememberedCompleting === empty) {
            rememberedCompleting = AnchoredGroupPath.`mutableStateOf$default`(false)
            composer.updateRememberedValue(rememberedCompleting)
        }
        val completing = rememberedCompleting as MutableState<*>
        // While the reset runs, a blocking loading dialog replaces the confirmation form.
        if (completing.value as Boolean) {
            // The two branches use different group keys, so switching to the loading view drops
            // the form's remembered state instead of reusing it.
            composer.startReplaceGroup(153024041)
            BaseDialogKt.CoreBlockingLoadingDialog_iJQMabo(
                `WindowInsetsControllerCompat$Impl23`.stringResource(
                    R.string.setting_business_data_reset_in_progress,
                    composer
                ), 0L, composer, 0
            )
            composer.end(false)
        } else {
            composer.startReplaceGroup(153199594)
            // Width 900 is passed raw, not through sdp. The last argument, 4, tells the callee to
            // use its own default for the third parameter, so the false passed there is ignored.
            BaseDialogKt.CoreFormDialog(
                onDismiss,
                900.0f,
                false,
                Utils_jvmKt.rememberComposableLambda(
                    1390769772,
                    `PendingPrintTasksDialogKt$$ExternalSyntheticLambda1`(
                        scope,
                        onDismiss,
                        scope2,
                        onConfirm,
                        onReset,
                        context,
                        unavailableText,
                        completing
                    ),
                    composer
                ),
                composer,
                `$dirty` shr 3 and 0xe or 0xc30,
                4
            )
            composer.end(false)
        }
    } else {
        composer.skipToGroupEnd()
    }
    // The restart block re-invokes this function with the same arguments when state it read
    // changes. It is null when nothing was read.
    val endRestartGroup: RecomposeScopeImpl? = composer.endRestartGroup()
    if (endRestartGroup != null) {
        endRestartGroup.block =
            `AdMainScreenKt$$ExternalSyntheticLambda0`(scope, onDismiss, onConfirm, onReset, `$changed`, 11)
    }
}

fun BusinessDataResetConfirmDialogContent(
    scope: BusinessDataResetScope?,
    onConfirm: Function0<Unit>?,
    onReset: Function0<Unit>?,
    composer: ComposerImpl,
    `$changed`: Int,
) {
    // Three parameters use slots 1 to 3. The value 146 (0x92) under mask 0x93 means all three
    // reported the same, so the body is skipped.
    composer.startRestartGroup(953391913)
    val `$dirty`: Int =
        `$changed` or (if (composer.changed(scope?.ordinal ?: -1)) 4 else 2) or
            (if (composer.changedInstance(onConfirm)) 32 else 16) or
            (if (composer.changedInstance(onReset)) 256 else 128)
    if (composer.shouldExecute(`$dirty` and 1, (`$dirty` and 0x93) != 146)) {
        val width = ComposeAutoSizeKt.sdp(900.0f, composer)
        val modifier: Modifier = SizeKt.width_3ABfNKs(Modifier, width)
        // The final 120 tells Surface to use defaults for the parameters passed here as 0L, 0.0f
        // and null.
        SurfaceKt.Surface_T9BRK9s(
            modifier,
            RoundedCornerShapeKt.RoundedCornerShape_0680j_4(ComposeAutoSizeKt.sdp(16, composer)),
            Color.White,
            0L,
            0.0f,
            0.0f,
            null,
            Utils_jvmKt.rememberComposableLambda(
                335842308,
                `BusinessDataResetDialogsKt$$ExternalSyntheticLambda7`(onConfirm, scope, onReset),
                composer
            ),
            composer,
            12583296,
            120
        )
    } else {
        composer.skipToGroupEnd()
    }
    val endRestartGroup: RecomposeScopeImpl? = composer.endRestartGroup()
    if (endRestartGroup != null) {
        endRestartGroup.block =
            `BusinessDataResetDialogsKt$$ExternalSyntheticLambda7`(scope, onConfirm, onReset, `$changed`)
    }
}

fun BusinessDataResetDialogButton(
    text: String?,
    primary: Boolean,
    onClick: Function0<Unit>?,
    composer: ComposerImpl,
    `$changed`: Int,
) {
    composer.startRestartGroup(-394852028)
    // No bits are computed here for primary, so its slot holds only what the caller put in
    // $changed. The body is skipped only when the caller marks primary unchanged.
    val `$dirty` =
        `$changed` or (if (composer.changed(text)) 4 else 2) or (if (composer.changedInstance(onClick)) 2048 else 1024)
    if (composer.shouldExecute(`$dirty` and 1, (`$dirty` and 0x493) != 1170)) {
        val startPadding = ComposeAutoSizeKt.sdp(14, composer)
        // The button width stays between sdp(150) and sdp(260). The primary flag chooses one of
        // two background colours.
        val modifier: Modifier = OffsetKt.padding_VpY3zN4(
            ImageKt.`clickable_XHw0xAI$default`(
                `ErrorCode$EnumUnboxingLocalUtility`.m(
                    28,
                    composer,
                    ClipKt.alpha(
                        SizeKt.`heightIn_VpY3zN4$default`(
                            SizeKt.widthIn_VpY3zN4(
                                OffsetKt.`padding_qDBjuR0$default`(Modifier, startPadding, 0.0f, 0.0f, 0.0f, 14),
                                ComposeAutoSizeKt.sdp(150, composer),
                                ComposeAutoSizeKt.sdp(260, composer)
                            ),
                            ComposeAutoSizeKt.sdpAtLeast(44.0f, 52, composer),
                            0.0f,
                            2
                        ),
                        1.0f
                    ),
                    ColorKt.Color(if (primary) 4292422944L else 4294112503L)
                ),
                true,
                null,
                null,
                onClick,
                6
            ),
            ComposeAutoSizeKt.sdp(18, composer),
            ComposeAutoSizeKt.sdp(8, composer)
        )
        val measurePolicy: RowMeasurePolicy = RowKt.rowMeasurePolicy(
            Arrangement.Center,
            Alignment.CenterVertically,
            composer,
            54
        )
        val compoundKeyHash = composer.compoundKeyHash
        val localMap: PersistentCompositionLocalMap = composer.currentCompositionLocalScope()
        val materializedModifier = Modifier_jvmKt.materializeModifier(composer, modifier)
        val constructor = ComposeUiNode.Constructor
        // Emits the row layout node, creating it on first composition and reusing it afterwards.
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(constructor)
        } else {
            composer.useNode()
        }
        AnchoredGroupPath.set_impl(composer, measurePolicy, ComposeUiNode.SetMeasurePolicy)
        AnchoredGroupPath.set_impl(composer, localMap, ComposeUiNode.SetResolvedCompositionLocals)
        val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
        // The key hash is written only on insert or when it differs from the stored value, which
        // avoids a redundant write to the node.
        if (composer.inserting || composer.rememberedValue() != compoundKeyHash) {
            `Anchor$$ExternalSyntheticOutline0`.m(compoundKeyHash, composer, compoundKeyHash, setCompositeKeyHash)
        }
        AnchoredGroupPath.set_impl(composer, materializedModifier, ComposeUiNode.SetModifier)
        _Util.CoreActionButtonText_KZUGpVw(
            text,
            null,
            if (primary) Color.White else ColorKt.Color(4281614420L),
            0L,
            0L,
            FontWeight.Medium,
            0,
            0,
            false,
            null,
            composer,
            `$dirty` and 0xe or 0x30000,
            986
        )
        // end(true) closes the node group opened by startReusableNode.
        composer.end(true)
    } else {
        composer.skipToGroupEnd()
    }
    val endRestartGroup: RecomposeScopeImpl? = composer.endRestartGroup()
    if (endRestartGroup != null) {
        endRestartGroup.block =
            `PrinterDetailDialogKt$$ExternalSyntheticLambda3`(text, primary, onClick, `$changed`, 1)
    }
}

fun BusinessDataResetUnlockDialog(
    onDismiss: Function0<Unit>,
    onAuthorized: Function0<Unit>,
    composer: ComposerImpl,
    `$changed`: Int,
) {
    composer.startRestartGroup(-1525703855)
    val `$dirty` =
        `$changed` or (if (composer.changedInstance(onDismiss)) 4 else 2) or
            (if (composer.changedInstance(onAuthorized)) 32 else 16)
    // The slots are onDismiss (bits 1 to 3) and onAuthorized (bits 4 to 6). The value 18 means
    // both reported the same.
    if (composer.shouldExecute(`$dirty` and 1, (`$dirty` and 0x13) != 18)) {
        val empty = Composer.Empty
        var rememberedPassword = composer.rememberedValue()
        if (rememberedPassword === empty) {
            rememberedPassword = AnchoredGroupPath.`mutableStateOf$default`("")
            composer.updateRememberedValue(rememberedPassword)
        }
        val password = rememberedPassword as MutableState<*>
        var rememberedError = composer.rememberedValue()
        if (rememberedError === empty) {
            rememberedError = AnchoredGroupPath.`mutableStateOf$default`(null)
            composer.updateRememberedValue(rememberedError)
        }
        val error = rememberedError as MutableState<*>
        val wrongPassword: String =
            `WindowInsetsControllerCompat$Impl23`.stringResource(
                R.string.setting_business_data_reset_password_wrong,
                composer
            )
        // The effect is keyed on the current password text, so each edit cancels the previous run
        // and starts a new one.
        val effectKeys = arrayOf<Any?>(password.value as String?)
        // A 2 in onAuthorized's slot reads as 32 under mask 0x70. In that case the effect lambda
        // is rebuilt so it calls the newest onAuthorized.
        val authorizedChanged = (`$dirty` and 0x70) == 32
        val effectChanged = composer.changed(wrongPassword) or authorizedChanged
        var effect = composer.rememberedValue()
        // The effect is also rebuilt when the wrong-password text changes, for example after a
        // locale change, so the error it writes uses the current string.
        if (effectChanged || effect === empty) {
            val newEffect = `CoreAppPackageInstaller$install$3`(onAuthorized, wrongPassword, password, error, null, 12)
            composer.updateRememberedValue(newEffect)
            effect = newEffect
        }
        // Re-runs whenever the entered password changes.
        Preconditions.CoreLaunchedEffect(effectKeys, effect as Function2<*, *, *>, composer, 0)
        val dialogTitle: String = `WindowInsetsControllerCompat$Impl23`.stringResource(
            R.string.setting_business_data_reset_unlock_title,
            composer
        )
        val passwordValue = password.value as String?
        val errorValue = error.value as String?
        var rememberedValueChange = composer.rememberedValue()
        // The input, submit and cancel handlers are remembered once. They capture only the
        // password and error state objects, which never change identity.
        if (rememberedValueChange === empty) {
            rememberedValueChange = `BusinessDataResetDialogsKt$$ExternalSyntheticLambda0`(password, error, 0)
            composer.updateRememberedValue(rememberedValueChange)
        }
        val onValueChange = rememberedValueChange as Function1<*, *>
        var rememberedSubmit = composer.rememberedValue()
        if (rememberedSubmit === empty) {
            rememberedSubmit = `BaseDialogKt$$ExternalSyntheticLambda8`(password, error, 4)
            composer.updateRememberedValue(rememberedSubmit)
        }
        val onSubmit = rememberedSubmit as Function0<*>
        var rememberedCancel = composer.rememberedValue()
        if (rememberedCancel === empty) {
            rememberedCancel = `BaseDialogKt$$ExternalSyntheticLambda8`(password, error, 5)
            composer.updateRememberedValue(rememberedCancel)
        }
        val onCancel = rememberedCancel as Function0<*>
        PasswordDialogManager.PasswordDialog(
            dialogTitle,
            passwordValue,
            onValueChange,
            onSubmit,
            onCancel,
            onDismiss,
            null,
            errorValue,
            6,
            false,
            false,
            false,
            null,
            composer,
            `$dirty` shl 15 and 0x70000 or 0x6d80,
            7744
        )
    } else {
        composer.skipToGroupEnd()
    }
    val endRestartGroup: RecomposeScopeImpl? = composer.endRestartGroup()
    if (endRestartGroup != null) {
        endRestartGroup.block =
            `BusinessDataResetDialogsKt$$ExternalSyntheticLambda3`(onDismiss, onAuthorized, `$changed`)
    }
}

fun KdsPickupSelectionDialog(
    title: String?,
    tables: List<String>?,
    selectedSet: Set<String>?,
    kdsPickupMode: Boolean,
    kdsManualPickupEnabled: Boolean,
    onConfirm: Function1<Set<String>, Unit>,
    onDismiss: Function0<Unit>,
    composer: ComposerImpl,
    `$changed`: Int,
) {
    composer.startRestartGroup(1765462676)
    val `$dirty`: Int =
        `$changed` or (if (composer.changed(title)) 4 else 2) or
            (if (composer.changedInstance(tables)) 32 else 16) or
            (if (composer.changedInstance(selectedSet)) 256 else 128) or
            (if (composer.changed(kdsPickupMode)) 2048 else 1024) or
            (if (composer.changed(kdsManualPickupEnabled)) 16384 else 8192) or
            (if (composer.changedInstance(onConfirm)) 131072 else 65536) or
            (if (composer.changedInstance(onDismiss)) 1048576 else 524288)
    // Seven parameters fill slots 1 to 7. The value 599186 (0x92492) means all seven reported the
    // same.
    if (composer.shouldExecute(`$dirty` and 1, (0x92493 and `$dirty`) != 599186)) {
        var rememberedDraft = composer.rememberedValue()
        if (rememberedDraft === Composer.Empty) {
            // The draft is seeded from selectedSet only on first composition. Later changes to
            // selectedSet do not reset it while this dialog stays composed.
            rememberedDraft = AnchoredGroupPath.`mutableStateOf$default`(selectedSet)
            composer.updateRememberedValue(rememberedDraft)
        }
        val draft = rememberedDraft as MutableState<*>
        // Width 900 and height 800 are passed raw. The description is always empty.
        PickupBoardKt.PickupDialogFrame(
            title,
            "",
            900.0f,
            800.0f,
            kdsManualPickupEnabled,
            onDismiss,
            false,
            0.0f,
            0.0f,
            0.0f,
            0.0f,
            0.0f,
            false,
            0,
            null,
            Utils_jvmKt.rememberComposableLambda(
                -681740675,
                `PosPageScaffoldKt$$ExternalSyntheticLambda4`(onDismiss, kdsManualPickupEnabled, onConfirm, draft),
                composer
            ),
            Utils_jvmKt.rememberComposableLambda(
                197402820,
                `KdsPickupSelectionDialogKt$$ExternalSyntheticLambda1`(tables, kdsManualPickupEnabled, kdsPickupMode, draft),
                composer
            ),
            composer,
            (`$dirty` and 0xe) or 0xdb0 or (0xe000 and `$dirty`) or (`$dirty` shr 3 and 0x70000),
            14155776,
            65472
        )
    } else {
        composer.skipToGroupEnd()
    }
    val endRestartGroup: RecomposeScopeImpl? = composer.endRestartGroup()
    if (endRestartGroup != null) {
        endRestartGroup.block = `DiningQueueWorkAreaKt$$ExternalSyntheticLambda0`(
            title,
            tables,
            selectedSet,
            kdsPickupMode,
            kdsManualPickupEnabled,
            onConfirm,
            onDismiss,
            `$changed`
        )
    }
}
