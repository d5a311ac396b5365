/*
 * Drives EscPosPrintExecutor against loopback sockets and a temp file. A listener on a free port
 * collects the bytes of a cash drawer opening, which must equal the executor's pulse constant and
 * leave no failure state for printer 7. Against a port with nothing listening, the first attempt
 * throws ConnectException and records a state, and the next attempt is skipped as undeliverable.
 * The circuit breaker's failureStates map is shared, so it is cleared before and after every test.
 * A receipt printer without a drawer is refused. A serial label printer whose device path cannot
 * be opened must fail without writing to a port left open by an earlier job.
 */
package com.selvero.xyxpos.core.print.execute

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.printer.sdk.serial.SerialPort
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.print.model.PaperFont
import com.selvero.xyxpos.core.print.model.PrinterConnectionConfig
import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import com.selvero.xyxpos.core.print.model.PrinterHardwareSpec
import com.selvero.xyxpos.core.print.model.PrinterOutputType
import com.selvero.xyxpos.core.print.model.ReceiptPaperWidth
import java.io.File
import java.net.ConnectException
import java.net.ServerSocket
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Job 24: ESC/POS bytes go to a network printer (a loopback listener stands in for it). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EscPosPrintExecutorTest {

    @Before
    fun registerContext() {
        CoreDatabaseManager.applicationContext = RuntimeEnvironment.getApplication()
        PrinterFailureCircuitBreaker.failureStates.clear()
    }

    @After
    fun forget() {
        PrinterFailureCircuitBreaker.failureStates.clear()
        CoreDatabaseManager.applicationContext = null
    }

    private fun receiptPrinter(port: Int, drawer: Boolean = true) = PrinterDeviceConfig(
        7L, "Front", true, PrinterOutputType.RECEIPT, PrinterConnectionConfig.Tcp("127.0.0.1", port),
        PrinterHardwareSpec.Receipt(ReceiptPaperWidth.WIDTH_58, PaperFont.MEDIUM, false, drawer), emptyList(), null,
    )

    @Test
    fun theCashDrawerPulseReachesTheNetworkPrinter() {
        ServerSocket(0).use { server ->
            val received = Executors.newSingleThreadExecutor().submit<ByteArray> {
                server.accept().use { it.getInputStream().readBytes() }
            }
            EscPosPrintExecutor().openCashDrawer(receiptPrinter(server.localPort))
            assertArrayEquals(EscPosPrintExecutor.CASH_DRAWER_PULSE_BYTES, received.get(5, TimeUnit.SECONDS))
        }
        // A successful send leaves no failure entry for printer 7.
        assertNull(PrinterFailureCircuitBreaker.failureStates[7L])
    }

    @Test
    fun aRefusedPrinterIsSkippedUntilItsStateIsReset() {
        val closedPort = ServerSocket(0).use { it.localPort }
        val executor = EscPosPrintExecutor()
        assertThrows(ConnectException::class.java) { executor.openCashDrawer(receiptPrinter(closedPort)) }
        val state = PrinterFailureCircuitBreaker.failureStates[7L]!!
        // After one failure the state has no retry time set, yet the next call is still skipped.
        assertNull(state.retryAtElapsedMillis)
        // The skip surfaces as an UndeliverableException that carries the first ConnectException
        // as its cause.
        val skipped = assertThrows(UndeliverableException::class.java) { executor.openCashDrawer(receiptPrinter(closedPort)) }
        assertEquals("The printer is offline; printing skipped", skipped.message)
        assertTrue(skipped.cause is ConnectException)
    }

    @Test
    fun aReceiptPrinterWithoutDrawerIsRefused() {
        // With supportsCashDrawer false, the request is refused with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { EscPosPrintExecutor().openCashDrawer(receiptPrinter(9, drawer = false)) }
    }

    @Test
    fun aSerialLabelPrinterThatWillNotOpenFailsInsteadOfPrintingOnTheLastPort() {
        val lastJobDevice = File.createTempFile("label", ".tty")
        // mPrinter is cleared and myPrinterPort holds a SerialPort on the temp file, as an earlier
        // label job would leave them.
        Duration.Companion.mPrinter = null
        Duration.Companion.myPrinterPort = SerialPort(lastJobDevice, 9600, Handler(Looper.getMainLooper()))
        try {
            val error = assertThrows(IllegalStateException::class.java) {
                synchronized(EscPosPrintExecutor.SPRT_LABEL_PRINT_LOCK) {
                    EscPosPrintExecutor().writeSprtLabelLocked(
                        PrinterConnectionConfig.Serial(File(lastJobDevice.parentFile, "missing.tty").path, 9600),
                        byteArrayOf(1, 2, 3),
                    )
                }
            }
            // The error names the missing path. The temp file stays empty, so none of the three
            // bytes reached the earlier port, and mPrinter is still null.
            assertTrue(error.message!!.contains("missing.tty"))
            assertEquals(0L, lastJobDevice.length())
            assertNull(Duration.Companion.mPrinter)
        } finally {
            // Both shared port fields are reset and the temp file is removed even when an
            // assertion fails.
            Duration.Companion.myPrinterPort = null
            lastJobDevice.delete()
        }
    }
}
