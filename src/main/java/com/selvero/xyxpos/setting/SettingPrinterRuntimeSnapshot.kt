/*
 * Holds one shop's printer device configs, which may be null, together with their runtime
 * statuses.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import com.selvero.xyxpos.core.print.model.PrinterRuntimeStatus

data class SettingPrinterRuntimeSnapshot(
    val shopId: Long,
    val devices: List<PrinterDeviceConfig>?,
    val runtimeStatuses: List<PrinterRuntimeStatus>)
