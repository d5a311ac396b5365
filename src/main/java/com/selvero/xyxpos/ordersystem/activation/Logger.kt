package com.selvero.xyxpos.ordersystem.activation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * The hold the activation page puts on its dispatch while the shop's initial master data is
 * recovered. [printer] reads true while the page waits for the master; every change is also
 * handed to [onWaitingChanged], which keeps the page's own waiting flag.
 */
internal class Logger(private val onWaitingChanged: (Boolean) -> Unit) {
    val printer: MutableState<Boolean> = mutableStateOf(false)

    /** Marks whether the page waits for the master before it may dispatch. */
    fun awaitMaster(waiting: Boolean) {
        printer.value = waiting
        onWaitingChanged(waiting)
    }
}
