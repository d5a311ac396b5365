/*
 * Holds an optional device type, host flag and push identity, plus whether a cloud listener is
 * allowed.
 */
package com.selvero.xyxpos.ordersystem.realdata

import com.selvero.xyxpos.sync.model.SyncDeviceType

internal data class BackendPushRoleAccess(
    val deviceType: SyncDeviceType?,
    val isHost: Boolean?,
    val identity: BackendPushIdentity?,
    val allowsCloudListener: Boolean,
)
