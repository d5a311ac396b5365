/*
 * Fetches a public resource by URL or path, either through the handler in RxJavaPlugins.open on
 * the MASTER route or through a plain OkHttp GET. It then either returns a stream that tracks
 * progress (open) or copies the body into a temporary file (writeTo). Each request gets a Session
 * that sits in a concurrent map from construction until its first finish call. The session holds
 * the byte counters and the cancel action that acquire attaches, and requireActive turns a cancel
 * or a thread interrupt into an IOException. Any failure finishes the session as "failed" and
 * rethrows the error, and writeTo also deletes the partial file.
 */
package com.selvero.xyxpos.core.download

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.CorePublicResource
import java.io.File
import java.io.FilterInputStream
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request

/** 从 Master 或 HTTP(S) URL 获取 public 资源。 */
object CoreDownloadManager {
    /**
     * Built on first use and shared by every HTTP request.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder().build()
    }

    /** 将请求头格式化为每行一个 "name: value"。 */
    private fun headers(headers: Headers): String {
        val builder = StringBuilder()
        // Loops by index, so repeated header names each get their own line; an empty Headers gives
        // an empty string.
        for (index in 0 until headers.size) {
            builder.append(headers.name(index))
            builder.append(": ")
            builder.append(headers.value(index))
            builder.append('\n')
        }
        return builder.toString()
    }

    /**
     * The caller owns the returned stream; the session ends only at a verified end of stream, on a
     * failure, on close or on cancel. totalLength is -1 when the length is unknown.
     */
    internal fun open(urlOrPath: String, route: CoreDownloadRoute = CoreDownloadRoute.MASTER, owner: String = "public-resource"): CorePublicResource {
        val resolved = CoreNetwork.resolvePublicResourceUrl(urlOrPath)
        val session = Session(owner, resolved, target = null)
        return try {
            val raw = acquire(resolved, route, session)
            val totalLength = raw.contentLength
            session.bytes = 0L
            session.total = totalLength
            CorePublicResource(
                // 读取时把进度同步到会话，读到末尾或关闭时结束会话
                stream = object : FilterInputStream(raw.stream) {
                    // streamBytes counts the bytes handed to the caller, markedBytes saves that
                    // count for reset, and complete is set once the end of stream passes the
                    // length check.
                    private var streamBytes = 0L
                    private var markedBytes = 0L
                    private var complete = false

                    override fun read(): Int {
                        try {
                            session.requireActive()
                            val value = super.read()
                            // A single-byte read is passed on as 1 byte, or as -1 at end of
                            // stream, so measured handles both read forms the same way.
                            measured(if (value < 0) -1 else 1)
                            return value
                        } catch (throwable: Throwable) {
                            session.finish("failed", throwable)
                            throw throwable
                        }
                    }

                    // Sends this form to the three-argument read, so the cancel check and the
                    // counting live in one place.
                    override fun read(buffer: ByteArray): Int = read(buffer, 0, buffer.size)

                    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
                        try {
                            session.requireActive()
                            return super.read(buffer, offset, length).also(::measured)
                        } catch (throwable: Throwable) {
                            session.finish("failed", throwable)
                            throw throwable
                        }
                    }

                    override fun skip(byteCount: Long): Long {
                        try {
                            session.requireActive()
                            val skipped = super.skip(byteCount)
                            // Skipped bytes count as consumed, so the length checks in measured
                            // and close still match.
                            streamBytes += skipped
                            session.bytes = streamBytes
                            session.total = totalLength
                            return skipped
                        } catch (throwable: Throwable) {
                            session.finish("failed", throwable)
                            throw throwable
                        }
                    }

                    override fun mark(readLimit: Int) {
                        super.mark(readLimit)
                        markedBytes = streamBytes
                    }

                    override fun reset() {
                        super.reset()
                        // Rewinds the counter to the mark, so bytes read again after reset are not
                        // counted twice.
                        streamBytes = markedBytes
                        session.bytes = streamBytes
                        session.total = totalLength
                    }

                    override fun close() {
                        // "completed" when end of stream was verified or the count equals the
                        // known length. finish runs in finally, so the session ends even if
                        // closing throws, and finish ignores every call after the first.
                        var result = if (complete || streamBytes == totalLength) "completed" else "closed"
                        try {
                            super.close()
                        } finally {
                            session.finish(result, error = null)
                        }
                    }

                    private fun measured(length: Int) {
                        if (length < 0) {
                            // With a known length, end of stream must land exactly on it: with
                            // total 1000 and -1 after 900 bytes, this throws, and the calling read
                            // finishes the session as failed. An unknown length (-1) accepts any
                            // count.
                            if (totalLength >= 0 && streamBytes != totalLength) {
                                throw IllegalStateException("DOWNLOAD_INCOMPLETE")
                            }
                            complete = true
                            session.finish("completed", error = null)
                        } else {
                            streamBytes += length
                            session.bytes = streamBytes
                            session.total = totalLength
                        }
                    }
                },
                contentLength = totalLength,
                cancel = session::cancel,
            )
        } catch (throwable: Throwable) {
            // Failures inside acquire also end the session before rethrowing.
            session.finish("failed", throwable)
            throw throwable
        }
    }

    fun writeTo(
        urlOrPath: String,
        temporary: File,
        owner: String,
        route: CoreDownloadRoute = CoreDownloadRoute.MASTER,
        maxBytes: Long = Long.MAX_VALUE,
        onStart: (Long) -> Unit = {},
        onTick: () -> Unit = {},
    ) {
        val resolved = CoreNetwork.resolvePublicResourceUrl(urlOrPath)
        val session = Session(owner, resolved, temporary.absolutePath)
        try {
            val resource = acquire(resolved, route, session)
            resource.stream.use {
                val total = resource.contentLength
                if (total > maxBytes || total > maxBytes) throw IllegalStateException("DOWNLOAD_TOO_LARGE")
                // The counters restart here because acquire does not set them.
                session.bytes = 0L
                session.total = total
                var written = 0L
                onStart(total)
                var lastProgress = 0L
                temporary.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // Checks for cancellation before every chunk of up to 64 KiB; onTick gives
                        // the caller its own hook at the same point.
                        session.requireActive()
                        onTick()
                        val count = resource.stream.read(buffer)
                        if (count < 0) break
                        written += count
                        // The limit is also enforced while streaming because the length may be -1.
                        // With maxBytes at 100 KiB and no length, the second 64 KiB chunk brings
                        // written to 128 KiB and throws before that chunk is written.
                        if (written > maxBytes) throw IllegalStateException("DOWNLOAD_TOO_LARGE")
                        output.write(buffer, 0, count)
                        session.bytes = written
                        session.total = total
                        val now = System.nanoTime()
                        if (now - lastProgress >= TimeUnit.SECONDS.toNanos(1)) lastProgress = now
                    }
                    // An empty body always fails, and a known length must match the written count
                    // exactly.
                    if (written <= 0L || resource.contentLength >= 0 && written != resource.contentLength) {
                        throw IllegalStateException("DOWNLOAD_INCOMPLETE")
                    }
                    session.requireActive()
                    onTick()
                    // Forces the bytes to storage before the session is recorded as completed.
                    output.fd.sync()
                }
            }
            session.finish("completed", error = null)
        } catch (throwable: Throwable) {
            // Removes the partial file on any failure. If the delete fails, the original exception
            // is still rethrown.
            if (temporary.exists() && !temporary.delete()) {
                w("CoreDownload", "下载残片清理失败 path=$temporary", null)
            }
            session.finish("failed", throwable)
            throw throwable
        }
    }

    /**
     * On the MASTER route, a non-null result from RxJavaPlugins.open wins. If there is none and
     * isBoundSlave returns true, this fails rather than fall back to HTTP. Every other case uses
     * HTTP.
     */
    private fun acquire(url: String, route: CoreDownloadRoute, session: Session): CorePublicResource {
        session.requireActive()
        if (route == CoreDownloadRoute.MASTER) {
            RxJavaPlugins.open?.invoke(url)?.let { resource ->
                session.attachCancel(resource.cancel)
                return try {
                    session.requireActive()
                    resource
                } catch (throwable: Throwable) {
                    // The caller never receives this resource, so its stream is closed here.
                    resource.stream.close()
                    throw throwable
                }
            }
            if (RxJavaPlugins.isBoundSlave?.invoke() == true) {
                throw IllegalStateException("MASTER_UNAVAILABLE")
            }
        }
        val call = client.newCall(Request.Builder().get().url(url).build())
        // Attached before the blocking execute, so a cancel from another thread can abort the
        // call.
        session.attachCancel(call::cancel)
        val response = call.execute()
        // A non-2xx status closes the response and puts the code in the message, e.g. 404 gives
        // PUBLIC_RESOURCE_HTTP_404.
        if (!response.isSuccessful) {
            val code = response.code
            response.close()
            throw IOException("PUBLIC_RESOURCE_HTTP_$code")
        }
        val body = response.body ?: run {
            response.close()
            throw IllegalStateException("DOWNLOAD_EMPTY_BODY")
        }
        // OkHttp reports -1 as contentLength when the length is unknown.
        return CorePublicResource(body.source().inputStream(), body.contentLength(), call::cancel)
    }

    private class Session(val owner: String, val url: String, val target: String?) {
        val id: String = UUID.randomUUID().toString()
        val ended = AtomicBoolean(false)
        val cancelled = AtomicBoolean(false)
        /**
         * Volatile because cancel and the progress fields may be touched from threads other than
         * the reading one.
         */
        @Volatile var cancelAction: () -> Unit = {}
        @Volatile var bytes: Long = 0
        @Volatile var total: Long = -1

        init {
            // Registered on construction and removed only by finish.
            sessions[id] = this
            i("下载开始 id=$id owner=$owner url=$url target=$target")
        }

        fun attachCancel(action: () -> Unit) {
            cancelAction = action
            // Covers a cancel that arrived before any action was attached.
            if (cancelled.get()) action()
        }

        fun cancel() {
            cancelled.set(true)
            try {
                cancelAction()
            } finally {
                // In finally, so the session ends even if the cancel action throws.
                finish("cancelled", error = null)
            }
        }

        fun finish(result: String, error: Throwable?) {
            // Only the first finish logs and deregisters. After a cancel, a later read failure is
            // not logged again, because "cancelled" was already recorded.
            if (!ended.compareAndSet(false, true)) return
            // Removes the entry only while it still maps to this session.
            sessions.remove(id, this)
            val snapshot = "下载结束 id=$id owner=$owner result=$result url=$url target=$target bytes=$bytes/$total"
            if (error == null) i(snapshot) else {
                CoreLogger.e("CoreDownload", snapshot, error)
                CoreLogger.network("CoreDownload", "[ERROR] $snapshot\n${error.stackTraceToString().takeIf(String::isNotEmpty).orEmpty()}")
            }
        }

        @Throws(IOException::class)
        fun requireActive() {
            // isInterrupted leaves the interrupt flag set, so the flag still reaches the caller's
            // thread.
            if (cancelled.get() || Thread.currentThread().isInterrupted) {
                throw IOException("DOWNLOAD_CANCELLED id=$id")
            }
        }
    }

    private val sessions = ConcurrentHashMap<String, Session>()
}
