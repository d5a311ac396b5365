package com.selvero.xyxpos.core.print.repository

/**
 * Both lists are nullable, so a snapshot may hold neither devices nor statuses.
 */
class PrinterConfigMemoryManager {
    data class PrinterConfigMemorySnapshot(
        val devices: List<BoundDeviceEntity>?,
        val runtimeStatuses: List<PrinterRuntimeStatus>?,
    )
}
