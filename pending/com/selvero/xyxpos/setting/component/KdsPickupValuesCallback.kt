/*
 * Returns a callback that turns a set of picked string values into a save run. Each time it is
 * called, it builds a new KdsPickupSaveAction from the picker, those values and the captured list,
 * preferences and states. It then passes that action, with the saving, error and message handles,
 * to runKdsPickupSettingsSection.
 */
package com.selvero.xyxpos.setting.component

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.pickup.PickupKdsPreferences
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.functions.Function2

// Builds the save action for the values picked and hands it to the section's run helper.
internal fun KdsPickupValuesCallback(
    picker: KdsPickupPicker,
    list: ArrayList<Boolean>,
    context: Context,
    preferences: PickupKdsPreferences?,
    pickerState: MutableState<*>,
    localState: MutableState<*>,
    selectionState: MutableState<*>,
    origin: ShopDataScopeToken,
    completedScope: CoroutineScope,
    savingState: MutableState<*>,
    onMessage: Function2<*, *, *>,
    errorState: MutableState<*>
): (Set<String>) -> Unit {
    // Nothing is built or run when the outer function is called; the action is created only inside
    // the returned lambda, so each call uses the values it receives.
    return { values ->
        runKdsPickupSettingsSection(
            origin = origin,
            completedScope = completedScope,
            savingState = savingState,
            onMessage = onMessage,
            context = context,
            localState = localState,
            errorState = errorState,
            saveAction = KdsPickupSaveAction(
                picker,
                values,
                list,
                context,
                preferences,
                pickerState,
                localState,
                selectionState
            )
        )
    }
}
