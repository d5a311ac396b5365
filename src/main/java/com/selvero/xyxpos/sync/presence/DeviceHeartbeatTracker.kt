package com.selvero.xyxpos.sync.presence

/**
 * Heartbeat bookkeeping per peer SN: the pending heartbeat send times, the miss count and whether
 * communication with the peer is confirmed. Every access holds [lock].
 */
class DeviceHeartbeatTracker(val clock: () -> Long = System::currentTimeMillis) {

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

    val lock = Any()

    val peerStates = LinkedHashMap<String, PeerHeartbeatState>()

    /** Traffic from [sn] that answers no pending heartbeat: the peer is alive, its misses restart. */
    fun recordInbound(sn: String) {
        synchronized(lock) {
            peerStates[sn]?.let { state ->
                state.consecutiveMisses = 0
                state.lastMissCountedAtMillis = null
            }
        }
    }

    fun isCommunicationConfirmed(sn: String): Boolean =
        synchronized(lock) { peerStates[sn]?.communicationConfirmed == true }

    /** Drops the states of peers that are no longer in [sns]. */
    fun retainDevices(sns: Set<String>) {
        synchronized(lock) { peerStates.keys.retainAll(sns) }
    }

    fun communicationConfirmedSns(): Set<String> =
        synchronized(lock) { peerStates.filterValues { it.communicationConfirmed }.keys.toSet() }
}
