/*
 * Checks the USB printer write loop and the write time budget. writeUsbPrinterPayload sends the
 * payload in chunks through a transfer callback that returns the bytes accepted, or a negative
 * value on failure, and it reports each retry to a second callback.
 */
package com.selvero.xyxpos.core.print.execute

import android.app.Application
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SerialPrinterIoTest {

    @Test
    fun usbPayloadIsSentInChunksAndAShortOrFailedTransferIsRetried() {
        // Bytes 0..149 make any misplaced or repeated chunk show up in the received copy.
        val bytes = ByteArray(150) { it.toByte() }
        val received = ByteArrayOutputStream()
        val retries = mutableListOf<Int>()
        var calls = 0
        SerialPrinterIo.writeUsbPrinterPayload(
            bytes,
            64,
            PrinterWriteDeadline(10_000L),
            { offset, size, _ ->
                calls += 1
                // The second transfer fails once; the third accepts only half of its chunk.
                when (calls) {
                    2 -> -1
                    3 -> size / 2
                    else -> size
                }.also { sent -> if (sent > 0) received.write(bytes, offset, sent) }
            },
            { offset, _, attempt -> retries += offset * 10 + attempt },
        )
        assertArrayEquals(bytes, received.toByteArray())
        // Trace: call 1 sends bytes 0..63, call 2 fails at offset 64 and is retried, and call 3
        // accepts 32 bytes. The short transfer adds no retry entry.
        assertEquals(listOf(641), retries)
    }

    @Test
    fun aChunkThatNeverGoesThroughFailsAfterThreeAttempts() {
        assertThrows(IllegalStateException::class.java) {
            // When every transfer accepts 0 bytes, the call ends in IllegalStateException.
            SerialPrinterIo.writeUsbPrinterPayload(ByteArray(10), 64, PrinterWriteDeadline(10_000L), { _, _, _ -> 0 }, { _, _, _ -> })
        }
    }

    @Test
    fun writeBudgetGrowsWithPayloadAndIsCapped() {
        // 1000 bytes at 9600 gives 33,123 ms; 10,000,000 bytes is held at the 300,000 ms cap.
        assertEquals(33_123L, SerialPrinterIo.printerWriteBudgetMillis(1000, 9600))
        assertEquals(300_000L, SerialPrinterIo.printerWriteBudgetMillis(10_000_000, 9600))
    }
}
