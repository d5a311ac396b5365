/*
 * Closed set of ways a printer can be reached, each carrying only its own transport's addressing
 * data. Most fields are nullable, so a variant can exist with partial details.
 */
package com.selvero.xyxpos.core.print.model

sealed interface PrinterConnectionConfig {
    /** The printer built into the device. */
    data object BuiltIn : PrinterConnectionConfig

    data class Usb(
        val vendorId: Int?,
        val productId: Int?,
        val productName: String?,
        val rawIdentifier: String?,
    ) : PrinterConnectionConfig

    data class Bluetooth(
        val macAddress: String?,
        val rawIdentifier: String?,
    ) : PrinterConnectionConfig

    data class Serial(
        val path: String,
        val baudRate: Int?,
    ) : PrinterConnectionConfig

    data class Tcp(
        val host: String,
        val port: Int?,
    ) : PrinterConnectionConfig

    /**
     * Holds the raw type code and feature text for a connection that matches no other variant.
     */
    data class Unknown(
        val rawType: Int,
        val rawFeature: String?,
    ) : PrinterConnectionConfig
}
