package com.selvero.xyxpos.core.network

/** 局域网地址事实。 */
data class CoreLanAddress(
    val address: String,
    val interfaceName: String,
    val transport: CoreNetworkTransport,
)
