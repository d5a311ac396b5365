package com.selvero.xyxpos.core.print.execute

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface

/**
 * USB printer interface lookup.
 */
object _Util {
    /** The printer-class interface with a bulk OUT endpoint, else any interface with one. */
    @JvmStatic
    fun findWritableInterface(device: UsbDevice): UsbInterface? {
        val interfaces = (0 until device.interfaceCount).map { device.getInterface(it) }
        return interfaces.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER && findWriteEndpoint(it) != null }
            ?: interfaces.firstOrNull { findWriteEndpoint(it) != null }
    }

    /** The first bulk OUT endpoint of the interface. */
    @JvmStatic
    fun findWriteEndpoint(usbInterface: UsbInterface): UsbEndpoint? =
        (0 until usbInterface.endpointCount)
            .map { usbInterface.getEndpoint(it) }
            .firstOrNull { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_OUT }
}

fun UsbDevice.findWritableInterface(): UsbInterface? = _Util.findWritableInterface(this)
