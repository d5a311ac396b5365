package com.selvero.xyxpos.core.network

/**
 * Core 连接能力值对象，承载事实探测结果
 */
data class CoreConnectivityState(
    /** 系统当前连接状态 */
    val connected: Boolean? = null,

    /** 系统当前传输方式 */
    val transport: CoreNetworkTransport = CoreNetworkTransport.NONE,

    /**
     * 系统公网可用性验证结果
     */
    val internetValidation: CoreInternetValidation = CoreInternetValidation.UNKNOWN,

    /** Wi-Fi 信号等级，默认断开时为 DISCONNECTED，否则为未知 */
    val wifiSignalLevel: CoreWifiSignalLevel = if (connected == false) {
        /**
         * A null connected also gives UNKNOWN. copy() keeps the old level when connected changes,
         * because defaults are not recomputed.
         */
        CoreWifiSignalLevel.DISCONNECTED
    } else {
        CoreWifiSignalLevel.UNKNOWN
    },

    /** 当前内网 IPv4 地址 */
    val localIpv4Address: String = "",

    /** 当前连接状态最近一次变化的本地时间戳 */
    val changedAtMillis: Long = System.currentTimeMillis(),

    /** 局域网地址快照 */
    val lanAddresses: List<CoreLanAddress> = emptyList(),
) {
    /** Connected for certain (an unknown state counts as not connected). */
    val isConnected: Boolean
        get() = connected == true
}
