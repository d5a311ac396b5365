/*
 * Gathers three device-side helpers for the settings screen. One resets the in-memory device
 * presence and known-device caches and deletes the current shop's stored presence. One registers a
 * broadcast receiver that asks CoreConnectivityMonitor to refresh on connectivity or Wi-Fi signal
 * changes, and one builds a CoreConnectivityObservation from the system connectivity service. The
 * helpers share no state with each other; the cache reset relies on the two locks of
 * CoreDeviceOnlineStore.
 */
package com.selvero.xyxpos.setting.component

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.device.CoreDeviceOnlineStore
import com.selvero.xyxpos.core.network.CoreConnectivityMonitor

// Spare: helpers of the first commit's DmsSettingEntryLambda.kt that nothing calls (network
// receivers, the connectivity reading, the device-online cache reset). They name an observation
// type this build does not have and private members of CoreDeviceOnlineStore; they wait here.
/**
 * 清空设备在线状态与已知设备的内存缓存，并删除当前门店持久化的在线状态。
 */
internal fun clearDeviceOnlineCache(context: Context) {
    // The shop id is read once, so both caches and the deleted preferences refer to the same shop
    // even if the scope changes while this runs.
    val shopId = ShopDataScope.currentShopIdOrNull()
    synchronized(CoreDeviceOnlineStore.devicePresenceLock) {
        CoreDeviceOnlineStore.cachedDevicePresence = emptyMap()
        CoreDeviceOnlineStore.cachedDevicePresenceShopId = shopId
        // The persist time and shop markers are reset along with the data, so each cache and its
        // markers describe the same empty state.
        CoreDeviceOnlineStore.lastDevicePresencePersistElapsedMillis = 0L
        CoreDeviceOnlineStore.lastDevicePresencePersistShopId = shopId
        // With no current shop the caches are still emptied, but no preferences file is touched.
        if (shopId != null) {
            val name = CoreSyncEnvironment.preferencesName("core_device_online_state_$shopId")
            context.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE)
                .edit().clear().apply()
        }
    }
    // The second lock is taken only after the first is released, so the two resets are not atomic
    // together and neither lock is held while waiting for the other.
    synchronized(CoreDeviceOnlineStore.knownDevicesLock) {
        CoreDeviceOnlineStore.cachedKnownDevices = emptyList()
        CoreDeviceOnlineStore.cachedKnownDevicesShopId = shopId
        CoreDeviceOnlineStore.lastKnownDevicesPersistElapsedMillis = 0L
        CoreDeviceOnlineStore.lastKnownDevicesPersistShopId = shopId
    }
}

/**
 * 注册网络连接变化与 Wi-Fi 信号变化广播。
 */
internal fun registerNetworkStateReceiver(context: Context): Boolean {
    val receiver = object : BroadcastReceiver() {
        override fun onReceive(receiverContext: Context, intent: Intent) {
            // The receiver uses the registering context's applicationContext, not receiverContext,
            // and ignores the intent, so every matching broadcast triggers one refresh request.
            CoreConnectivityMonitor.requestRefresh(context.applicationContext)
        }
    }
    val filter = IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
    filter.addAction("android.net.wifi.RSSI_CHANGED")
    // On TIRAMISU and later the receiver is registered with RECEIVER_NOT_EXPORTED; earlier
    // releases use the two-argument overload.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
        context.registerReceiver(receiver, filter)
    }
    // Always returns true; the receiver object itself is not returned.
    return true
}

/**
 * 读取当前系统默认网络和本机局域网信息。
 * 取不到默认网络的能力时退回旧版 NetworkInfo 判断；系统连接服务不可用时抛出异常。
 */
internal fun readConnectivityObservation(context: android.content.Context): com.selvero.xyxpos.core.network.CoreConnectivityObservation {
    // A missing connectivity service throws instead of producing a disconnected result, so an
    // unknown reading is never reported as offline.
    val connectivityManager = context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)
            as? android.net.ConnectivityManager
        ?: throw IllegalStateException("系统连接服务暂不可用，不能将未知读取当作断网")
    val activeNetwork = connectivityManager.activeNetwork
    val capabilities = activeNetwork?.let(connectivityManager::getNetworkCapabilities)
    if (activeNetwork != null && capabilities != null) {
        // Wi-Fi is checked first, so a network with both Wi-Fi and cellular transports is reported
        // as WIFI.
        val transport = when {
            capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) ->
                com.selvero.xyxpos.core.network.CoreNetworkTransport.WIFI
            capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET) ->
                com.selvero.xyxpos.core.network.CoreNetworkTransport.ETHERNET
            capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) ->
                com.selvero.xyxpos.core.network.CoreNetworkTransport.MOBILE
            else -> com.selvero.xyxpos.core.network.CoreNetworkTransport.OTHER
        }
        // 只有具备互联网能力、已通过验证且不处于强制门户时才视为可用
        val validation = if (
            !capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
            capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL) ||
            !capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        ) {
            // For example a validated Wi-Fi network that is behind a captive portal gives
            // UNAVAILABLE.
            com.selvero.xyxpos.core.network.CoreInternetValidation.UNAVAILABLE
        } else {
            com.selvero.xyxpos.core.network.CoreInternetValidation.VALIDATED
        }
        return com.selvero.xyxpos.core.network.CoreConnectivityObservation(
            com.selvero.xyxpos.core.network.CoreConnectivityState(true, transport, validation),
            activeNetwork,
            com.selvero.xyxpos.core.network.CoreConnectivityMonitor::readLanAddresses,
            {
                // This reader runs later, when called, and returns the first IPv4 address of the
                // active network's link, or null when it has none.
                connectivityManager.getLinkProperties(activeNetwork)
                    ?.linkAddresses
                    ?.firstOrNull { it.address is java.net.Inet4Address }
                    ?.address
                    ?.hostAddress
            },
        )
    }

    // This path runs when there is no active network or its capabilities can't be read.
    val networkInfo = connectivityManager.activeNetworkInfo
    val connected = networkInfo?.isConnected == true
    @Suppress("DEPRECATION")
    val networkType = networkInfo?.type
    val transport = when {
        // A disconnected or absent network gives NONE whatever its type.
        !connected -> com.selvero.xyxpos.core.network.CoreNetworkTransport.NONE
        networkType == android.net.ConnectivityManager.TYPE_WIFI ->
            com.selvero.xyxpos.core.network.CoreNetworkTransport.WIFI
        @Suppress("DEPRECATION")
        networkType == android.net.ConnectivityManager.TYPE_ETHERNET ->
            com.selvero.xyxpos.core.network.CoreNetworkTransport.ETHERNET
        @Suppress("DEPRECATION")
        networkType == android.net.ConnectivityManager.TYPE_MOBILE ->
            com.selvero.xyxpos.core.network.CoreNetworkTransport.MOBILE
        else -> com.selvero.xyxpos.core.network.CoreNetworkTransport.OTHER
    }
    val observedQuality = com.selvero.xyxpos.core.network.CoreConnectivityState(
        connected,
        transport,
        if (connected) {
            com.selvero.xyxpos.core.network.CoreInternetValidation.UNKNOWN
        } else {
            com.selvero.xyxpos.core.network.CoreInternetValidation.UNAVAILABLE
        },
    )
    return com.selvero.xyxpos.core.network.CoreConnectivityObservation(
        observedQuality,
        observedQuality.transport.takeIf { observedQuality.connected == true },
        com.selvero.xyxpos.core.network.CoreConnectivityMonitor::readLanAddresses,
        com.selvero.xyxpos.core.network.CoreConnectivityMonitor::readFallbackIpv4Address,
    )
}

