package com.selvero.xyxpos.core.print

import android.content.Context
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.print.coordinator.CorePrintCoordinatorStore

/**
 * Printer device changes the settings page makes on the shop's stored printer list.
 */
object CorePrinterDeviceManager {
    /**
     * Stores the printer [deviceId] switched on or off while the shop seen at the call is still
     * current. False when the shop has no such printer.
     */
    @Suppress("UNUSED_PARAMETER")
    fun updateDeviceEnabled(context: Context, deviceId: Long, enabled: Boolean): Boolean {
        val token = ShopDataScope.captureToken()
        val coordinator = CorePrintCoordinatorStore.get()
        val current = coordinator.repository.getDevices().firstOrNull { it.id == deviceId } ?: return false
        coordinator.saveDevice(current.copy(enabled = enabled)) { ShopDataScope.requireUnchanged(token) }
        return true
    }
}
