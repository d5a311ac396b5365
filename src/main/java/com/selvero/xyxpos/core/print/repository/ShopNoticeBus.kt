package com.selvero.xyxpos.core.print.repository

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Notices of the shop's printer configuration: each committed device list of a bound shop.
 */
object ShopNoticeBus {
    /** Without replay; one extra slot so a notice is not lost while a collector is busy. */
    val printerConfigChanged = MutableSharedFlow<PrinterConfigSnapshot>(extraBufferCapacity = 1)
}
