/*
 * Drives the master's public-resource serving through a file cache. The first request fetches and
 * stores the file. After that, RESOURCE_META replies carry its length and SHA-256, and
 * RESOURCE_CHUNK replies carry Base64 slices by offset. A MasterSlaveSyncManager with a minimal
 * LanSyncConfig exists only to back a DeviceControlRequestContext for shop 7. The test reads the
 * whole file in chunks, compares it with the source, checks that one fetch served every request,
 * and checks that bad chunk requests throw.
 */
package com.selvero.xyxpos.ordersystem.device

import android.util.Base64
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.network.CorePublicResource
import com.selvero.xyxpos.core.ui.image.CorePublicFileCache
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.BusinessDataTransportSecurity
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.core.LanMessageCodec
import com.selvero.xyxpos.sync.core.LanSyncLocator
import com.selvero.xyxpos.sync.core.LanSyncTransport
import com.selvero.xyxpos.sync.model.LanSyncConfig
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest

/**
 * Job 7: the master keeps a public resource it fetched once in its file cache and serves it to a
 * peer in RESOURCE_META / RESOURCE_CHUNK replies (at most 131072 bytes each, the last one cut).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MasterResourceChunkTest {

    /**
     * Opt-in is needed because ByteArray.toHexString is experimental in the Kotlin standard
     * library.
     */
    @OptIn(ExperimentalStdlibApi::class)
    @Test
    fun theMasterFetchesOnceAndServesTheFileInChunks() {
        val lan = LanSyncConfig(0, 0)
        // The manager is not started here; it only gives the request context something to answer
        // through.
        val manager = MasterSlaveSyncManager(
            LanSyncLocator(lan, { emptyList() }), LanSyncTransport(lan), LanMessageCodec,
            { BusinessDataTransportSecurity() }, { BusinessDataTransportSecurity() },
        )
        val request = DeviceControlRequestContext(manager, ShopDataScopeToken(7L, 1L), { Unit })
        // 300000 bytes of a repeating pattern, which needs three chunks of at most 131072.
        val content = ByteArray(300_000) { (it % 251).toByte() }
        // A fresh temporary directory, so no cached file exists and the first request has to
        // fetch.
        val cache = CorePublicFileCache(Files.createTempDirectory("master-resources").toFile())
        val directory = File(cache.root, "7")
        val file = File(directory, "key.bin")
        var fetches = 0
        val fetch = {
            fetches++
            CorePublicResource(content.inputStream(), content.size.toLong()) {}
        }
        // Every request goes through readThrough with the same file, fetch, folder and key. The
        // single fetch below shows that later requests reuse the stored file before
        // respondWithFile answers from it.
        fun serve(action: String, body: JSONObject) =
            cache.readThrough(file, fetch, directory, "key") { request.respondWithFile(action, body, it) }

        val meta = serve("RESOURCE_META", JSONObject().put("url", "https://cdn.invalid/logo.png"))
        // Expected digest in lower-case hex, compared with the meta reply's sha256 field.
        val sha256 = MessageDigest.getInstance("SHA-256").digest(content).toHexString()
        assertEquals(300_000L, meta.getLong("length"))
        assertEquals(sha256, meta.getString("sha256"))

        // The peer reads from offset 0 in chunks of 131072: 131072, 131072, then the 37856 left.
        val received = ByteArrayOutputStream()
        val sizes = mutableListOf<Int>()
        // Each request starts at the bytes received so far, so the offsets are 0, 131072 and
        // 262144.
        while (received.size() < 300_000) {
            val reply = serve(
                "RESOURCE_CHUNK",
                JSONObject().put("sha256", sha256).put("offset", received.size().toLong()).put("size", 131072),
            )
            assertEquals(received.size().toLong(), reply.getLong("offset"))
            val bytes = Base64.decode(reply.getString("body"), Base64.NO_WRAP)
            sizes += bytes.size
            received.write(bytes)
        }
        assertEquals(listOf(131072, 131072, 37856), sizes)
        assertArrayEquals(content, received.toByteArray())
        // Four requests (one meta and three chunks) triggered a single fetch.
        assertEquals(1, fetches)

        // A chunk of other content, past the end, or larger than 131072 bytes is refused.
        val other = JSONObject().put("sha256", "0".repeat(64)).put("offset", 0L).put("size", 10)
        assertThrows(IllegalStateException::class.java) { serve("RESOURCE_CHUNK", other) }
        val pastEnd = JSONObject().put("sha256", sha256).put("offset", 300_000L).put("size", 10)
        // Offset 300000 equals the length, so no byte is left to send.
        assertThrows(IllegalStateException::class.java) { serve("RESOURCE_CHUNK", pastEnd) }
        val tooLarge = JSONObject().put("sha256", sha256).put("offset", 0L).put("size", 131073)
        // One byte over the 131072 limit.
        assertThrows(IllegalStateException::class.java) { serve("RESOURCE_CHUNK", tooLarge) }
        cache.root.deleteRecursively()
    }
}
