package com.selvero.xyxpos.sync.recovery

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.net.Socket
import java.security.MessageDigest

/**
 * The file leg of the database bootstrap: the replica connects to the port the master offered and
 * sends the offer's secret; the master answers with the file length and the file's bytes.
 */
internal object BootstrapFileWire {
    private const val BUFFER_BYTES = 64 * 1024
    private const val READ_TIMEOUT_MILLIS = 30_000

    /** Master side: checks the secret the replica sent, then streams file; guard runs per chunk. */
    fun send(socket: Socket, file: File, secret: String, guard: () -> Unit) {
        socket.soTimeout = READ_TIMEOUT_MILLIS
        val input = DataInputStream(socket.getInputStream())
        val offered = input.readUTF()
        if (!MessageDigest.isEqual(offered.toByteArray(), secret.toByteArray())) {
            throw IOException("快照传输口令不匹配")
        }
        val output = DataOutputStream(BufferedOutputStream(socket.getOutputStream(), BUFFER_BYTES))
        output.writeLong(file.length())
        file.inputStream().use { source ->
            val buffer = ByteArray(BUFFER_BYTES)
            while (true) {
                guard()
                val read = source.read(buffer)
                if (read < 0) break
                output.write(buffer, 0, read)
            }
        }
        output.flush()
    }

    /**
     * Replica side: sends secret, then writes exactly size bytes into file; onFileInbound runs for
     * each chunk received and progress gets the bytes received so far and the total.
     */
    fun receive(
        socket: Socket,
        size: Long,
        file: File,
        secret: String,
        guard: () -> Unit,
        onFileInbound: () -> Unit,
        progress: (Long, Long) -> Unit,
    ) {
        socket.soTimeout = READ_TIMEOUT_MILLIS
        val output = DataOutputStream(socket.getOutputStream())
        output.writeUTF(secret)
        output.flush()
        val input = DataInputStream(BufferedInputStream(socket.getInputStream(), BUFFER_BYTES))
        val announced = input.readLong()
        if (announced != size) throw IOException("快照文件长度不一致 offered=$size sent=$announced")
        var received = 0L
        file.outputStream().use { target ->
            val buffer = ByteArray(BUFFER_BYTES)
            while (received < size) {
                guard()
                val read = input.read(buffer, 0, minOf(buffer.size.toLong(), size - received).toInt())
                if (read < 0) throw IOException("快照文件传输中断 received=$received bytes=$size")
                target.write(buffer, 0, read)
                received += read
                onFileInbound()
                progress(received, size)
            }
        }
    }
}
