package com.selvero.xyxpos.core.print.usb

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object UsbPrinterAutoRegistrar {
    /**
     * SupervisorJob stops one failed child from cancelling the other jobs on this scope.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineName("UsbPrinterAutoRegistrar"),
    )
    private val dialogShown = AtomicBoolean(false)
}
