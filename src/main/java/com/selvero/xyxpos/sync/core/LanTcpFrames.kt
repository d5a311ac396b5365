package com.selvero.xyxpos.sync.core

import java.net.Socket

/** Largest frame body the receiving side accepts (the newline excluded). */
internal const val LAN_TCP_FRAME_LIMIT_BYTES = 1_048_576

/**
 * Writes one newline-terminated frame. A body over 1 MiB, or one holding a newline, would be cut
 * or refused by the receiver, so it fails here.
 */
internal fun Socket.writeTcpFrame(body: ByteArray) {
    require(body.size <= LAN_TCP_FRAME_LIMIT_BYTES) { "LAN message exceeds frame limit bytes=${body.size}" }
    require(body.indexOf('\n'.code.toByte()) < 0) { "LAN frame body contains a line break" }
    val output = getOutputStream()
    output.write(body)
    output.write('\n'.code)
}

internal fun Socket.flushTcpFrame() {
    getOutputStream().flush()
}
