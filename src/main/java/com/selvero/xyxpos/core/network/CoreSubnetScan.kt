package com.selvero.xyxpos.core.network

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The device's own address on the shop LAN, as the master-connection page shows it.
 */
object CoreSubnetScan {
    /**
     * The IPv4 address of the current connection, else the first one an interface that is up
     * holds; null when there is none (or the interfaces cannot be read).
     */
    @Suppress("UNUSED_PARAMETER")
    suspend fun localIp(context: Context): String? = withContext(Dispatchers.IO) {
        CoreConnectivityMonitor.state.value.localIpv4Address.takeIf { it.isNotBlank() }
            ?: runCatching { CoreConnectivityMonitor.readFallbackIpv4Address() }.getOrNull()?.takeIf { it.isNotBlank() }
    }
}
