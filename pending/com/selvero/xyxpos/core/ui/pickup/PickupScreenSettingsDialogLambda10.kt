/*
 * Runs one of two click actions selected by kind, which is fixed by the secondary constructor
 * used. Kind 0 is the dialog's confirm action: it validates the typed duration, collects the
 * screens that differ from their originals, sets the busy state to true and launches the save in
 * the given scope. Kind 1 passes the KDS pickup preferences, token and states to
 * DmsSettingEntryKt's section runner. Fields are shared between kinds, so originalOrPreferences
 * and onDoneOrToken hold different types depending on kind, and each branch casts them
 * accordingly.
 */
package com.selvero.xyxpos.core.ui.pickup

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.tracing.Trace
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.pickup.PickupKdsPreferences
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.setting.component.DmsSettingEntryKt
import com.selvero.xyxpos.setting.component.KdsPickupSettingsSectionRunBlock
import com.selvero.xyxpos.setting.dialog.KdsTextSettingDialogLambda4
import com.selvero.xyxpos.sync.order.OrderSyncTaskServiceLaunchBlock
import kotlinx.coroutines.CoroutineScope

/**
 * Kind 0 validates the duration input and saves the changed pickup screens;
 * kind 1 runs the KDS pickup settings section action.
 */
class PickupScreenSettingsDialogLambda10 private constructor(
    val kind: Int,
    val context: Context,
    val scope: CoroutineScope,
    val inputState: MutableState<Any?>,
    val listState: MutableState<Any?>,
    val originalOrPreferences: Any?,
    val busyState: MutableState<Any?>,
    val onSave: Function2<*, *, *>,
    val onDoneOrToken: Any?,
    val enabled: Boolean,
) : () -> Unit {

    /**
     * Built by the dialog's footer row; durationState becomes inputState and savingState becomes
     * busyState.
     */
    constructor(
        context: Context,
        scope: CoroutineScope,
        durationState: MutableState<Any?>,
        screensState: MutableState<Any?>,
        originalScreens: List<*>,
        savingState: MutableState<Any?>,
        onSave: Function2<*, *, *>,
        onDone: Function0<*>,
        enabled: Boolean,
    ) : this(
        kind = 0,
        context = context,
        scope = scope,
        inputState = durationState,
        listState = screensState,
        originalOrPreferences = originalScreens,
        busyState = savingState,
        onSave = onSave,
        onDoneOrToken = onDone,
        enabled = enabled,
    )

    /**
     * Any kind other than 0 takes the else branch, and this constructor always sets 1.
     */
    constructor(
        preferences: PickupKdsPreferences,
        enabled: Boolean,
        context: Context,
        state: MutableState<Any?>,
        token: ShopDataScopeToken,
        scope: CoroutineScope,
        listState: MutableState<Any?>,
        onSave: Function2<*, *, *>,
        busyState: MutableState<Any?>,
    ) : this(
        kind = 1,
        context = context,
        scope = scope,
        inputState = state,
        listState = listState,
        originalOrPreferences = preferences,
        busyState = busyState,
        onSave = onSave,
        onDoneOrToken = token,
        enabled = enabled,
    )

    override fun invoke() {
        when (kind) {
            0 -> {
                val originalScreens = originalOrPreferences as List<*>
                val onDone = onDoneOrToken as Function0<*>
                // A null input means the duration field was never edited, so validation is skipped
                // and screens keep the minutes already set on them.
                val durationInput = inputState.value as String?
                if (durationInput != null) {
                    val durationValue = (inputState.value as String?)?.toIntOrNull()
                    // Accepted values are 0 to 1440: "1440" passes, while "1441", "-5" and "abc"
                    // (which parses to null) show an error; returning here leaves busy unset and
                    // saves nothing.
                    if (durationValue == null || durationValue < 0 || durationValue >= 1441) {
                        CoreProminentNoticeManager
                            .showError(context.getString(R.string.pickup_duration_invalid))
                        return
                    }
                }
                val currentScreens = listState.value as List<*>
                // A screen is kept when no original shares its sn (find returns null, which never
                // equals a config) or when it differs from its original by equals.
                val changedScreens =
                    currentScreens.filter { current ->
                        val config = current as PickupScreenConfig
                        val originalScreen = originalScreens.find { (it as PickupScreenConfig).sn == config.sn }
                        originalScreen != config
                    }
                val savingState = busyState
                // Setting busy before launching disables both footer buttons, because they read
                // this same state.
                savingState.value = true
                // The launched block receives onSave, the changed screens, the done callback,
                // enabled, context and the busy state.
                val launchBlock =
                    OrderSyncTaskServiceLaunchBlock(onSave, changedScreens, onDone, enabled, context, savingState, null)
                // The completion handler receives savingState and is registered on the returned
                // job, so it runs however the job ends.
                Trace
                    .`launchIsolated$default`(scope, null, launchBlock, 3)
                    .invokeOnCompletion(KdsTextSettingDialogLambda4(savingState, 9))
            }

            else -> {
                // Kind 1 forwards its states, the scope and a run block built from the preferences
                // to the section runner.
                val preferences = originalOrPreferences as PickupKdsPreferences
                val token = onDoneOrToken as ShopDataScopeToken
                val runBlock = KdsPickupSettingsSectionRunBlock(preferences, enabled, context, inputState, null)
                DmsSettingEntryKt.`KdsPickupSettingsSection$run`(
                    token,
                    scope,
                    listState,
                    onSave,
                    context,
                    inputState,
                    busyState,
                    runBlock,
                )
            }
        }
    }
}
