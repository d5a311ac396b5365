/*
 * Runs USB printer registration on a shared IO scope that outlives its callers, so the caller
 * never waits on it. The SupervisorJob keeps one failed registration from cancelling the scope for
 * later requests.
 */
package com.selvero.xyxpos.core.print.usb

import android.content.Context
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.ordersystem.device.DeviceUnbindUploader
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object UsbPrinterAutoRegistrar {
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineName("UsbPrinterAutoRegistrar"),
    )
    private val dialogShown = AtomicBoolean(false)

    /**
     * Registers the attached USB printers for the current shop in the background (after a USB
     * permission grant, for instance); a failure is only logged.
     */
    fun requestRegistration(context: Context) {
        // The application context is kept so the background job holds on to no Activity.
        val appContext = context.applicationContext
        // The shop token is captured on the calling thread before launch, so the job registers for
        // the shop that was current when the request was made.
        val token = ShopDataScope.captureTokenOrNull()
        scope.launch {
            try {
                DeviceUnbindUploader.registerUsbPrinters(appContext, token)
            } catch (error: kotlinx.coroutines.CancellationException) {
                throw error
            } catch (error: Exception) {
                CoreLogger.e("UsbPrinterAutoRegistrar", "USB打印机登记失败", error)
            }
        }
    }
}
