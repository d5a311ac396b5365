/*
 * Carries the serial, shop id, requesting peer and optional credential probe of a discovery
 * request.
 */
package com.selvero.xyxpos.sync.core

import com.selvero.xyxpos.sync.model.SyncPeer

internal data class LanDiscoveryRequest(
    val sn: String,
    val shopId: Long,
    val requester: SyncPeer,
    val credentialProbe: String?
)
