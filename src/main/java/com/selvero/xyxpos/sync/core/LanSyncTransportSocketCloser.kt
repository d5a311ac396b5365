package com.selvero.xyxpos.sync.core

import java.net.Socket

/**
 * Closes a socket and drops it from the transport's active send (kind 0) or receive sockets.
 */
internal class LanSyncTransportSocketCloser(
    @JvmField val socket: Socket,
    @JvmField val transport: LanSyncTransport,
    @JvmField val kind: Int,
) : () -> Unit {

    /**
     * Removal comes after close, so if close throws, the socket stays in the active set.
     */
    override fun invoke() {
        when (kind) {
            0 -> {
                socket.close()
                transport.activeSendSockets.remove(socket)
            }
            else -> {
                socket.close()
                transport.activeReceiveSockets.remove(socket)
            }
        }
    }
}
