package com.selvero.xyxpos.sync.core

import java.net.Socket

/**
 * Adds a socket to (kind 0) or removes it from the transport's active receive sockets.
 */
internal class LanSyncTransportReceiveSocketAction(
    @JvmField val transport: LanSyncTransport,
    @JvmField val kind: Int,
) : (Socket) -> Unit {

    /**
     * Any kind other than 0 removes, so an unknown kind never adds a socket.
     */
    override fun invoke(socket: Socket) {
        when (kind) {
            0 -> transport.activeReceiveSockets.add(socket)
            else -> transport.activeReceiveSockets.remove(socket)
        }
    }
}
