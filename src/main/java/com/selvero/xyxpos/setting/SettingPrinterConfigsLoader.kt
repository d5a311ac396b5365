/*
 * Loads the current shop's printer devices and their runtime statuses on the IO dispatcher, then
 * writes the outcome into SettingActivity's printer fields. On success, a matching
 * PrinterConfigSnapshots device list takes priority over the repository's, and the result is
 * cached as a SettingPrinterRuntimeSnapshot for that shop. On failure, an error message is stored
 * on the activity and also shown as a toast. In every case the activity's printerLoadJob reference
 * is cleared when the call ends.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.selvero.xyxpos.setting

import com.selvero.xyxpos.ad.ui.requestFailureTextOrNull
import android.os.SystemClock
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.print.coordinator.CorePrintCoordinatorStore
import com.selvero.xyxpos.core.print.repository.PrinterConfigSnapshots
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.hjq.toast.Toaster
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 打印机配置加载器。
 */
internal class SettingPrinterConfigsLoader {

    /**
     * 加载打印机配置与运行状态。
     */
    suspend fun loadPrinterConfigs(activity: SettingActivity) {
        // The outer try/finally clears printerLoadJob even when requireCurrentShopId throws or the
        // coroutine is cancelled.
        try {
            // The shop id is captured before switching threads, so the result can later be checked
            // against the shop that is current when it arrives.
            val shopId = ShopDataScope.requireCurrentShopId()
            val startTime = SystemClock.elapsedRealtime()
            activity.printerLoadErrorMessage = null
            // Ordinary errors are wrapped in a Result so they reach onFailure instead of
            // propagating out of this function.
            val result = try {
                Result.success(
                    withContext(Dispatchers.IO) {
                        // The shop's printers and their runtime statuses from this build's store.
                        CorePrintCoordinatorStore.get().repository.let { repository ->
                            repository.getDevices() to repository.getRuntimeStatuses()
                        }
                    }
                )
            } catch (error: Throwable) {
                // 协程取消直接向上抛出，不作为加载失败处理
                if (error is CancellationException) throw error
                Result.failure(error)
            }
            // The shop can change while the IO work runs. A result for a shop that is no longer in
            // scope is dropped and leaves the activity untouched.
            result.onSuccess { data ->
                if (!ShopDataScope.contains(shopId)) return@onSuccess
                var devices = data.first
                val snapshot = PrinterConfigSnapshots.state.value
                // 快照令牌与当前门店一致时优先使用快照中的设备列表
                if (snapshot != null && snapshot.token == ShopDataScope.captureTokenOrNull()) {
                    // Only the device list comes from the snapshot; the runtime statuses always
                    // come from the repository.
                    devices = snapshot.devices
                }
                activity.printerDevices = devices
                activity.printerRuntimeStatuses = data.second
                // Content is marked ready on failure as well, so the screen can leave its loading
                // state either way.
                activity.printerContentReady = true
                activity.printerLoadErrorMessage = null
                if (ShopDataScope.contains(shopId)) {
                    cachedSnapshot = SettingPrinterRuntimeSnapshot(shopId, activity.printerDevices, data.second)
                }
                // Cost is measured with elapsedRealtime. For example, a start at 1000 and a finish
                // at 1250 logs cost=250ms.
                CoreLogger.d(
                    "SettingActivity",
                    "setting_printer_configs finish result=success devices=${activity.printerDevices.size} statuses=${activity.printerRuntimeStatuses.size} cost=${SystemClock.elapsedRealtime() - startTime}ms",
                )
            }.onFailure { error ->
                CoreLogger.e("SettingActivity", "打印机配置加载失败", error)
                if (error is CancellationException) throw error
                activity.printerContentReady = true
                // When the error carries no request-failure text, the generic
                // printer-operation-failed string is used instead.
                val failureMessage = requestFailureTextOrNull(error)
                    ?.resolve(activity)
                    ?: activity.getString(R.string.setting_ui_printer_operation_failed)
                activity.printerLoadErrorMessage = failureMessage
                CoreLogger.d(
                    "SettingActivity",
                    "setting_printer_configs finish result=error cost=${SystemClock.elapsedRealtime() - startTime}ms",
                )
                // The toast shows the same text that was stored in printerLoadErrorMessage.
                val message = requestFailureTextOrNull(error)
                    ?.resolve(activity)
                    ?: activity.getString(R.string.setting_ui_printer_operation_failed)
                Toaster.show(message)
            }
        } finally {
            activity.printerLoadJob = null
        }
    }

}
