package com.selvero.xyxpos.sync.core

import com.selvero.xyxpos.sync.model.SyncDeviceProfile

internal data class PeerConnectionRoutesIdentity(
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
