/*
 * Holds the identity read from one attached USB printer, including its optional names and IEEE
 * 1284 id.
 */
package com.selvero.xyxpos.core.print.usb

data class UsbPrinterDeviceInfo(
    val vendorId: Int,
    val productId: Int,
    val productName: String?,
    val manufacturerName: String?,
    val rawIdentifier: String,
    val printerClass: Boolean,
    val ieee1284DeviceId: String?,
)
