/*
 * Passes a broadcast into a channel only when its request-id extra matches this receiver's id and
 * its trigger extra is "manual_refresh". Every other intent is ignored.
 */
package com.selvero.xyxpos.core.ui.battery

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.channels.SendChannel

private class ManualRefreshReceiver(private val requestId: String, private val channel: SendChannel<Intent>) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null ||
            intent.getStringExtra("extra_request_id") != requestId ||
            intent.getStringExtra("extra_trigger") != "manual_refresh"
        ) {
            return
        }
        // trySend does not suspend inside onReceive, so if the channel is full or closed the
        // intent is dropped.
        channel.trySend(intent)
    }
}
