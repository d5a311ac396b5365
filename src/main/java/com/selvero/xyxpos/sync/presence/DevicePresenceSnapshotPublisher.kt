package com.selvero.xyxpos.sync.presence

/**
 * The host's online set that the heartbeats of one sweep round carry: the same set is handed out
 * again only once 15 s have passed since it was last handed out; a changed set goes out at once.
 */
class DevicePresenceSnapshotPublisher {
    private var publishedSns: Set<String>? = null
    private var publishedAtMillis = 0L

    /** The set to send this round (blank sns dropped), or null when it was published within 15 s. */
    @Synchronized
    fun snapshotForRound(onlineSns: Set<String>, nowMillis: Long): Set<String>? {
        val frozenSns = onlineSns.filter(SnapshotForRoundFrozenSnsFilter).toSet()
        if (frozenSns == publishedSns && nowMillis - publishedAtMillis in 0L until 15_000L) return null
        publishedSns = frozenSns
        publishedAtMillis = nowMillis
        return frozenSns
    }

    /** Forgets the last published set (this device is no longer the host). */
    @Synchronized
    fun clearSnapshot() {
        publishedSns = null
        publishedAtMillis = 0L
    }
}
