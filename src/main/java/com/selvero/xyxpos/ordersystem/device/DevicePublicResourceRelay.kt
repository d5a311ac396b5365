/*
 * Streams a resource of known length from a master device through device-control requests, asking
 * for at most 131072 bytes per request. A read refills the internal buffer only when it is used
 * up, blocking on an IO-dispatcher fetch. It then checks the reply's offset and size before
 * copying bytes out and advancing position. When a stream starts at position 0 with digest
 * checking on, the returned bytes are hashed and compared with the expected SHA-256 once the last
 * byte is read. close() can be called from another thread: it marks the stream closed and cancels
 * the fetch held in activeRead.
 */
package com.selvero.xyxpos.ordersystem.device

import android.util.Base64
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest

object DevicePublicResourceRelay {

    class MasterResourceInputStream(
        val master: String,
        val url: String,
        private val length: Long,
        internal val sha256: String,
        internal val request: DeviceControlRequestContext,
        internal val action: String,
        internal var position: Long,
        verifyDigest: Boolean,
    ) : InputStream() {
        @Volatile
        internal var activeRead: Job? = null

        @Volatile
        internal var closed: Boolean = false

        private var buffer: ByteArray = ByteArray(0)
        private var bufferOffset: Int = 0
        /**
         * Because hashing only starts from position 0, a stream opened mid-resource never checks
         * the digest.
         */
        private val digest = if (position == 0L && verifyDigest) MessageDigest.getInstance("SHA-256") else null
        override fun read(): Int {
            val oneByte = ByteArray(1)
            return if (read(oneByte, 0, 1) == -1) -1 else oneByte[0].toInt() and 0xff
        }

        @OptIn(ExperimentalStdlibApi::class)
        override fun read(destination: ByteArray, offset: Int, length: Int): Int {
            if (closed) throw IOException("RESOURCE_STREAM_CLOSED")
            if (offset < 0 || length < 0 || offset > destination.size - length) throw IndexOutOfBoundsException()
            if (length == 0) return 0
            if (position >= this.length) return -1
            if (bufferOffset >= buffer.size) {
                // E.g. length 300000 at position 262144 asks for min(131072, 37856) = 37856 bytes.
                val requested = minOf(131072L, this.length - position).toInt()
                val response = runBlocking(Dispatchers.IO) { fetchResourceChunk(requested) }
                // A close during the fetch discards the reply and fails the read.
                if (closed) throw IOException("RESOURCE_STREAM_CLOSED")
                request.requireCurrent()
                check(response.getLong("offset") == position)
                buffer = Base64.decode(response.getString("body"), Base64.NO_WRAP)
                // A short or long chunk fails with IllegalStateException instead of being partly
                // used.
                check(buffer.size == requested) { "RESOURCE_CHUNK_INCOMPLETE" }
                bufferOffset = 0
            }
            val copied = minOf(length, buffer.size - bufferOffset)
            buffer.copyInto(destination, offset, bufferOffset, bufferOffset + copied)
            digest?.update(destination, offset, copied)
            bufferOffset += copied
            position += copied.toLong()
            if (position == this.length) {
                // A mismatch throws on the read that delivers the final bytes, after those bytes
                // were already copied into destination.
                digest?.digest()?.toHexString()?.let { actual ->
                    check(actual == sha256) { "RESOURCE_DIGEST_MISMATCH expected=$sha256 actual=$actual url=$url" }
                }
            }
            return copied
        }

        override fun close() {
            closed = true
            activeRead?.cancel()
        }

        /**
         * Asks the master for [size] bytes from the current position of the resource (the
         * master's reply carries "offset" and the Base64 "body"). The request runs as [activeRead],
         * so close() cancels it.
         */
        private suspend fun fetchResourceChunk(size: Int): JSONObject = coroutineScope {
            val payload = JSONObject()
                .put("url", url)
                .put("sha256", sha256)
                .put("offset", position)
                .put("size", size)
            val read = async { OrderSyncTaskService.requestDeviceControl(master, action, payload, request) }
            activeRead = read
            try {
                read.await()
            } finally {
                activeRead = null
            }
        }
    }
}
