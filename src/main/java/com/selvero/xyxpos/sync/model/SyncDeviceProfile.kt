/*
 * Describes one device as peers see it: identity, shop, host flag, device type, KDS duties,
 * capabilities, master timing, readiness, protocol and data versions, key id, app version and
 * environment. As a data class it compares by all of these values. The secondary constructor
 * builds a profile with no host flag and with masterSinceMillis and masterDataVersion set to 0.
 */
package com.selvero.xyxpos.sync.model

import com.alibaba.fastjson.annotation.JSONField
import com.selvero.xyxpos.core.kds.KdsWorkResponsibility
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment

data class SyncDeviceProfile(
    val sn: String,
    val shopId: Long,
    val displayName: String,
    // Named as the decoders read it; fastjson would otherwise write the getter isHost() as "host".
    @get:JSONField(name = "isHost")
    val isHost: Boolean?,
    val deviceType: SyncDeviceType,
    val kdsWorkResponsibilities: Set<KdsWorkResponsibility>,
    val kdsBoundStallIds: Set<String>,
    val capabilities: Set<SyncDeviceCapability>,
    val masterSinceMillis: Long,
    val businessReady: Boolean,
    val businessProtocolVersion: Int,
    val masterDataVersion: Long,
    val businessHmacKeyId: String,
    val appVersion: String,
    val environment: String
) {
    /**
     * Defaults to no KDS duties or stalls, businessReady true and an empty key id. When
     * environment is omitted, CoreSyncEnvironment.current is read on each call. Capabilities,
     * protocol version and app version must always be given.
     */
    constructor(
        sn: String,
        shopId: Long,
        displayName: String,
        deviceType: SyncDeviceType,
        kdsWorkResponsibilities: Set<KdsWorkResponsibility> = emptySet(),
        kdsBoundStallIds: Set<String> = emptySet(),
        capabilities: Set<SyncDeviceCapability>,
        businessReady: Boolean = true,
        businessProtocolVersion: Int,
        businessHmacKeyId: String = "",
        appVersion: String,
        environment: String = CoreSyncEnvironment.current
    ) : this(
        sn = sn,
        shopId = shopId,
        displayName = displayName,
        isHost = null,
        deviceType = deviceType,
        kdsWorkResponsibilities = kdsWorkResponsibilities,
        kdsBoundStallIds = kdsBoundStallIds,
        capabilities = capabilities,
        masterSinceMillis = 0L,
        businessReady = businessReady,
        businessProtocolVersion = businessProtocolVersion,
        masterDataVersion = 0L,
        businessHmacKeyId = businessHmacKeyId,
        appVersion = appVersion,
        environment = environment
    )
}
