/*
 * Drives CoreLogger and CoreErrorLogStore against a real xLog setup with an Android printer and a
 * file printer under filesDir/xlog, then reads the files they leave behind. setUp must run before
 * each test because CoreLogger.initialized, CoreErrorLogStore.appContext and sourceName are shared
 * objects. tearDown clears them together with the previous crash handler, so no state crosses
 * tests. The tests expect info and error lines to reach the xlog file redacted and errors to also
 * land in error.txt. An uncaught exception must be stored and handed on with a redacted message,
 * and a trace span must pass values and exceptions through.
 */
package com.selvero.xyxpos.core.log

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.elvishew.xlog.LogConfiguration
import com.elvishew.xlog.LogLevel
import com.elvishew.xlog.XLog
import com.elvishew.xlog.flattener.ClassicFlattener
import com.elvishew.xlog.printer.AndroidPrinter
import com.elvishew.xlog.printer.PrinterSet
import com.elvishew.xlog.printer.file.FilePrinter
import com.elvishew.xlog.printer.file.naming.DateFileNameGenerator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** Job 26: xLog files, the error file, redaction and flow traces, set up as the application does. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoreLoggingJobTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        CoreLogRedactor.redactionEnabled = true
        // DateFileNameGenerator picks the file name. xlogText reads every file in the directory,
        // so the exact name does not matter to the assertions.
        val filePrinter = FilePrinter.Builder(File(app.filesDir, "xlog").absolutePath)
            .fileNameGenerator(DateFileNameGenerator())
            .flattener(ClassicFlattener())
            .build()
        // LogLevel.ALL lets the info line through as well as the error, so both tags can be found
        // in the file.
        XLog.init(LogConfiguration.Builder().logLevel(LogLevel.ALL).tag("OrderSystem").build(), PrinterSet(AndroidPrinter(), filePrinter))
        CoreLogger.initialized = true
        CoreErrorLogStore.appContext = app
        CoreErrorLogStore.sourceName = "app"
    }

    @After
    fun tearDown() {
        CoreLogger.initialized = false
        CoreErrorLogStore.appContext = null
        CoreErrorLogStore.previousHandler = null
    }

    /**
     * listFiles returns null when the directory does not exist yet. orEmpty turns that into an
     * empty result instead of a crash.
     */
    private fun xlogText(): String =
        File(app.filesDir, "xlog").listFiles().orEmpty().joinToString("\n") { it.readText() }

    @Test
    fun errorsGoRedactedToTheXlogFileAndTheErrorFile() {
        CoreLogger.i("Orders", "sync done password=secret1")
        CoreLogger.e("Payment", "pay failed password=secret2", IllegalStateException("boom"))

        val xlog = xlogText()
        assertTrue(xlog.contains("Orders"))
        assertTrue(xlog.contains("Payment"))
        // Neither password value may appear in the file, so the info path is redacted as well as
        // the error path.
        assertFalse(xlog.contains("secret1"))
        assertFalse(xlog.contains("secret2"))
        val errorFile = File(app.filesDir, "error.txt").readText()
        // Error entries are prefixed with the sourceName set in setUp and the tag given to
        // CoreLogger.e, and they keep the exception's class name.
        assertTrue(errorFile.contains("[app] [Payment]"))
        assertTrue(errorFile.contains("IllegalStateException"))
        assertFalse(errorFile.contains("secret2"))
    }

    @Test
    fun uncaughtErrorIsStoredAndHandedOnRedacted() {
        var handedOn: Throwable? = null
        // Captures whatever the store hands on to the previous handler.
        CoreErrorLogStore.previousHandler = Thread.UncaughtExceptionHandler { _, t -> handedOn = t }

        CoreErrorLogStore.onUncaughtException(Thread.currentThread(), RuntimeException("crash password=hunter2"))

        assertTrue(File(app.filesDir, "error.txt").readText().contains("[UncaughtException]"))
        val forwarded = handedOn!!
        // The message starts with the original class name and text, which the original throwable's
        // own message does not. So a different throwable is forwarded, with the password part
        // removed.
        assertTrue(forwarded.message!!.startsWith("java.lang.RuntimeException: crash"))
        assertFalse(forwarded.message!!.contains("hunter2"))
    }

    @Test
    fun diagnosticFlowTraceSpanReturnsAndRethrows() {
        // span runs its block and returns the block's value, 42 here. An exception from the block
        // propagates with its message unchanged.
        val trace = CoreErrorLogStore.create("page", "activity=Test", diagnostic = true)
        assertEquals(42, trace.span("load", "step=1") { 42 })
        val failure = runCatching { trace.span("save", "step=2") { error("disk") } }.exceptionOrNull()
        assertEquals("disk", failure?.message)
    }
}
