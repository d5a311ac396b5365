/*
 * Turns the platform's connectivity services into the client's own types: the default network's
 * transport, internet validation and a local IPv4 address, the LAN address list and a five-step
 * Wi-Fi signal. It also classifies interface names and builds the daemon thread pools such reads
 * can run on. A missing service gives a fallback value, and failing address reads are caught
 * rather than thrown.
 */
package com.selvero.xyxpos.core.network

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * A bounded pool of daemon threads named "<name>-N"; idle threads end after 30 s.
 */
internal fun connectivityExecutor(parallelism: Int, name: String): Executor {
    // One counter per pool numbers its threads from 1 in creation order, so name "scan" gives
    // scan-1, scan-2, and a replaced thread gets a new number.
    val counter = AtomicInteger()
    val factory = ThreadFactory { runnable ->
        Thread(runnable, "$name-${counter.incrementAndGet()}").apply { isDaemon = true }
    }
    // Core and maximum size are equal and the queue is unbounded, so at most parallelism threads
    // run and extra tasks wait; core threads may also time out, so an idle pool ends up holding no
    // threads.
    return ThreadPoolExecutor(parallelism, parallelism, 30L, TimeUnit.SECONDS, LinkedBlockingQueue(), factory)
        .apply { allowCoreThreadTimeOut(true) }
}

/** The transport of a network interface name: eth* wired, wlan* Wi-Fi, rmnet/ccmni/pdp mobile. */
internal fun resolveTransport(interfaceName: String): CoreNetworkTransport {
    // Lowercased first, so "WLAN0" reads as Wi-Fi; prefixes are tried in order and the first match
    // wins.
    val name = interfaceName.lowercase()
    return when {
        name.startsWith("eth") -> CoreNetworkTransport.ETHERNET
        name.startsWith("wlan") || name.startsWith("wifi") -> CoreNetworkTransport.WIFI
        name.startsWith("rmnet") || name.startsWith("ccmni") || name.startsWith("pdp") -> CoreNetworkTransport.MOBILE
        else -> CoreNetworkTransport.OTHER
    }
}

/**
 * The system's view of the default network: connected, transport, validation and the first LAN
 * IPv4 address. No active network reads as disconnected.
 */
@SuppressLint("MissingPermission")
internal fun readConnectivitySnapshot(context: Context): CoreConnectivityState {
    // Without a ConnectivityManager the default state is returned, not an explicit disconnected
    // one.
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        ?: return CoreConnectivityState()
    val network = manager.activeNetwork
    val capabilities = network?.let { manager.getNetworkCapabilities(it) }
    // A network whose capabilities cannot be read counts as disconnected, like having no active
    // network.
    if (network == null || capabilities == null) {
        return CoreConnectivityState(connected = false)
    }
    // Ethernet is tested first, so a network reporting both Ethernet and Wi-Fi reads as Ethernet.
    val transport = when {
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> CoreNetworkTransport.ETHERNET
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> CoreNetworkTransport.WIFI
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> CoreNetworkTransport.MOBILE
        else -> CoreNetworkTransport.OTHER
    }
    // VALIDATED means the system confirmed internet access; INTERNET alone only claims it and
    // reads UNKNOWN; neither reads UNAVAILABLE.
    val validation = if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
        CoreInternetValidation.VALIDATED
    } else if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
        CoreInternetValidation.UNKNOWN
    } else {
        CoreInternetValidation.UNAVAILABLE
    }
    // A failing address read leaves the address empty instead of failing the whole snapshot.
    val address = runCatching { CoreConnectivityMonitor.readFallbackIpv4Address() }.getOrDefault("")
    return CoreConnectivityState(
        connected = true,
        transport = transport,
        internetValidation = validation,
        localIpv4Address = address,
    )
}

/** The device's LAN IPv4 addresses; none when the interfaces cannot be read. */
internal fun readLanSnapshot(@Suppress("UNUSED_PARAMETER") context: Context): List<CoreLanAddress> =
    runCatching { CoreConnectivityMonitor.readLanAddresses() }.getOrDefault(emptyList())

/** The connected Wi-Fi's signal in five steps; DISCONNECTED without a Wi-Fi connection. */
@SuppressLint("MissingPermission")
@Suppress("DEPRECATION")
internal fun readWifiSignalLevel(context: Context): CoreWifiSignalLevel {
    val manager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        ?: return CoreWifiSignalLevel.UNKNOWN
    val info = manager.connectionInfo ?: return CoreWifiSignalLevel.DISCONNECTED
    // A network id of -1 is treated as no Wi-Fi connection even when connection info exists.
    if (info.networkId == -1) return CoreWifiSignalLevel.DISCONNECTED
    // The RSSI maps to levels 0 to 4; 2 and 3 both read GOOD, and 4 reads STRONG.
    return when (WifiManager.calculateSignalLevel(info.rssi, 5)) {
        0 -> CoreWifiSignalLevel.VERY_WEAK
        1 -> CoreWifiSignalLevel.WEAK
        2, 3 -> CoreWifiSignalLevel.GOOD
        else -> CoreWifiSignalLevel.STRONG
    }
}
