/*
 * Saves printer configurations through CorePrintCoordinator into a real database and reads them
 * back through a fresh coordinator, so each assertion sees stored rows rather than a cache. Every
 * test opens the database on a background thread with the bound shop set to 7, and forgets both
 * afterwards. saveDevice takes a device and a check block that it runs several times during the
 * save. An edit must replace the printer with the same id, and a kitchen binding to another shop's
 * stall must be refused. A check failing after the write must roll the write back. Printers saved
 * under shop 0 must show under shop 7, and runtime status must be kept as one row per printer.
 */
package com.selvero.xyxpos.core.print.coordinator

import android.app.Application
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.shop.ShopStallEntity
import com.selvero.xyxpos.core.print.model.LabelSizeSpec
import com.selvero.xyxpos.core.print.model.PaperFont
import com.selvero.xyxpos.core.print.model.PrintDispatchPolicy
import com.selvero.xyxpos.core.print.model.PrinterConnectionConfig
import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import com.selvero.xyxpos.core.print.model.PrinterDocumentRule
import com.selvero.xyxpos.core.print.model.PrinterDocumentType
import com.selvero.xyxpos.core.print.model.PrinterHardwareSpec
import com.selvero.xyxpos.core.print.model.PrinterKitchenPrintItemsMode
import com.selvero.xyxpos.core.print.model.PrinterOutputType
import com.selvero.xyxpos.core.print.model.PrinterRuntimeStatus
import com.selvero.xyxpos.core.print.model.PrinterSceneBinding
import com.selvero.xyxpos.core.print.model.PrinterSceneType
import com.selvero.xyxpos.core.print.model.ReceiptPaperWidth
import com.selvero.xyxpos.testing.forgetOpenedDatabase
import com.selvero.xyxpos.testing.onBackgroundThread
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
class PrinterConfigSaveTest {

    @Before
    fun openDatabase() {
        forgetOpenedDatabase()
        // onBackgroundThread runs the block off the test thread and returns its value, which
        // storedDevices and several tests rely on.
        onBackgroundThread { CoreDatabaseManager.init(RuntimeEnvironment.getApplication()) }
        ShopInfoManager.boundShopIdProvider = { 7L }
    }

    @After
    fun closeDatabase() {
        // The provider and the opened database are both global, so they are reset for the next
        // test.
        ShopInfoManager.boundShopIdProvider = null
        forgetOpenedDatabase()
    }

    private val kitchen = PrinterDeviceConfig(
        id = 2L, name = "Kitchen", enabled = true, outputType = PrinterOutputType.RECEIPT,
        connection = PrinterConnectionConfig.Tcp("127.0.0.1", 9100),
        hardware = PrinterHardwareSpec.Receipt(ReceiptPaperWidth.WIDTH_80, PaperFont.LARGE, supportsCut = true, supportsCashDrawer = false),
        bindings = listOf(
            PrinterSceneBinding(20L, 2L, PrinterSceneType.KITCHEN, PrintDispatchPolicy.EACH,
                listOf(PrinterDocumentRule(200L, 20L, PrinterDocumentType.KITCHEN, true, 2, 1)), splitByComboItem = true)
                .copy(printItemsMode = PrinterKitchenPrintItemsMode.SELECTED, selectedStallIds = setOf(5L)),
        ),
        autoAssignedDeviceType = null,
    )
    /**
     * The label printer has no bindings, so its saves need no stall rows.
     */
    private val label = PrinterDeviceConfig(
        id = 1L, name = "Labels", enabled = true, outputType = PrinterOutputType.LABEL,
        connection = PrinterConnectionConfig.Usb(1155, 22304, "XP-360", "usb:1155:22304"),
        hardware = PrinterHardwareSpec.Label(LabelSizeSpec(2f, 50, 40), density = 8, speed = 4, gapMm = 2f),
        bindings = emptyList(), autoAssignedDeviceType = "LABEL",
    )

    /** What a later start of the app reads from the database (a new coordinator has no cache). */
    private fun storedDevices() = onBackgroundThread { CorePrintCoordinator().repository.getDevices() }

    @Test
    fun savedPrintersAreReadBackWholeInIdOrderAndAnEditReplacesItsPrinter() {
        onBackgroundThread {
            // Stall 5 belongs to shop 7, the bound shop, so the kitchen binding is accepted.
            CoreDatabaseManager.getDatabase().shopStallDao().insertAll(listOf(ShopStallEntity(5L, "Hot", 7L)))
            val coordinator = CorePrintCoordinator()
            coordinator.saveDevice(kitchen) {}
            coordinator.saveDevice(label) {}
            coordinator.saveDevice(kitchen.copy(name = "Kitchen 2")) {}
        }
        // The label printer, id 1, comes before the kitchen printer, id 2, though it was saved
        // second. The third save replaced the kitchen printer rather than adding one.
        assertEquals(listOf(label, kitchen.copy(name = "Kitchen 2")), storedDevices())
    }

    @Test
    fun aKitchenPrinterForAStallOfAnotherShopIsRefused() {
        // Stall 5 belongs to shop 8 here, while the bound shop is 7.
        onBackgroundThread { CoreDatabaseManager.getDatabase().shopStallDao().insertAll(listOf(ShopStallEntity(5L, "Hot", 8L))) }
        assertThrows(IllegalArgumentException::class.java) { onBackgroundThread { CorePrintCoordinator().saveDevice(kitchen) {} } }
        // The refused save leaves no rows behind.
        assertEquals(emptyList<PrinterDeviceConfig>(), storedDevices())
    }

    @Test
    fun authorityLostDuringTheWriteRollsItBack() {
        onBackgroundThread { CorePrintCoordinator().saveDevice(label) {} }
        var checks = 0
        // The third check runs after the rows are written, inside the transaction.
        assertThrows(IllegalStateException::class.java) {
            // checks counts calls: calls 1 and 2 pass, and call 3 makes check throw
            // IllegalStateException.
            onBackgroundThread { CorePrintCoordinator().saveDevice(label.copy(id = 3L)) { check(++checks < 3) } }
        }
        // Only the earlier label printer remains; the id 3 copy was undone with the failed
        // transaction.
        assertEquals(listOf(label), storedDevices())
    }

    @Test
    fun printersSavedBeforeAShopWasBoundMoveToTheFirstShop() {
        // The save runs while the bound shop is 0, and the read runs under 7, which must still
        // return the printer.
        ShopInfoManager.boundShopIdProvider = { 0L }
        onBackgroundThread { CorePrintCoordinator().saveDevice(label) {} }
        ShopInfoManager.boundShopIdProvider = { 7L }
        assertEquals(listOf(label), storedDevices())
    }

    @Test
    fun printerHealthIsKeptOnePerPrinterInIdOrder() {
        // The coordinator is built on a background thread and the same instance is then used
        // inside a second onBackgroundThread block.
        val coordinator = onBackgroundThread { CorePrintCoordinator() }
        val expected = listOf(PrinterRuntimeStatus(1L, true), PrinterRuntimeStatus(3L, true))
        onBackgroundThread {
            assertEquals(emptyList<PrinterRuntimeStatus>(), coordinator.repository.getRuntimeStatuses())
            coordinator.updateRuntimeStatusSafely(3L, false)
            coordinator.updateRuntimeStatusSafely(1L, true)
            // Three updates for two printers leave two rows. Printer 3 keeps its last value, true,
            // and the list is sorted by id even though 3 was written first.
            coordinator.updateRuntimeStatusSafely(3L, true)
            assertEquals(expected, coordinator.repository.getRuntimeStatuses())
            // A new coordinator reads the same statuses, so they are stored, not only held in
            // memory.
            assertEquals(expected, CorePrintCoordinator().repository.getRuntimeStatuses())
        }
    }
}
