/*
 * Runs a validation on every timer tick; on failure it closes the socket and cancels further
 * ticks.
 */
package com.selvero.xyxpos.sync.recovery

import java.net.Socket
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicReference

class ValidatedSocketTimerTask(
    private val validate: () -> Unit,
    private val revoked: AtomicReference<Exception?>,
    private val socket: Socket,
) : TimerTask() {

    override fun run() {
        try {
            validate()
        } catch (exception: Exception) {
            // compareAndSet keeps the earliest failure when one was already recorded.
            revoked.compareAndSet(null, exception)
            runCatching { socket.close() }.exceptionOrNull()?.let(exception::addSuppressed)
            cancel()
        }
    }
}
