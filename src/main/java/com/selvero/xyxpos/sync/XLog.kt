package com.selvero.xyxpos.sync

import com.selvero.xyxpos.sync.model.SyncDeviceProfile

/**
 * Rules on which LAN peers belong together and may exchange business data.
 */
object XLog {
    /** Business protocol that signs every business message with the shop's HMAC key. */
    const val BUSINESS_PROTOCOL_VERSION = 3

    /** Same environment and the same (bound) shop. */
    @JvmStatic
    fun isSameSyncScope(first: SyncDeviceProfile, second: SyncDeviceProfile): Boolean =
        first.shopId > 0L && first.shopId == second.shopId && first.environment == second.environment

    /** The peer has finished starting and speaks the current business protocol. */
    @JvmStatic
    fun canReceiveBusinessMessages(profile: SyncDeviceProfile): Boolean =
        profile.businessReady && profile.businessProtocolVersion == BUSINESS_PROTOCOL_VERSION

    /** Both sides speak the business protocol and hold the same shop key. */
    @JvmStatic
    fun isBusinessDataSecurityCompatible(local: SyncDeviceProfile, peer: SyncDeviceProfile): Boolean =
        canReceiveBusinessMessages(local) &&
            canReceiveBusinessMessages(peer) &&
            local.businessHmacKeyId.isNotBlank() &&
            local.businessHmacKeyId == peer.businessHmacKeyId

    /**
     * The peer may take part in electing the master and in handing out the shop key: same scope,
     * business-ready, and its key does not conflict with ours (equal, or one side has none yet).
     */
    @JvmStatic
    fun canCoordinateShopCredentials(local: SyncDeviceProfile, peer: SyncDeviceProfile): Boolean =
        isSameSyncScope(local, peer) &&
            canReceiveBusinessMessages(peer) &&
            (local.businessHmacKeyId.isBlank() ||
                peer.businessHmacKeyId.isBlank() ||
                local.businessHmacKeyId == peer.businessHmacKeyId)

    /**
     * The local master holds a key and the peer, business-ready in the same scope, lacks it (or
     * force asks to send it again).
     */
    @JvmStatic
    fun shouldSendShopSyncCredentials(local: SyncDeviceProfile, peer: SyncDeviceProfile, force: Boolean): Boolean =
        local.isHost == true &&
            local.businessHmacKeyId.isNotBlank() &&
            peer.sn != local.sn &&
            isSameSyncScope(local, peer) &&
            canReceiveBusinessMessages(peer) &&
            (force || peer.businessHmacKeyId != local.businessHmacKeyId)

    /** A device not yet bound to a shop (id 0) sees every shop; a bound one only its own. */
    @JvmStatic
    fun isDiscoveryShopCompatible(localShopId: Long, remoteShopId: Long): Boolean =
        localShopId <= 0L || localShopId == remoteShopId

    /** A business message belongs to the peer's shop. */
    @JvmStatic
    fun isBusinessShopCompatible(messageShopId: Long, peerShopId: Long): Boolean =
        messageShopId > 0L && messageShopId == peerShopId

    /** Devices that are not the master take advertisements from the master. */
    @JvmStatic
    fun receivesHostAdvertisements(profile: SyncDeviceProfile): Boolean = profile.isHost != true
}
