package com.selvero.xyxpos.ordersystem

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine bodies of the connectivity monitor that [PosApplication] schedules at start: 0 registers
 * the network receiver and callback once the first frame is drawn, any other id follows the network
 * state and starts the device services on each connect.
 */
internal class PosApplicationOnCreate141(
    private val application: PosApplication,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    private val classId: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (classId) {
            0 -> application.registerNetworkCallbacks()
            else -> application.observeNetworkState()
        }
    }
}
