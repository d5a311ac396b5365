/*
 * Gathers everything configured for one printer, from how it connects to which scenes it serves.
 */
package com.selvero.xyxpos.core.print.model

data class PrinterDeviceConfig(
    val id: Long,
    val name: String,
    val enabled: Boolean,
    val outputType: PrinterOutputType,
    val connection: PrinterConnectionConfig,
    val hardware: PrinterHardwareSpec,
    val bindings: List<PrinterSceneBinding>,
    val autoAssignedDeviceType: String?,
)
