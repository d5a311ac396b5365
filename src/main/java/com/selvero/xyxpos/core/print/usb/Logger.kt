package com.selvero.xyxpos.core.print.usb

import android.hardware.usb.UsbDevice
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The queue of USB printers that still need a setup prompt (project code the shrinker had merged
 * into the logging library's Logger): one request per vendor/product pair, for the current scope
 * only; a device that got a config is dropped from it.
 */
class Logger {
    private val pending = MutableStateFlow<List<UsbPrinterSetupRequest>>(emptyList())

    /** The queued setup requests, oldest first. */
    val requests: StateFlow<List<UsbPrinterSetupRequest>> = pending.asStateFlow()

    fun request(
        token: ShopDataScopeToken,
        usbDevice: UsbDevice,
        device: UsbPrinterDeviceInfo,
        localDeviceType: BackendDeviceType,
    ) {
        ShopDataScope.requireUnchanged(token)
        val request = UsbPrinterSetupRequest(token, usbDevice.deviceName, usbDevice.deviceId, device, localDeviceType)
        pending.update { queued ->
            // Requests of another scope are dropped; a device already queued keeps its first request.
            val current = queued.filter { it.token == token }
            if (current.any { it.device.vendorId == device.vendorId && it.device.productId == device.productId }) {
                current
            } else {
                current + request
            }
        }
    }

    fun configured(vendorId: Int, productId: Int) {
        pending.update { queued ->
            queued.filterNot { it.device.vendorId == vendorId && it.device.productId == productId }
        }
    }
}
