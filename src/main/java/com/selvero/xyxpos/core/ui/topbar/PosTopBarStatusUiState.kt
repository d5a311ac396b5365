/*
 * One top-bar status item keyed by statusKey; it defaults to available with transport NONE,
 * leaving badge, Wi-Fi and battery values null.
 */
package com.selvero.xyxpos.core.ui.topbar

import com.selvero.xyxpos.core.network.CoreNetworkTransport
import com.selvero.xyxpos.core.network.CoreWifiSignalLevel
import com.selvero.xyxpos.core.ui.battery.CoreBatteryState

data class PosTopBarStatusUiState(
    val badgeCount: Int? = null,
    val statusKey: String,
    val available: Boolean = true,
    val wifiSignalLevel: CoreWifiSignalLevel? = null,
    val batteryState: CoreBatteryState? = null,
    val networkTransport: CoreNetworkTransport = CoreNetworkTransport.NONE
)
