/*
 * Ties connectivity to startup: one extension registers the network receiver and callback after
 * the first frame, and the other watches connectivity and starts device services on each switch to
 * connected.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.coroutine.collectLatestIsolated
import com.selvero.xyxpos.core.app.CoreFirstFrameGate
import com.selvero.xyxpos.core.coroutine.collectLatestIsolated
import com.selvero.xyxpos.core.network.CoreConnectivityMonitor
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

suspend fun PosApplication.registerNetworkCallbacks() {
    CoreFirstFrameGate.firstFrameRendered.await()
    val appContext = applicationContext
    // Each registerOnce call gets its own registered and registering flags, so the receiver and
    // the callback are tracked separately; a refresh is requested after both.
    CoreConnectivityMonitor.registerOnce(
        "network receiver registration",
        CoreConnectivityMonitor.receiverRegistered,
        CoreConnectivityMonitor.receiverRegistering
    ) { CoreConnectivityMonitor.registerNetworkReceiver(appContext) }
    CoreConnectivityMonitor.registerOnce(
        "network callback registration",
        CoreConnectivityMonitor.callbackRegistered,
        CoreConnectivityMonitor.callbackRegistering
    ) { CoreConnectivityMonitor.registerNetworkCallback(appContext) }
    CoreConnectivityMonitor.requestRefresh(appContext)
}

/**
 * 持续监听网络变化，仅通过 startDeviceServices() 统一启动外部通信服务。
 */
suspend fun PosApplication.observeNetworkState() {
    var connectedBefore = false
    CoreConnectivityMonitor.state
        .map { it.connected == true }
        .distinctUntilChanged()
        .filter { it }
        .collectLatestIsolated {
            startDeviceServices(if (connectedBefore) "reconnected" else "connected")
            // Set only after startDeviceServices returns, so the first start is tagged connected
            // and later ones reconnected.
            connectedBefore = true
        }
}
