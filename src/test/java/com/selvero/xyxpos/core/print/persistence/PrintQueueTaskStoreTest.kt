/*
 * Checks the print queue stores, which keep records per shop. PrintQueueTaskStore.enqueue saves a
 * task under its queue id, and load reads it back for the shop bound at that moment.
 * PendingPrintTaskStore.refreshPendingTasks publishes the reprint records it can parse. The last
 * two tests show that the built-in printer and the cash drawer refuse to act when their device
 * nodes are absent.
 */
package com.selvero.xyxpos.core.print.persistence

import android.app.Application
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.print.builtin.BuiltInPrinterSupport
import com.selvero.xyxpos.core.print.cashdrawer.FenraVelCashDrawerSupport
import com.selvero.xyxpos.core.print.model.PrinterDocumentType
import com.selvero.xyxpos.core.print.model.PrinterSceneType
import com.selvero.xyxpos.core.print.request.PrintRequest
import com.selvero.xyxpos.testing.forgetOpenedDatabase
import com.selvero.xyxpos.testing.onBackgroundThread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PrintQueueTaskStoreTest {

    @Before
    fun bindShop() {
        // Clears any database the previous test left open, so each test starts on a fresh
        // CoreDatabaseManager and fresh preferences.
        forgetOpenedDatabase()
        // Initialisation runs off the main thread, as the helper's name implies it must.
        onBackgroundThread { CoreDatabaseManager.init(RuntimeEnvironment.getApplication()) }
        // Every task and token below belongs to shop 7, unless a test rebinds the shop.
        ShopInfoManager.boundShopIdProvider = { 7L }
    }

    @After
    fun unbind() {
        // The provider is process-wide, so leaving it set would bind later test classes to shop 7.
        ShopInfoManager.boundShopIdProvider = null
        forgetOpenedDatabase()
    }

    /**
     * The null payload entry checks how a missing line survives being stored and read back.
     */
    private fun task(queueId: String, requestId: String, shopId: Long = 7L) = QueuedPrintTask(
        shopId = shopId,
        queueId = queueId,
        request = PrintRequest(requestId, PrinterSceneType.KITCHEN, PrinterDocumentType.KITCHEN, sourceId = "order-1",
            copiesOverride = 2, payload = listOf("1x Noodles", null)),
        targetDeviceId = 3L,
        createdAtMillis = 1_000L,
    )

    @Test
    fun aQueuedTaskIsStoredForItsShopAndReadBackWhole() {
        assertTrue(PrintQueueTaskStore.enqueue(task("q1", "r1"), ShopDataScope.captureToken()))
        val loaded = PrintQueueTaskStore.load("q1")!!
        // The loaded task equals the stored one, except that the null payload line comes back as
        // an empty string.
        assertEquals(task("q1", "r1").copy(request = task("q1", "r1").request.copy(payload = listOf("1x Noodles", ""))), loaded)
        // An existing queue id is not overwritten, and nothing is stored for an unknown one.
        assertFalse(PrintQueueTaskStore.enqueue(task("q1", "r2"), null))
        assertNull(PrintQueueTaskStore.load("q2"))
        // Another shop's scope reads its own file.
        ShopInfoManager.boundShopIdProvider = { 8L }
        assertNull(PrintQueueTaskStore.load("q1"))
    }

    @Test
    fun aRecordFoundUnderAnotherQueueIdIsRefused() {
        PrintQueueTaskStore.enqueue(task("q1", "r1"), null)
        val prefs = PrintQueueTaskStore.preferences()
        // Copies the stored q1 record under the key for q9 unchanged, so its inner queue id still
        // says q1.
        prefs.edit().putString("task_q9", prefs.getString("task_q1", null)).commit()
        // load checks the queue id inside the record against the one asked for, and a mismatch
        // raises IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { PrintQueueTaskStore.load("q9") }
    }

    @Test
    fun aCommandIsQueuedOnceEvenUnderANewQueueId() {
        assertTrue(PrintQueueTaskStore.enqueue(task("q1", "command_open_drawer"), null))
        // The duplicate is detected by request id, so a fresh queue id does not let the same
        // command in twice.
        assertFalse(PrintQueueTaskStore.enqueue(task("q2", "command_open_drawer"), null))
        assertNull(PrintQueueTaskStore.load("q2"))
    }

    @Test
    fun aTaskOfAnotherShopOrAStaleScopeIsRefused() {
        // The task names shop 8 while shop 7 is bound, which raises IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { PrintQueueTaskStore.enqueue(task("q1", "r1", shopId = 8L), null) }
        val token = ShopDataScope.captureToken()
        ShopInfoManager.boundShopIdProvider = { 8L }
        // The token was captured under shop 7; enqueueing with it after the bound shop changes
        // raises IllegalStateException.
        assertThrows(IllegalStateException::class.java) { PrintQueueTaskStore.enqueue(task("q1", "r1"), token) }
    }

    @Test
    fun anUnreadableRetryRecordIsSkippedAndTheRestLoadInOrder() {
        val record = { id: String, at: Long ->
            """{"shopId":7,"taskId":"$id","requestId":"r-$id","documentType":"BILL","sceneType":"CASHIER","deviceId":3,"createdAtMillis":$at}"""
        }
        // Writes the reprint store's preferences directly: ids "a" and "b" are valid records for
        // shop 7, "bad" is malformed JSON, and "other" belongs to shop 8.
        PendingPrintTaskStore.preferences().edit()
            .putStringSet("task_ids", setOf("a", "b", "bad", "other"))
            .putString("task_a", record("a", 20L))
            .putString("task_b", record("b", 10L))
            .putString("task_bad", "{not json")
            .putString("task_other", record("other", 5L).replace("\"shopId\":7", "\"shopId\":8"))
            .commit()
        PendingPrintTaskStore.refreshPendingTasks()
        // "bad" is skipped and shop 8's "other" is left out. The remaining records are ordered by
        // createdAtMillis, so b (10) comes before a (20).
        assertEquals(listOf("b", "a"), PendingPrintTaskStore.pendingTasks.value.map { it.taskId })
    }

    @Test
    fun theCashDrawerIsNotKickedWithoutADrawerNode() {
        // No test machine has /dev/cashbox_io or /dev/ttyCB0-9.
        assertFalse(FenraVelCashDrawerSupport.isAvailable())
        // With no drawer node present, open refuses with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { FenraVelCashDrawerSupport.open() }
    }

    @Test
    fun theBuiltInPrinterIsNotDrivenWithoutItsPorts() {
        // No test machine has /dev/printer (an x86 one may have /dev/ttyS3): nothing reaches the vendor SDK.
        val failure = assertThrows(IllegalStateException::class.java) { BuiltInPrinterSupport.write(byteArrayOf(27, 64)) }
        // A null cause shows the refusal was raised directly, not wrapped around a failure from a
        // lower call.
        assertNull(failure.cause)
    }
}
