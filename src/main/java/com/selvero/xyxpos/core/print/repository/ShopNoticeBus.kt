package com.selvero.xyxpos.core.print.repository

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Notices of the shop's printer configuration: each committed device list of a bound shop goes to
 * [PrinterConfigSnapshots], which the settings page's printer list reads.
 */
object ShopNoticeBus {
    val printerConfigChanged: MutableStateFlow<PrinterConfigSnapshot?> get() = PrinterConfigSnapshots.mutableState
}
