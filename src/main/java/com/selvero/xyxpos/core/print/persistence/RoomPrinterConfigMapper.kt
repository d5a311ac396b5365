/*
 * Groups printer configuration into two value holders, one for connection settings and one for
 * hardware settings; only the two type strings are required, and every other field defaults to
 * null, false or zero.
 */
package com.selvero.xyxpos.core.print.persistence

object RoomPrinterConfigMapper {

    data class ConnectionFields(
        val connectionType: String,
        val usbVendorId: Int? = null,
        val usbProductId: Int? = null,
        val usbProductName: String? = null,
        val connectionRawIdentifier: String? = null,
        val tcpHost: String? = null,
        val tcpPort: Int? = null,
        val bluetoothMacAddress: String? = null,
        val serialPath: String? = null,
        val serialBaudRate: Int? = null,
        val connectionRawType: Int? = null,
        val connectionRawFeature: String? = null,
    )

    /**
     * labelGapMm defaults to 0f rather than null, so an unset gap reads as zero millimetres.
     */
    data class HardwareFields(
        val hardwareType: String,
        val receiptPaperWidth: String? = null,
        val receiptDefaultFont: String? = null,
        val supportsCut: Boolean = false,
        val supportsCashDrawer: Boolean = false,
        val labelWidthMm: Int? = null,
        val labelHeightMm: Int? = null,
        val labelGapMm: Float = 0f,
        val labelDensity: Int? = null,
        val labelSpeed: Int? = null,
    )

}
