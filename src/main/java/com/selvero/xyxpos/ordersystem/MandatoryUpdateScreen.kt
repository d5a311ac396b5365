package com.selvero.xyxpos.ordersystem

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.device.CoreMasterConnection
import com.selvero.xyxpos.core.ui.device.CoreMandatoryUpdatePanel

/**
 * The screen shown while this device must update before it can work with the shop's master: the
 * update panel for the current master connection, with the device list to pick another master.
 */
@Composable
fun MandatoryUpdateScreen() {
    val connection by CoreMasterConnection.state.collectAsStateWithLifecycle()
    CoreMandatoryUpdatePanel(connection, CoreMasterConnection.openDeviceList)
}
