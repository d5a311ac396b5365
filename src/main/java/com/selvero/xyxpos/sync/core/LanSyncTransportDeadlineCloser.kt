/*
 * Handles a send deadline by setting the shared deadlineHit flag read by the connect loop and then
 * closing whatever socket socketRef holds, which makes a blocked connect or read on another thread
 * fail. Both constructors lead to the same steps; kind only records which constructor built the
 * object.
 */
package com.selvero.xyxpos.sync.core

import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Marks the send deadline as hit and closes the current socket, ignoring close failures.
 */
internal class LanSyncTransportDeadlineCloser : Runnable {
    @JvmField val kind: Int
    @JvmField val deadlineHit: AtomicBoolean
    @JvmField val socketRef: AtomicReference<Socket?>

    // The transport is accepted but not used.
    constructor(deadlineHit: AtomicBoolean, transport: LanSyncTransport, socketRef: AtomicReference<Socket?>) {
        this.kind = 0
        this.deadlineHit = deadlineHit
        this.socketRef = socketRef
    }

    constructor(deadlineHit: AtomicBoolean, socketRef: AtomicReference<Socket?>) {
        this.kind = 1
        this.deadlineHit = deadlineHit
        this.socketRef = socketRef
    }

    override fun run() {
        when (kind) {
            0 -> {
                // The flag is set before the close so the thread woken by the close sees the
                // deadline and reports a timeout.
                deadlineHit.set(true)
                runCatching {
                    socketRef.get()?.close()
                }
            }
            else -> {
                deadlineHit.set(true)
                runCatching {
                    socketRef.get()?.close()
                }
            }
        }
    }
}
