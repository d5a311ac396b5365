/*
 * Describes one selectable printer, keyed by optionKey, with optional USB, TCP and Bluetooth
 * address fields beside its connection method.
 */
package com.selvero.xyxpos.setting.bean.printer

data class PrinterDeviceOption(
    val optionKey: String,
    val name: String,
    val description: String,
    val connectionMethod: PrinterConnectionMethodOption,
    val usbVendorId: Int? = null,
    val usbProductId: Int? = null,
    val tcpHost: String? = null,
    val bluetoothMacAddress: String? = null,
    val productName: String?,
    val rawIdentifier: String?,
)
