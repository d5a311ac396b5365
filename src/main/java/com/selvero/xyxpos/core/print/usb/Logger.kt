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
 * The queue of USB printer setup requests ([UsbPrinterSetupRequests.queue]; the first commit had
 * merged it into xLog's `Logger` as kind 26): plugged-in printers that have no config and whose
 * output type is unknown, waiting for the user to set them up. [pending] holds them for the
 * current shop scope, one per vendor/product pair.
 */
class Logger(val kind: Int) {
    data class Request(
        val token: ShopDataScopeToken,
        val device: UsbDevice,
        val info: UsbPrinterDeviceInfo,
        val deviceType: BackendDeviceType,
    )

    private val mutablePending = MutableStateFlow<List<Request>>(emptyList())
    val pending: StateFlow<List<Request>> = mutablePending.asStateFlow()

    /** Queues a setup request for [info] under [token]; requests of other scopes are dropped. */
    fun request(token: ShopDataScopeToken, device: UsbDevice, info: UsbPrinterDeviceInfo, deviceType: BackendDeviceType) {
        ShopDataScope.requireUnchanged(token)
        mutablePending.update { current ->
            current.filter {
                it.token == token && (it.info.vendorId != info.vendorId || it.info.productId != info.productId)
            } + Request(token, device, info, deviceType)
        }
    }

    /** The printer with this vendor/product pair has a config now: its setup request is dropped. */
    fun configured(vendorId: Int, productId: Int) {
        mutablePending.update { current ->
            current.filterNot { it.info.vendorId == vendorId && it.info.productId == productId }
        }
    }
}
