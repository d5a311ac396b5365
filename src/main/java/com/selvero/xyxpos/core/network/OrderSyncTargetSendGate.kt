package com.selvero.xyxpos.core.network

import java.util.concurrent.ConcurrentHashMap

/**
 * Registry of per-target entries; for the backend client (kind 2) one token refresh coordinator
 * per base URL.
 */
class OrderSyncTargetSendGate(
    @Suppress("unused") private val kind: Int,
) {
    val locksByTarget = ConcurrentHashMap<String, CoreTokenRefreshCoordinator>()
}
