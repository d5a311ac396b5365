/*
 * Decides whether an attached USB device counts as a printer. It tries the printer-class flag and
 * the output-type classification first, then keywords in the names, then vendor ids.
 */
@file:JvmName("TuplesKt")

package com.selvero.xyxpos.core.print.usb

import com.selvero.xyxpos.core.print.model.PrinterOutputType
import com.selvero.xyxpos.core.print.model.outputType
import com.selvero.xyxpos.core.print.usb.UsbPrinterDeviceInfo

fun isPrinter(device: UsbPrinterDeviceInfo): Boolean {
    val manufacturerName = device.manufacturerName
    val productName = device.productName
    if (device.printerClass ||
        outputType(productName, manufacturerName, device.ieee1284DeviceId) != PrinterOutputType.UNKNOWN
    ) return true
    val text = "${productName.orEmpty()} ${manufacturerName.orEmpty()}"
    if (Regex("""(?i)\b(?:printer|thermal|label|receipt|sprt|xprinter|gprinter)\b|打印|列印""").containsMatchIn(text)) return true
    val vendorId = device.vendorId
    // && binds before ||. Vendor 0x6868 matches with any product, while 0x4B43 matches only with
    // product 0x3538, the pair isBuiltInAlias also checks.
    return vendorId == 0x6868 || vendorId == 0x4B43 && device.productId == 0x3538
}
