package com.selvero.xyxpos.sync.core

import com.selvero.xyxpos.sync.model.SyncDeviceLocation
import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import com.selvero.xyxpos.sync.model.SyncPeer

/**
 * The LAN addresses each peer (by SN) was reached at, kept per peer identity; callers lock on this
 * object when they touch map directly.
 */
internal class PeerConnectionRoutes {
    @JvmField
    val map = LinkedHashMap<String, Routes>()

    internal data class Identity(
        val shop: Long,
        val sn: String,
        val term: Long,
        val key: String,
        val protocol: Int,
    ) {
        /**
         * term is taken from masterSinceMillis and key from businessHmacKeyId.
         */
        constructor(profile: SyncDeviceProfile) : this(
            profile.shopId,
            profile.sn,
            profile.masterSinceMillis,
            profile.businessHmacKeyId,
            profile.businessProtocolVersion,
        )

        override fun toString(): String =
            "Identity(shop=$shop, sn=$sn, term=$term, key=$key, protocol=$protocol)"
    }

    internal data class Routes(
        val identity: Identity,
        val locations: ArrayList<SyncDeviceLocation>,
        var preferred: String,
    ) {
        override fun toString(): String =
            "Routes(identity=$identity, locations=$locations, preferred=$preferred)"
    }

    /**
     * Marks address as the peer's preferred route, when it is one of the usable routes recorded
     * for the peer's current identity.
     */
    @Synchronized
    fun connected(peer: SyncPeer, address: String) {
        val routes = map[peer.profile.sn] ?: return
        // Stored routes are ignored if they were recorded for a different identity than the peer's
        // current profile.
        if (routes.identity != Identity(peer.profile)) return
        if (routes.locations.none { it.address == address && Preconditions.isUsableLocation(it) }) return
        routes.preferred = address
    }

    /**
     * The usable routes of the peer's channel: wired first, then the preferred address, then the
     * newest; without recorded routes, the peer's own location when usable.
     */
    @Synchronized
    fun locations(peer: SyncPeer): List<SyncDeviceLocation> {
        val routes = map[peer.profile.sn]?.takeIf { it.identity == Identity(peer.profile) }
        return routes
            ?.let { current ->
                val newestFirst = current.locations.asReversed()
                @Suppress("UNCHECKED_CAST")
                val byPriority = compareBy<SyncDeviceLocation> { it.priority } as Comparator<Any?>
                newestFirst
                    .filter { it.channel == peer.location.channel && Preconditions.isUsableLocation(it) }
                    .sortedWith(PeerConnectionRoutesLocationsComparator(byPriority, current, 0))
            }
            ?.takeIf { it.isNotEmpty() }
            ?: listOf(peer.location).filter { Preconditions.isUsableLocation(it) }
    }
}
