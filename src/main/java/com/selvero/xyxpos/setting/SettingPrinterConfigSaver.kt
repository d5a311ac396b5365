/*
 * Runs the printer dialog's save, delete and test-print commands off the main thread and reports
 * each outcome back to SettingActivity. Each SettingPrinterConfigSaver method runs one of the
 * top-level workers on Dispatchers.IO inside runCatching. It then clears printerOperationRunning,
 * and on success reloads the printers and shows a toast. On failure it shows the request's failure
 * text, or a fallback string when there is none. The workers pass
 * ShopDataScope.requireUnchanged(token) into the store calls, so the token's shop is checked.
 * updatePrinters applies the same pattern to a single enable switch, with a rollback on failure.
 */
package com.selvero.xyxpos.setting

import android.content.Context
import com.selvero.xyxpos.ad.ui.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.print.coordinator.CorePrintCoordinatorStore
import com.selvero.xyxpos.core.print.coordinator.CorePrinterTestRequestFactory
import com.selvero.xyxpos.core.print.service.CorePrintBackgroundService
import com.selvero.xyxpos.core.print.persistence.QueuedPrintTask
import com.selvero.xyxpos.core.util.CoreDateTimeFormatter
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import com.selvero.xyxpos.setting.bean.SettingDeviceCardUiState
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogUiState
import com.hjq.toast.Toaster
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Date
import java.util.concurrent.CancellationException

/**
 * Setting 打印机配置保存器。
 */
internal class SettingPrinterConfigSaver(
    private val activity: SettingActivity,
    private val token: ShopDataScopeToken,
    private val state: PrinterConfigDialogUiState,
) {
    suspend fun saveConfig() {
        // runCatching also catches coroutine cancellation. Rethrowing it here keeps a cancelled
        // save from being toasted as a failure and leaves printerOperationRunning untouched.
        val commandResult = runCatching {
            withContext(Dispatchers.IO) {
                savePrinterConfig(token, activity, state)
            }
        }.onFailure { throwable ->
            if (throwable is CancellationException) {
                throw throwable
            }
        }

        activity.printerOperationRunning = false
        commandResult.onFailure { throwable ->
            if (throwable is CancellationException) {
                throw throwable
            }
        }
        // On success the dialog is closed by nulling its state, and the list is read again so it
        // shows the stored printer.
        if (commandResult.isSuccess) {
            activity.printerDialogUiState = null
            activity.loadPrinterConfigs()
            Toaster.show(activity.getString(R.string.setting_ui_printer_saved))
        }
        // exceptionOrNull is non-null only when the save failed, so this branch and the success
        // branch never both run.
        commandResult.exceptionOrNull()?.let { throwable ->
            CoreLogger.e("SettingActivity", "打印机配置保存失败", throwable)
            // Only a failure that requestFailureTextOrNull recognises gives its own text; any
            // other exception falls back to the generic failure string.
            Toaster.show(
                requestFailureTextOrNull(throwable)?.resolve(activity)
                    ?: activity.getString(R.string.setting_ui_printer_operation_failed),
            )
        }
    }

    suspend fun delete(printerId: Long) {
        val commandResult = runCatching {
            withContext(Dispatchers.IO) {
                deletePrinterConfig(token, printerId)
            }
        }.onFailure { throwable ->
            if (throwable is CancellationException) {
                throw throwable
            }
        }

        activity.printerOperationRunning = false
        // Unlike saveConfig, delete has no second cancellation check, because cancellation was
        // already rethrown above.
        if (commandResult.isSuccess) {
            activity.printerDialogUiState = null
            activity.loadPrinterConfigs()
            Toaster.show(activity.getString(R.string.core_common_delete_success))
        } else {
            // The `!!` holds because this branch runs only when the result is a failure.
            val throwable = commandResult.exceptionOrNull()!!
            CoreLogger.e("SettingActivity", "打印机删除失败", throwable)
            Toaster.show(
                requestFailureTextOrNull(throwable)?.resolve(activity)
                    ?: activity.getString(R.string.core_common_delete_failed),
            )
        }
    }

    suspend fun testPrint() {
        val commandResult = runCatching {
            withContext(Dispatchers.IO) {
                // A task that enqueue refuses becomes an IllegalStateException from the check in
                // testPrintPrinterConfig, so it lands in the failure toast below.
                testPrintPrinterConfig(token, activity, state)
            }
        }.onFailure { throwable ->
            if (throwable is CancellationException) {
                throw throwable
            }
        }

        activity.printerOperationRunning = false
        commandResult.onFailure { throwable ->
            if (throwable is CancellationException) {
                throw throwable
            }
        }
        // A successful test print keeps the dialog open and only reloads the list. Its failures
        // are toasted but not logged.
        if (commandResult.isSuccess) {
            activity.loadPrinterConfigs()
            Toaster.show(activity.getString(R.string.core_common_test_print_queued))
        } else {
            val throwable = commandResult.exceptionOrNull()!!
            Toaster.show(
                requestFailureTextOrNull(throwable)?.resolve(activity)
                    ?: activity.getString(R.string.core_common_test_print_not_queued),
            )
        }
    }
}

/**
 * Stores the dialog's printer (added, or replacing the one with its id) while [token]'s shop is
 * still current.
 */
internal fun savePrinterConfig(
    token: ShopDataScopeToken,
    activity: SettingActivity,
    state: PrinterConfigDialogUiState,
) {
    // toDevice builds the device from the dialog state. The same helper is used for the test
    // print, so both paths describe the printer the same way.
    val device = toDevice(activity, state)
    CorePrintCoordinatorStore.get().saveDevice(device) { ShopDataScope.requireUnchanged(token) }
    // A KDS device's "auto print order" switch goes to the per-shop file the dialog reads it from.
    if (state.isKdsDevice) {
        // apply() updates the in-memory preferences at once and writes them to disk
        // asynchronously. The file name carries token.shopId, so each shop keeps its own switch.
        activity.applicationContext.getSharedPreferences("kds_printer_settings_" + token.shopId, Context.MODE_PRIVATE)
            .edit().putBoolean("auto_print_order", state.kdsAutoPrintOrder).apply()
    }
}

/**
 * Removes the printer with [printerId] from the stored list while [token]'s shop is still current;
 * the lock is the coordinator's, as for its own saves.
 */
internal fun deletePrinterConfig(token: ShopDataScopeToken, printerId: Long) {
    val coordinator = CorePrintCoordinatorStore.get()
    synchronized(coordinator) {
        // filterNot drops every device with that id. If none match, the unchanged list is still
        // written back through the validated replace.
        val devices = coordinator.repository.getDevices().filterNot { it.id == printerId }
        coordinator.repository.replaceDevicesValidated(devices) { ShopDataScope.requireUnchanged(token) }
    }
}

/**
 * Queues a test ticket for the dialog's printer in [token]'s shop; a refused task fails the call.
 */
internal fun testPrintPrinterConfig(
    token: ShopDataScopeToken,
    activity: SettingActivity,
    state: PrinterConfigDialogUiState,
) {
    val device = toDevice(activity, state)
    // The current time is formatted to the second, for example "yyyy-MM-dd HH:mm:ss" gives a value
    // like 12:30:05 after the date, and is passed to the request factory.
    val request = CorePrinterTestRequestFactory.create(
        device,
        CoreDateTimeFormatter.format(Date(), "yyyy-MM-dd HH:mm:ss"),
    )
    // The queue id reuses the request's id, and the task is aimed at this device's id in the
    // token's shop.
    val queued = CorePrintBackgroundService.enqueue(
        QueuedPrintTask(
            shopId = token.shopId,
            queueId = request.requestId,
            request = request,
            targetDeviceId = device.id,
        ),
        token,
    )
    // check throws an IllegalStateException carrying this message when the task was not queued.
    check(queued) { "test print not queued printerId=${device.id}" }
}

/**
 * Stores one printer switched on or off. On failure the list shown before the switch comes back
 * and a toast tells it; on success the printers are read again.
 */
internal suspend fun SettingActivity.updatePrinters(
    previousDevices: List<PrinterDeviceConfig>,
    device: SettingDeviceCardUiState,
    enabled: Boolean,
    dataScopeToken: ShopDataScopeToken,
) {
    val result = runCatching {
        withContext(Dispatchers.IO) {
            SettingShopDeviceRepository.updateDevice(device, enabled, dataScopeToken)
        }
    }
    // Cancellation is rethrown before the rollback, so a cancelled update neither restores the old
    // list nor shows a toast.
    result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
    if (result.isFailure) {
        // Roll the list back to what was shown before the update.
        printerDevices = previousDevices
        Toaster.show(getString(R.string.setting_ui_printer_update_failed))
    } else {
        // On success the stored list is read again rather than patched locally.
        loadPrinterConfigs()
    }
}
