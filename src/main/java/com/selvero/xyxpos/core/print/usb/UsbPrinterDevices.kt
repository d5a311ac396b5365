package com.selvero.xyxpos.core.print.usb

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import com.selvero.xyxpos.core.print.builtin.BuiltInPrinterSupport
import java.io.File

/**
 * What the printer settings and the USB printer registration read of an attached USB device: its
 * ids and names, its device node as the raw identifier, and whether it has a printer-class
 * interface. The IEEE 1284 id is read separately (it needs an open connection).
 */
fun UsbDevice.toDeviceInfo(): UsbPrinterDeviceInfo =
    UsbPrinterDeviceInfo(
        vendorId = vendorId,
        productId = productId,
        productName = productName,
        manufacturerName = manufacturerName,
        rawIdentifier = deviceName,
        printerClass = (0 until interfaceCount).any { getInterface(it).interfaceClass == UsbConstants.USB_CLASS_PRINTER },
        ieee1284DeviceId = null,
    )

fun UsbPrinterDeviceInfo.isPrinter(): Boolean = isPrinter(this)

/**
 * Whether this USB device is the built-in printer seen once more over USB: the one product id pair
 * [isPrinter] names (0x4B43/0x3538), on a device that has the built-in printer's node. The USB
 * printer lists leave it out, since the built-in connection already drives it.
 */
fun UsbDevice.isBuiltInAlias(): Boolean =
    vendorId == 0x4B43 && productId == 0x3538 &&
        BuiltInPrinterSupport.printerPortCandidates.any { File(it).exists() }
