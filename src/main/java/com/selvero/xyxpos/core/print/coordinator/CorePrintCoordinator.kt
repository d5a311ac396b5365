package com.selvero.xyxpos.core.print.coordinator

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import com.selvero.xyxpos.core.print.model.PrinterRuntimeStatus
import com.selvero.xyxpos.core.print.repository.RoomPrinterConfigRepository

/**
 * The shared printer configuration and runtime state of the shop (one instance, from
 * [CorePrintCoordinatorStore]).
 */
class CorePrintCoordinator {
    val repository = RoomPrinterConfigRepository()

    /**
     * Adds or replaces [device] (matched by id) and stores the whole list ordered by id;
     * [validateAuthority] guards the write as in [RoomPrinterConfigRepository.replaceDevicesValidated].
     */
    @Synchronized
    fun saveDevice(device: PrinterDeviceConfig, validateAuthority: () -> Unit) {
        val devices = repository.getDevices().filterNot { it.id == device.id } + device
        repository.replaceDevicesValidated(
            devices.sortedWith(`CorePrintCoordinator$saveDevice$$inlined$sortedBy$1`(0)),
            validateAuthority,
        )
    }

    /** Records whether the printer works; a failure to record is only logged. */
    fun updateRuntimeStatusSafely(printerId: Long, working: Boolean) {
        try {
            repository.updateRuntimeStatus(PrinterRuntimeStatus(printerId, working))
        } catch (error: Exception) {
            CoreLogger.e("CorePrintCoordinator", "打印机运行状态保存失败 printerId=$printerId working=$working", error)
        }
    }
}
