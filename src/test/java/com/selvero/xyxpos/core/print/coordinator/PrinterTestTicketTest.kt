/*
 * Tests the printer test request that CorePrinterTestRequestFactory.create builds from a device
 * config and a time text. The payload is a marker prefix followed by JSON with a title and lines.
 * ticketLines strips the prefix and flattens title and lines into one list, so whole tickets can
 * be compared. Receipt printers get a ticket naming the device, id, connection kind and time.
 * Label hardware is required for label output, and the ticket reports the label size, with a
 * default when the configured value is 0. The database manager's application context is set before
 * each test and cleared after.
 */
package com.selvero.xyxpos.core.print.coordinator

import android.app.Application
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.print.model.LabelSizeSpec
import com.selvero.xyxpos.core.print.model.PaperFont
import com.selvero.xyxpos.core.print.model.PrinterConnectionConfig
import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import com.selvero.xyxpos.core.print.model.PrinterDocumentType
import com.selvero.xyxpos.core.print.model.PrinterHardwareSpec
import com.selvero.xyxpos.core.print.model.PrinterOutputType
import com.selvero.xyxpos.core.print.model.PrinterSceneType
import com.selvero.xyxpos.core.print.model.ReceiptPaperWidth
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PrinterTestTicketTest {

    @Before
    fun registerContext() {
        CoreDatabaseManager.applicationContext = RuntimeEnvironment.getApplication()
    }

    @After
    fun forgetContext() {
        CoreDatabaseManager.applicationContext = null
    }

    /**
     * Every test printer has id 4 and name Front, is enabled and has no bindings, so only the
     * output type, connection and hardware vary.
     */
    private fun printer(output: PrinterOutputType, connection: PrinterConnectionConfig, hardware: PrinterHardwareSpec) =
        PrinterDeviceConfig(4L, "Front", true, output, connection, hardware, emptyList(), null)

    private fun ticketLines(payload: Any?): List<String> {
        // The cast fails the test if the payload is not a string. If the marker were missing,
        // removePrefix would leave the text as it is and JSONObject would throw on it.
        val json = JSONObject((payload as String).removePrefix("__printer_test_ticket__:"))
        val lines = json.getJSONArray("lines")
        return listOf(json.getString("title")) + (0 until lines.length()).map { lines.getString(it) }
    }

    @Test
    fun aReceiptPrinterTestNamesThePrinterAndItsConnection() {
        val receipt = PrinterHardwareSpec.Receipt(ReceiptPaperWidth.WIDTH_58, PaperFont.MEDIUM, false, false)
        val request = CorePrinterTestRequestFactory.create(printer(PrinterOutputType.RECEIPT, PrinterConnectionConfig.Tcp("127.0.0.1", 9100), receipt), "12:30")
        // The request targets the printer under test by its id, with document type UNKNOWN.
        assertEquals(4L, request.targetPrinterId)
        assertEquals(PrinterDocumentType.UNKNOWN, request.documentType)
        assertEquals(
            listOf("Printer test", "Device: Front", "Device ID: 4", "Connection: TCP", "Time: 12:30", "----------------",
                "If this prints, the connection is working."),
            ticketLines(request.payload),
        )
        val unknown = CorePrinterTestRequestFactory.create(printer(PrinterOutputType.RECEIPT, PrinterConnectionConfig.Unknown(9, null), receipt), "12:30")
        // Index 3 is the connection line; for an Unknown connection, the 9 it was built with
        // appears in parentheses.
        assertEquals("Connection: Unknown connection (9)", ticketLines(unknown.payload)[3])
    }

    @Test
    fun aLabelPrinterTestNeedsLabelPaperAndFallsBackToTheDefaultSize() {
        val usb = PrinterConnectionConfig.Usb(1, 2, null, null)
        // Label output with Unknown hardware has no label paper, so create throws
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) {
            CorePrinterTestRequestFactory.create(printer(PrinterOutputType.LABEL, usb, PrinterHardwareSpec.Unknown), "12:30")
        }
        val sized = CorePrinterTestRequestFactory.create(
            printer(PrinterOutputType.LABEL, usb, PrinterHardwareSpec.Label(LabelSizeSpec(2f, 50, 40), null, null, 2f)), "12:30")
        assertEquals(PrinterSceneType.LABEL, sized.sceneType)
        // The size line is built from the spec's 50 and 40, and the scene becomes LABEL.
        assertEquals("Label size: 50x40mm", ticketLines(sized.payload)[3])
        val unsized = CorePrinterTestRequestFactory.create(
            printer(PrinterOutputType.RECEIPT, usb, PrinterHardwareSpec.Label(LabelSizeSpec(2f, 0, 40), null, null, 2f)), "12:30")
        // Label hardware is read even for RECEIPT output. The 0 in the spec makes the size fall
        // back to 40x30mm.
        assertEquals("Label size: 40x30mm", ticketLines(unsized.payload)[3])
    }
}
