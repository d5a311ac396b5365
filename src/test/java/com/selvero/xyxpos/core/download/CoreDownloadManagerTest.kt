/*
 * Checks that CoreDownloadManager.writeTo fetches a URL into the given file whole, and that it
 * fails and leaves no file when the transfer ends short. A JDK HttpServer on a loopback port
 * serves a 150,000-byte body, either complete or cut after 1,000 bytes. Each test writes into its
 * own temp directory, which stopServer deletes together with the server.
 */
package com.selvero.xyxpos.core.download

import android.app.Application
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoreDownloadManagerTest {
    /**
     * A repeating byte pattern, so any missing or misplaced byte shows up in the array comparison.
     */
    private val media = ByteArray(150_000) { (it % 251).toByte() }
    private lateinit var server: HttpServer
    private lateinit var dir: File

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port, and url() reads it back from server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/ad.mp4") { exchange ->
            exchange.sendResponseHeaders(200, media.size.toLong())
            exchange.responseBody.use { it.write(media) }
        }
        // Declares the whole file but sends only a part of it, as a dropped connection would.
        server.createContext("/cut.mp4") { exchange ->
            exchange.sendResponseHeaders(200, media.size.toLong())
            // Only 1,000 of the 150,000 declared bytes are written before the exchange is closed.
            exchange.responseBody.write(media, 0, 1_000)
            exchange.close()
        }
        server.start()
        dir = Files.createTempDirectory("download").toFile()
    }

    @After
    fun stopServer() {
        server.stop(0)
        dir.deleteRecursively()
    }

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    @Test
    fun mediaIsWrittenWhole() {
        val part = File(dir, "ad.mp4.part")
        var declared = 0L
        // onStart receives the length the server declared, 150,000 here.
        CoreDownloadManager.writeTo(url("/ad.mp4"), part, "ad-media", CoreDownloadRoute.DIRECT, onStart = { declared = it })
        assertTrue(part.isFile)
        assertArrayEquals(media, part.readBytes())
        // The declared length must equal the full media size.
        assertTrue(declared == media.size.toLong())
    }

    @Test
    fun cutTransferLeavesNoPartialFile() {
        val part = File(dir, "cut.mp4.part")
        // runCatching turns the expected exception into a Result, so the file check below still
        // runs.
        val failure = runCatching {
            CoreDownloadManager.writeTo(url("/cut.mp4"), part, "ad-media", CoreDownloadRoute.DIRECT)
        }
        assertTrue(failure.isFailure)
        // The part file must not remain after the failed transfer.
        assertFalse(part.exists())
    }
}
