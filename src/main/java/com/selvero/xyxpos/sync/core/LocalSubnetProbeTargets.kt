/*
 * Enumerates IPv4 hosts in the subnet of the first up, non-loopback interface holding the local
 * address, leaving out the local address itself.
 */
package com.selvero.xyxpos.sync.core

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections

/**
 * 列出本机地址所在网卡子网内除本机以外的全部主机地址；前缀短于 /24 时只取本机所在的 /24。
 * 地址无效、找不到网卡或前缀不在 1..30 之间时返回空列表。
 */
internal fun resolveLocalSubnetProbeTargets(local: String): List<InetAddress> {
    val localIpv4 = runCatching { InetAddress.getByName(local) as? Inet4Address }.getOrNull()
        ?: return emptyList()
    val localInterface = Collections.list(NetworkInterface.getNetworkInterfaces())
        .firstOrNull { networkInterface ->
            networkInterface.isUp &&
                !networkInterface.isLoopback &&
                Collections.list(networkInterface.inetAddresses).contains(localIpv4)
        } ?: return emptyList()
    val interfaceAddress = localInterface.interfaceAddresses
        .firstOrNull { it.address == localIpv4 } ?: return emptyList()
    val prefixLength = interfaceAddress.networkPrefixLength.toInt()
    val rawAddress = localIpv4.address
    val targets = if (rawAddress.size != 4 || prefixLength !in 1..30) {
        emptyList()
    } else {
        // Packs the four bytes big-endian into an unsigned value held in a Long. Each byte is
        // masked so that it is not sign-extended.
        val localValue = rawAddress.fold(0L) { value, byte -> (value shl 8) or (byte.toLong() and 0xFFL) }
        // Prefixes shorter than 24 are clamped to 24, giving mask 0xFFFFFF00 and at most 254
        // targets. A /30 spans four values with two hosts, and dropping the local one leaves one
        // target.
        val mask = (0xFFFF_FFFFL shl (32 - maxOf(prefixLength, 24))) and 0xFFFF_FFFFL
        val network = localValue and mask
        val broadcast = (mask.inv() and 0xFFFF_FFFFL) or network
        ((network + 1) until broadcast).asSequence()
            .filter { it != localValue }
            .map { value ->
                byteArrayOf(
                    (value shr 24).toByte(),
                    (value shr 16).toByte(),
                    (value shr 8).toByte(),
                    value.toByte()
                )
            }
            .toList()
    }
    return targets.map { InetAddress.getByAddress(it) }
}
