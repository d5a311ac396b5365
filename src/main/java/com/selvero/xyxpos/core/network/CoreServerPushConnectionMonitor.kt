/*
 * Holds one process-wide snapshot of the MQTT and push connection flags in a StateFlow that
 * observers collect. Both update methods only ever clear their flag. Under a lock on the object,
 * each one returns without emitting when its flag is already false; otherwise it publishes a copy
 * with the flag false and a fresh timestamp.
 */
package com.selvero.xyxpos.core.network

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal object CoreServerPushConnectionMonitor {
    private val _state = MutableStateFlow(
        CoreServerPushConnectionState(
            changedAtMillis = System.currentTimeMillis(),
            mqttConnected = false,
            aliPushConnected = false
        )
    )
    val state: StateFlow<CoreServerPushConnectionState> = _state.asStateFlow()

    fun updateAliPushConnected() {
        synchronized(this) {
            val current = _state.value
            if (!current.aliPushConnected) return
            _state.value = current.copy(
                changedAtMillis = System.currentTimeMillis(),
                aliPushConnected = false
            )
        }
    }

    fun updateMqttConnected() {
        synchronized(this) {
            val current = _state.value
            if (!current.mqttConnected) return
            _state.value = current.copy(
                changedAtMillis = System.currentTimeMillis(),
                mqttConnected = false
            )
        }
    }
}
