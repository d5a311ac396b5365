package com.selvero.xyxpos.sync.presence

class DeviceHeartbeatTracker {

    /**
     * LinkedHashMap keeps pending heartbeat ids in send order, so iteration starts with the
     * oldest.
     */
    data class PeerHeartbeatState(
        val pendingHeartbeatSentAtMillis: LinkedHashMap<String, Long> = linkedMapOf(),
        var consecutiveMisses: Int = 0,
        var communicationConfirmed: Boolean = false,
        var lastMissCountedAtMillis: Long? = null
    )
}
