/*
 * Snapshot of both push connection flags and when they last changed.
 */
package com.selvero.xyxpos.core.network

data class CoreServerPushConnectionState(
    val mqttConnected: Boolean,
    val aliPushConnected: Boolean,
    val changedAtMillis: Long
)
