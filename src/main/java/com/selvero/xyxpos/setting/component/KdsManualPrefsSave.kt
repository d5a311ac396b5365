package com.selvero.xyxpos.setting.component

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.pickup.PickupKdsPreferences
import com.selvero.xyxpos.core.pickup.PickupLocalSettings

// Flips the manual setting in the local KDS preferences, saves them, then publishes them to the state.
internal fun KdsManualPrefsSave(
    prefs: PickupKdsPreferences?,
    manual: Boolean,
    context: Context,
    localDelegate: MutableState<PickupKdsPreferences?>
): suspend () -> Unit {
    return suspend {
        // A null prefs throws here, before anything is saved or published.
        val current = requireNotNull(prefs)
        // The stored flag is the inverse of manual: manual true saves manualEnabled false.
        val changed = current.copy(manualEnabled = !manual)
        PickupLocalSettings.saveKds(context, changed)
        localDelegate.value = changed
    }
}
