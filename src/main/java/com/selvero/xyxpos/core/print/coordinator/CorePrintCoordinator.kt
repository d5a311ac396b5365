package com.selvero.xyxpos.core.print.coordinator

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import com.selvero.xyxpos.core.print.model.PrinterRuntimeStatus
import com.selvero.xyxpos.core.print.repository.RoomPrinterConfigRepository
import com.selvero.xyxpos.core.print.request.PrintRequest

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

    /**
     * The printers [request] goes to, each with its number of copies. A target printer (the
     * task's [targetDeviceId], else the request's) gets it alone, or an error when it is not
     * stored. Otherwise each enabled printer with an enabled binding of the request's scene (and
     * its KDS step, when the request names one) whose enabled rule for the document type has the
     * highest priority sets the copies; [PrintRequest.copiesOverride] replaces them.
     */
    fun printersFor(request: PrintRequest, targetDeviceId: Long?): List<Pair<PrinterDeviceConfig, Int>> {
        val devices = repository.getDevices()
        val target = targetDeviceId ?: request.targetPrinterId
        if (target != null) {
            val device = devices.firstOrNull { it.id == target } ?: error("打印机不存在 printerId=$target")
            val copies = device.bindings.flatMap { it.rules }
                .filter { it.enabled && it.documentType == request.documentType }
                .minByOrNull { it.priority }?.copies ?: 1
            return listOf(device to (request.copiesOverride ?: copies))
        }
        return devices.filter { it.enabled }.mapNotNull { device ->
            device.bindings
                .filter { binding ->
                    binding.enabled && binding.sceneType == request.sceneType &&
                        (request.kdsPrintAction == null || request.kdsPrintAction in binding.kdsPrintActions)
                }
                .flatMap { it.rules }
                .filter { it.enabled && it.documentType == request.documentType }
                .minByOrNull { it.priority }
                ?.let { rule -> device to (request.copiesOverride ?: rule.copies) }
        }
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
