/*
 * Keeps a Compose State in step with the device battery. A BroadcastReceiver turns
 * ACTION_BATTERY_CHANGED extras into CoreBatteryState and writes it to shared MutableState.
 * rememberCoreBatteryState registers that receiver on the application context while in composition
 * and unregisters it on dispose. It feeds the sticky intent returned by registration straight into
 * onReceive for the first value.
 */
package com.selvero.xyxpos.core.ui.battery

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import kotlin.ranges.coerceIn

private class CoreBatteryStateReceiver(private val appContext: Context, private val state: MutableState<CoreBatteryState>) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // For a null or unrelated intent, it registers a null receiver, which only returns the
        // current sticky battery intent.
        val statusIntent = intent?.takeIf { it.action == Intent.ACTION_BATTERY_CHANGED }
            ?: appContext.registerReceiver(
                null,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED),
            )
        // With no battery intent at all, the state resets to the defaults.
        state.value = if (statusIntent == null) {
            CoreBatteryState()
        } else {
            val level = statusIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
            // Scale is clamped to at least 1 to avoid dividing by zero. Level 37 with scale 50
            // gives 74, clamped to 0..100.
            val scale = statusIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100).coerceAtLeast(1)
            val status = statusIntent.getIntExtra(
                BatteryManager.EXTRA_STATUS,
                BatteryManager.BATTERY_STATUS_UNKNOWN,
            )
            CoreBatteryState(
                (level.toDouble() / scale.toDouble() * 100.0).toInt().coerceIn(
                    0,
                    100,
                ),
                status == BatteryManager.BATTERY_STATUS_CHARGING,
                statusIntent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true),
            )
        }
    }
}

/**
 * The battery state while in composition: the receiver is registered for ACTION_BATTERY_CHANGED
 * on entering and unregistered on leaving; the sticky broadcast gives the first value.
 */
@Composable
fun rememberCoreBatteryState(): State<CoreBatteryState> {
    val appContext = LocalContext.current.applicationContext
    val state = remember { mutableStateOf(CoreBatteryState()) }
    DisposableEffect(appContext) {
        val receiver = CoreBatteryStateReceiver(appContext, state)
        val sticky = appContext.registerReceiver(receiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // Called by hand because registration does not deliver the sticky intent to the receiver.
        // A null result goes down the fallback query path.
        receiver.onReceive(appContext, sticky)
        onDispose { appContext.unregisterReceiver(receiver) }
    }
    return state
}
