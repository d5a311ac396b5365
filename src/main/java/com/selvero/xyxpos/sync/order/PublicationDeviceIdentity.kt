package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.model.SyncDeviceType

/**
 * Identity of a publishing device. Holds only the HMAC key id, not key material.
 */
data class PublicationDeviceIdentity(
    val shopId: Long,
    val sn: String,
    val deviceType: SyncDeviceType,
    val isHost: Boolean?,
    val masterSinceMillis: Long,
    val protocolVersion: Int,
    val hmacKeyId: String
)
