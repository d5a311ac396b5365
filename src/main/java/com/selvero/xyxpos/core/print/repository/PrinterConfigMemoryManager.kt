package com.selvero.xyxpos.core.print.repository

import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import com.selvero.xyxpos.core.print.model.PrinterRuntimeStatus

/**
 * Per-shop cache of the loaded printer devices and runtime statuses. Read and written under
 * [lock]; [generation] moves on whenever cached scopes are dropped, so a load started before
 * that does not store its stale result.
 */
class PrinterConfigMemoryManager {
    val lock = Any()
    val values = HashMap<Long, PrinterConfigMemorySnapshot>()
    var generation = 0L

    /** Caller holds [lock]. */
    fun putLocked(shopId: Long, snapshot: PrinterConfigMemorySnapshot) {
        values[shopId] = snapshot
    }

    data class PrinterConfigMemorySnapshot(
        val devices: List<PrinterDeviceConfig>?,
        val runtimeStatuses: List<PrinterRuntimeStatus>?,
    )
}
