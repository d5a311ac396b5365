/*
 * Pushes printer payloads over a serial file descriptor or through a caller-supplied USB chunk
 * writer, with every wait capped by a PrinterWriteDeadline. The serial path switches the
 * descriptor to non-blocking, writes until all bytes are sent, and polls whenever the kernel
 * buffer is full. The USB path slices the payload into chunks and gives each chunk up to three
 * attempts. printerWriteBudgetMillis sizes a time budget to the payload and baud rate.
 */
package com.selvero.xyxpos.core.print.execute

import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd

import java.io.FileDescriptor
import java.io.IOException

internal object SerialPrinterIo {
    /**
     * Before API 30, fcntl runs on a dup of fd. A dup shares the open file description, so status
     * flags such as O_NONBLOCK set through the copy also apply to the original.
     */
    fun fcntl(fd: FileDescriptor, command: Int, arg: Int): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Os.fcntlInt(fd, command, arg)
        } else {
            // Os.fcntlInt is unavailable before API 30; call fcntl on a duplicated descriptor instead.
            ParcelFileDescriptor.dup(fd).use { duplicated ->
                val result = LegacySerialPrinterFcntl.INSTANCE.call(duplicated.fd, command, arg)
                // A negative result is read as a negated errno and raised as an ErrnoException.
                if (result < 0) throw ErrnoException("fcntl", -result)
                result
            }
        }
    }

    /**
     * Counts each byte as 10 bit times, triples that, adds 30 s of slack and caps the total at 300
     * s. A baud rate of zero or less is treated as 1. Example: 4,800 bytes at 9,600 baud is 5,000
     * ms theoretical, so the budget is 30,000 + 15,000 = 45,000 ms.
     */
    fun printerWriteBudgetMillis(byteCount: Int, baudRate: Int): Long {
        val normalizedBaudRate = baudRate.coerceAtLeast(1)
        val theoreticalMillis = (byteCount.toLong() * 10_000L) / normalizedBaudRate
        return (30_000L + theoreticalMillis * 3L).coerceAtMost(300_000L)
    }

    fun write(fd: FileDescriptor, bytes: ByteArray, count: Int, deadline: PrinterWriteDeadline) {
        var totalSent = 0
        // The flags are saved first so that the finally block can restore the descriptor's
        // blocking mode even when a write or poll throws.
        val originalFlags = fcntl(fd, OsConstants.F_GETFL, 0)
        fcntl(fd, OsConstants.F_SETFL, originalFlags or OsConstants.O_NONBLOCK)
        try {
            while (totalSent < count) {
                deadline.remainingMillis()
                try {
                    val sent = Os.write(fd, bytes, totalSent, count - totalSent)
                    // A write that reports no bytes is treated as a failure rather than looping
                    // without progress.
                    if (sent <= 0) {
                        throw IllegalStateException("serial printer wrote zero bytes sent=$totalSent count=$count")
                    }
                    totalSent += sent
                } catch (error: ErrnoException) {
                    when (error.errno) {
                        OsConstants.EINTR -> Unit
                        OsConstants.EAGAIN -> {
                            val poll = StructPollfd()
                            poll.fd = fd
                            poll.events = OsConstants.POLLOUT.toShort()
                            // Waits at most 250 ms or the remaining deadline. A timeout simply
                            // falls back into the loop, which consults the deadline again before
                            // the next write.
                            Os.poll(arrayOf(poll), minOf(250, deadline.remainingMillis()))
                            val failureMask = OsConstants.POLLERR or OsConstants.POLLHUP or OsConstants.POLLNVAL
                            if (poll.revents.toInt() and failureMask != 0) {
                                throw IOException("serial printer poll failed events=${poll.revents} sent=$totalSent count=$count")
                            }
                        }
                        else -> throw error
                    }
                }
            }
        } finally {
            fcntl(fd, OsConstants.F_SETFL, originalFlags)
        }
    }

    fun writeUsbPrinterPayload(
        bytes: ByteArray,
        maxTransferBytes: Int,
        deadline: PrinterWriteDeadline,
        writeChunk: (offset: Int, chunkSize: Int, timeoutMillis: Int) -> Int,
        onChunkRetry: (offset: Int, chunkSize: Int, attempt: Int) -> Unit,
    ) {
        var offset = 0
        while (offset < bytes.size) {
            deadline.remainingMillis()
            // The chunk size never drops below 64, even when maxTransferBytes is smaller. For
            // example, 150 bytes with maxTransferBytes 0 go out as chunks of 64, 64 and 22 when
            // each transfer completes fully.
            val chunkSize = minOf(maxTransferBytes.coerceAtLeast(64), bytes.size - offset)
            var transferred = -1
            var attempt = 0
            while (transferred <= 0 && attempt < 3) {
                attempt += 1
                transferred = writeChunk(offset, chunkSize, minOf(2_000, deadline.remainingMillis()))
                // The retry callback and the 120 ms back-off run only between attempts, never
                // after the third.
                if (transferred <= 0 && attempt < 3) {
                    onChunkRetry(offset, chunkSize, attempt)
                    SystemClock.sleep(minOf(120L, deadline.remainingMillis().toLong()))
                }
            }
            if (transferred <= 0 || transferred > chunkSize) {
                throw IllegalStateException("USB printer write failed offset=$offset/${bytes.size} count=$chunkSize result=$transferred attempts=$attempt")
            }
            // Advancing by the actual count means the unsent remainder of a short transfer starts
            // the next chunk.
            offset += transferred
        }
    }
}
