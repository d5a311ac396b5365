/*
 * Carries what a device sends to start sync without manual setup: identity, shop, device and
 * channel type, LAN location, KDS duties and bound stalls, capabilities, key id and any saved
 * master state. Four values are set in the body, not passed in: protocol version 3, master-data
 * version 0, peer auto-discovery on, and the environment read when the object is built. Equality,
 * hashing and text output are written by hand over these values.
 */
package com.selvero.xyxpos.sync.model

import com.selvero.xyxpos.core.kds.KdsWorkResponsibility
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment

class SyncAutoInitRequest(
    val sn: String,
    val shopId: Long,
    val displayName: String,
    val deviceType: SyncDeviceType,
    val channelType: SyncChannelType,
    val localLocation: SyncDeviceLocation,
    val kdsWorkResponsibilities: Set<KdsWorkResponsibility>,
    val kdsBoundStallIds: Set<String>,
    val capabilities: Set<SyncDeviceCapability>,
    val businessHmacKeyId: String,
    val persistedMasterState: SyncMasterState?,
    val appVersion: String
) {
    /**
     * Set in the body rather than passed in, so callers cannot choose these values and every
     * request reports protocol 3, master-data version 0 and auto-discovery on.
     */
    val businessProtocolVersion: Int = 3
    val masterDataVersion: Long = 0L
    val autoDiscoverPeers: Boolean = true
    /**
     * Evaluated once when the object is built and stored, so a later change to
     * CoreSyncEnvironment.current does not alter requests that already exist.
     */
    val environment: String = CoreSyncEnvironment.current

    /**
     * Two requests match only when every constructor value and every body value except
     * masterDataVersion agree. Because environment is compared, requests built under different
     * current environments never match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SyncAutoInitRequest) return false
        if (sn != other.sn) return false
        if (shopId != other.shopId) return false
        if (displayName != other.displayName) return false
        if (deviceType != other.deviceType) return false
        if (channelType != other.channelType) return false
        if (localLocation != other.localLocation) return false
        if (kdsWorkResponsibilities != other.kdsWorkResponsibilities) return false
        if (kdsBoundStallIds != other.kdsBoundStallIds) return false
        if (capabilities != other.capabilities) return false
        if (businessProtocolVersion != other.businessProtocolVersion) return false
        if (businessHmacKeyId != other.businessHmacKeyId) return false
        if (persistedMasterState != other.persistedMasterState) return false
        if (autoDiscoverPeers != other.autoDiscoverPeers) return false
        if (appVersion != other.appVersion) return false
        if (environment != other.environment) return false
        return true
    }

    /**
     * Folds each value in with the multiplier 31, and a null persistedMasterState adds 0. The sets
     * are hashed by their elements, so equal sets give the same hash whatever their order.
     */
    override fun hashCode(): Int {
        var result = sn.hashCode()
        result = 31 * result + shopId.hashCode()
        result = 31 * result + displayName.hashCode()
        result = 31 * result + deviceType.hashCode()
        result = 31 * result + channelType.hashCode()
        result = 31 * result + localLocation.hashCode()
        result = 31 * result + kdsWorkResponsibilities.hashCode()
        result = 31 * result + kdsBoundStallIds.hashCode()
        result = 31 * result + capabilities.hashCode()
        result = 31 * result + businessProtocolVersion
        result = 31 * result + masterDataVersion.hashCode()
        result = 31 * result + businessHmacKeyId.hashCode()
        result = 31 * result + (persistedMasterState?.hashCode() ?: 0)
        result = 31 * result + autoDiscoverPeers.hashCode()
        result = 31 * result + appVersion.hashCode()
        result = 31 * result + environment.hashCode()
        return result
    }

    /**
     * masterDataVersion is printed as a literal 0, which is the value every instance holds.
     */
    override fun toString(): String {
        return "SyncAutoInitRequest(sn=$sn, shopId=$shopId, displayName=$displayName, deviceType=$deviceType, channelType=$channelType, localLocation=$localLocation, kdsWorkResponsibilities=$kdsWorkResponsibilities, kdsBoundStallIds=$kdsBoundStallIds, capabilities=$capabilities, businessProtocolVersion=$businessProtocolVersion, masterDataVersion=0, businessHmacKeyId=$businessHmacKeyId, persistedMasterState=$persistedMasterState, autoDiscoverPeers=$autoDiscoverPeers, appVersion=$appVersion, environment=$environment)"
    }
}
