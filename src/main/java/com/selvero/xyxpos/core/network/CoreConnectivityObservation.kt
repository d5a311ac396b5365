package com.selvero.xyxpos.core.network

/**
 * One reading of the system's default network: its connection state, the network it was read
 * from (the platform network, or only the transport where the legacy API was used), and how to read
 * its addresses. The addresses are read on each call, not when the observation is made.
 */
class CoreConnectivityObservation(
    val state: CoreConnectivityState,
    val network: Any?,
    private val lanAddresses: () -> List<CoreLanAddress>,
    private val ipv4Address: () -> String?,
) {
    fun readLanAddresses(): List<CoreLanAddress> = lanAddresses()

    fun readIpv4Address(): String? = ipv4Address()
}
