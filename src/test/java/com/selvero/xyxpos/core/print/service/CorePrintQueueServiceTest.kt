/*
 * Runs the background print queue end to end. A task is enqueued through
 * CorePrintBackgroundService, and the resulting CorePrintQueueService work is run by hand. The
 * task is sent over TCP to a ServerSocket on loopback that stands for the printer. The second test
 * connects to a closed port so the job fails, then checks the reprint record and the
 * circuit-breaker state that failure leaves. After that it checks a retry that prints and clears
 * the record.
 */
package com.selvero.xyxpos.core.print.service

import android.app.Application
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.print.coordinator.CorePrintCoordinatorStore
import com.selvero.xyxpos.core.print.coordinator.CorePrinterTestRequestFactory
import com.selvero.xyxpos.core.print.execute.PrinterFailureCircuitBreaker
import com.selvero.xyxpos.core.print.model.PaperFont
import com.selvero.xyxpos.core.print.model.PrintDispatchPolicy
import com.selvero.xyxpos.core.print.model.PrinterConnectionConfig
import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import com.selvero.xyxpos.core.print.model.PrinterDocumentRule
import com.selvero.xyxpos.core.print.model.PrinterDocumentType
import com.selvero.xyxpos.core.print.model.PrinterHardwareSpec
import com.selvero.xyxpos.core.print.model.PrinterOutputType
import com.selvero.xyxpos.core.print.model.PrinterSceneBinding
import com.selvero.xyxpos.core.print.model.PrinterSceneType
import com.selvero.xyxpos.core.print.model.ReceiptPaperWidth
import com.selvero.xyxpos.core.print.persistence.PendingPrintTaskStore
import com.selvero.xyxpos.core.print.persistence.PrintQueueTaskStore
import com.selvero.xyxpos.core.print.persistence.QueuedPrintTask
import com.selvero.xyxpos.core.print.request.PrintRequest
import com.selvero.xyxpos.testing.forgetOpenedDatabase
import com.selvero.xyxpos.testing.onBackgroundThread
import java.net.ServerSocket
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Job 24: a queued print task is taken by the queue's worker and reaches a network printer (a loopback listener). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CorePrintQueueServiceTest {

    @Before
    fun bindShop() {
        forgetOpenedDatabase()
        onBackgroundThread { CoreDatabaseManager.init(RuntimeEnvironment.getApplication()) }
        ShopInfoManager.boundShopIdProvider = { 7L }
        // Failure states are process-wide; one left by an earlier test could make device 3 be
        // skipped.
        PrinterFailureCircuitBreaker.failureStates.clear()
        // JobIntentService keeps its enqueuer (with an earlier test's JobScheduler) process-wide.
        (JobIntentService::class.java.getDeclaredField("sClassWorkEnqueuer").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun unbind() {
        // The second test leaves device 3 with a recorded failure, which must not leak into other
        // classes.
        PrinterFailureCircuitBreaker.failureStates.clear()
        ShopInfoManager.boundShopIdProvider = null
        forgetOpenedDatabase()
    }

    /** A 58 mm cashier printer at 127.0.0.1:[port] printing dining-queue tickets twice. */
    private fun savePrinter(port: Int) = PrinterDeviceConfig(
        3L, "Front", true, PrinterOutputType.RECEIPT, PrinterConnectionConfig.Tcp("127.0.0.1", port),
        PrinterHardwareSpec.Receipt(ReceiptPaperWidth.WIDTH_58, PaperFont.MEDIUM, true, false),
        listOf(PrinterSceneBinding(30L, 3L, PrinterSceneType.CASHIER, PrintDispatchPolicy.ALL,
            listOf(PrinterDocumentRule(300L, 30L, PrinterDocumentType.DINING_QUEUE, true, 2, 0)))),
        null,
    ).also { device -> onBackgroundThread { CorePrintCoordinatorStore.get().saveDevice(device) {} } }

    /**
     * Accepts the given number of connections one after another on a single background thread.
     * Each connection is read until the sender closes it, so the future completes only after every
     * copy has been fully written.
     */
    private fun listen(server: ServerSocket, connections: Int): Future<List<ByteArray>> =
        Executors.newSingleThreadExecutor().submit<List<ByteArray>> {
            List(connections) { server.accept().use { it.getInputStream().readBytes() } }
        }

    private fun runWorker() {
        // Creates the service through Robolectric so it has a real context and lifecycle.
        val service = Robolectric.buildService(CorePrintQueueService::class.java).create().get()
        // Calls onHandleWork directly, off the main thread, instead of waiting for the scheduled
        // job to be dispatched.
        onBackgroundThread { service.onHandleWork(Intent()) }
    }

    @Test
    fun aQueuedTicketIsPrintedOnTheSceneBoundPrinterAndLeavesTheQueue() {
        // Port 0 lets the system pick a free port for the listener.
        ServerSocket(0).use { server ->
            savePrinter(server.localPort)
            // Two connections are expected because the dining-queue rule in savePrinter prints two
            // copies, each over its own connection.
            val received = listen(server, 2)
            val request = PrintRequest("dq-1", PrinterSceneType.CASHIER, PrinterDocumentType.DINING_QUEUE, payload = listOf("A 12", "排队"))
            assertTrue(CorePrintBackgroundService.enqueue(QueuedPrintTask(7L, "dq-1", request), ShopDataScope.captureToken()))
            // The enqueue starts the worker.
            val jobs = (RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs
            // Exactly one job is pending, and it targets CorePrintQueueService, which shows the
            // enqueue scheduled the worker.
            assertEquals(CorePrintQueueService::class.java.name, jobs.single().service.className)
            runWorker()
            // Waits at most 5 s, so a print that never arrives fails the test instead of hanging
            // it.
            val copies = received.get(5, TimeUnit.SECONDS)
            // Each line ends in a newline. The Latin line is in the platform's default encoding,
            // and the Chinese line is in GBK, between fixed leading and trailing command bytes.
            val expected = byteArrayOf(27, 64) + "A 12\n".toByteArray() + "排队\n".toByteArray(charset("GBK")) +
                byteArrayOf(27, 100, 3, 29, 86, 66, 0)
            copies.forEach { assertEquals(expected.toList(), it.toList()) }
        }
        // Once printed, the task is gone from the queue, nothing is left to claim, and no reprint
        // record was created.
        assertNull(PrintQueueTaskStore.load("dq-1"))
        assertNull(PrintQueueTaskStore.claimNext())
        assertEquals(emptyList<Any>(), PendingPrintTaskStore.pendingTasks.value)
    }

    @Test
    fun aRefusedTestPrintBecomesAReprintRecordAndItsRetrySettlesIt() {
        // The socket is closed as soon as its port is read, so connecting to that port is refused.
        val device = savePrinter(ServerSocket(0).use { it.localPort })
        CoreDatabaseManager.applicationContext = RuntimeEnvironment.getApplication()
        // Builds the printer test request for device 3, with "12:30" as its time text.
        val request = CorePrinterTestRequestFactory.create(device, "12:30")
        CorePrintBackgroundService.enqueue(QueuedPrintTask(7L, request.requestId, request, targetDeviceId = 3L))
        runWorker()
        // The task left the queue; the refused printer holds a reprint record and is skipped from now on.
        assertNull(PrintQueueTaskStore.load(request.requestId))
        val record = PendingPrintTaskStore.pendingTasks.value.single()
        // The record id is the request id plus "_3" for the target device, and it holds one
        // attempt.
        assertEquals(Triple("${request.requestId}_3", 3L, 1), Triple(record.taskId, record.deviceId, record.attemptCount))
        // The !! requires a failure state for device 3; its retry time is null.
        assertNull(PrinterFailureCircuitBreaker.failureStates[3L]!!.retryAtElapsedMillis)

        ServerSocket(0).use { server ->
            savePrinter(server.localPort)
            val received = listen(server, 1)
            // As the reprint list's retry does: reset the printer's failure state, queue a copy.
            PrinterFailureCircuitBreaker.reset(record.deviceId)
            // Queues the record's request under a "retry_" queue id, naming the record's task id
            // so that a successful print can settle it.
            CorePrintBackgroundService.enqueue(QueuedPrintTask(7L, "retry_${record.taskId}", record.request, record.deviceId, record.taskId))
            runWorker()
            // Only one connection is expected, because the retry targets device 3 alone. The bytes
            // are decoded as GBK.
            val printed = String(received.get(5, TimeUnit.SECONDS).single(), charset("GBK"))
            assertTrue(printed, printed.contains("Printer test\n") && printed.contains("Device: Front\nDevice ID: 3\n"))
        }
        // The successful retry removed the reprint record.
        assertEquals(emptyList<Any>(), PendingPrintTaskStore.pendingTasks.value)
    }
}
