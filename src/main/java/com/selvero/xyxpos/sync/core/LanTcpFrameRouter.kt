/*
 * Runs a single-threaded NIO selector loop that accepts LAN TCP connections. It splits each
 * connection's input into newline-terminated frames, passes every frame to onFrame, and writes
 * back the handler's response. Handlers may finish on other threads, so their results go into the
 * completions queue and are applied on the loop thread by drainCompletions after a selector
 * wakeup. Each connection carries one frame at a time: read interest is off while a frame is
 * processing or a response is being written, and bytes after the newline wait in tail. Connections
 * close on error, 15 s without progress, EOF, the frame and memory limits, or loop exit.
 */
package com.selvero.xyxpos.sync.core

import com.selvero.xyxpos.core.log.CoreLogger

import java.io.ByteArrayOutputStream
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.io.use
import kotlin.text.Charsets

/**
 * isActive is polled on every loop pass and before each dispatch. onAccepted and onClosed receive
 * the raw socket of each accepted connection.
 */
internal class LanTcpFrameRouter(
    private val server: ServerSocketChannel,
    private val isActive: () -> Boolean,
    private val onAccepted: (Socket) -> Unit,
    private val onClosed: (Socket) -> Unit,
    private val onFrame: (source: String, payload: ByteArray, callback: (LanTcpFrameResult) -> Unit) -> Unit,
) {
    internal val selector = Selector.open()
    /**
     * Holds every open connection until closePending removes it. Identity checks against this map
     * drop stale completions and make repeated closes do nothing.
     */
    private val pending = linkedMapOf<SocketChannel, Pending>()
    /**
     * Sum of undispatched bytes buffered across all connections, accessed only on the loop thread,
     * and capped at 8,388,608 in consume.
     */
    private var partialBytes = 0
    /**
     * Filled from any thread by onFrame callbacks and drained only on the loop thread.
     */
    private val completions = ConcurrentLinkedQueue<Completion>()

    fun run() {
        selector.use {
            try {
                server.configureBlocking(false)
                server.register(selector, SelectionKey.OP_ACCEPT)
                val buffer = ByteBuffer.allocate(4096)
                while (isActive() && server.isOpen) {
                    drainCompletions()
                    // drainCompletions takes at most 32 entries, so leftovers trigger selectNow
                    // and are not delayed by a 250 ms wait.
                    if (completions.isEmpty()) {
                        selector.select(250)
                    } else {
                        selector.selectNow()
                    }
                    val selected = selector.selectedKeys().iterator()
                    while (selected.hasNext()) {
                        val key = selected.next()
                        // Removing the key from the selected set keeps it from being handled twice
                        // on the next pass.
                        selected.remove()
                        if (!key.isValid) continue
                        if (key.isAcceptable) {
                            acceptConnections()
                            continue
                        }
                        val state = key.attachment() as Pending
                        try {
                            // A pending response is flushed first, and reading resumes only once
                            // no response is outstanding.
                            if (key.isWritable && state.response != null) {
                                writeResponse(state)
                            }
                            if (key.isValid && key.isReadable && !state.processing && state.response == null) {
                                buffer.clear()
                                val read = state.channel.read(buffer)
                                when {
                                    read > 0 -> {
                                        state.progressNanos = System.nanoTime()
                                        // The buffer is shared by all connections, so only the
                                        // read bytes are copied out.
                                        consume(state, buffer.array().copyOf(read))
                                    }
                                    read < 0 -> {
                                        state.eof = true
                                        // At EOF, unterminated bytes are still dispatched as a
                                        // final frame, and the connection closes after its
                                        // response.
                                        if (state.bytes.size() > 0) dispatch(state) else closePending(state, null)
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            closePending(state, e)
                        }
                    }
                    drainCompletions()
                    val now = System.nanoTime()
                    // Connections with a frame in the handler are exempt, but a connection stuck
                    // writing a response is subject to the 15 s limit.
                    val timedOut = pending.values.filter {
                        !it.processing && TimeUnit.NANOSECONDS.toMillis(now - it.progressNanos) >= 15_000L
                    }
                    timedOut.toList().forEach {
                        closePending(it, SocketTimeoutException("LAN frame IO timed out"))
                    }
                }
            } finally {
                // A copy is needed because closePending removes entries from pending.
                pending.values.toList().forEach { closePending(it, null) }
                completions.clear()
            }
        }
    }

    /** Stops the loop: wakes the selector and closes it, which ends run() and its connections. */
    fun close() {
        selector.wakeup()
        selector.close()
    }

    private fun acceptConnections() {
        // At most 32 accepts happen per ready event. The accept key stays ready, so the remainder
        // is picked up on the next select.
        repeat(32) {
            val channel = server.accept() ?: return
            val state = Pending(channel)
            // Caps open connections at 128 overall and 64 per source address. For example, with 64
            // already open from one host, the next connection from that host is closed.
            if (
                pending.size >= 128 ||
                pending.values.count { it.source == state.source } >= 64
            ) {
                CoreLogger.w(
                    "LanSyncTransport",
                    "TCP 接收连接容量已满，拒绝未确认连接 source=${state.source} pending=${pending.size}",
                )
                channel.close()
                return@repeat
            }
            // The entry is stored before setup so that a failure in the catch block still runs
            // closePending and onClosed.
            pending[channel] = state
            try {
                channel.configureBlocking(false)
                onAccepted(channel.socket())
                channel.register(selector, SelectionKey.OP_READ, state)
            } catch (e: Exception) {
                closePending(state, e)
            }
        }
    }

    private class Pending(
        val channel: SocketChannel,
    ) {
        /**
         * Empty when the socket reports no remote address.
         */
        val source: String = channel.socket().inetAddress?.hostAddress.orEmpty()
        var bytes = ByteArrayOutputStream()
        var processing = false
        var tail = ByteArray(0)
        var progressNanos = System.nanoTime()
        var frames = 0
        var inFlight: ByteArray? = null
        var eof = false
        var closeAfterResponse = false
        var response: ByteBuffer? = null
    }

    // Frames are newline-delimited; bytes after the first newline are kept as the tail for the next frame.
    private fun consume(state: Pending, input: ByteArray) {
        // Only the first newline is handled here. Anything after it becomes tail and is consumed
        // after this frame's response.
        val end = input.indexOf('\n'.code.toByte())
        val limit = if (end >= 0) end + 1 else input.size
        state.bytes.write(input, 0, limit)
        partialBytes += limit
        state.tail = if (limit < input.size) input.copyOfRange(limit, input.size) else ByteArray(0)
        // The terminating newline is not counted. A 10-byte buffer ending in a newline is checked
        // as 9 bytes.
        if (state.bytes.size() - (if (end >= 0) 1 else 0) > LAN_TCP_FRAME_LIMIT_BYTES) {
            throw IllegalStateException("LAN message exceeds frame limit")
        }
        if (partialBytes > 8_388_608) {
            throw IllegalStateException("LAN partial frame memory budget exhausted bytes=$partialBytes")
        }
        if (end >= 0) {
            dispatch(state)
        } else {
            // No newline was found yet, so the connection keeps reading until one arrives.
            state.channel.keyFor(selector).interestOps(SelectionKey.OP_READ)
        }
    }

    private fun dispatch(state: Pending) {
        if (!isActive()) {
            closePending(state, null)
            return
        }
        // Clearing interest ops stops reads and writes until the completion for this frame is
        // drained.
        state.channel.keyFor(selector).interestOps(0)
        val payload = state.bytes.toByteArray()
        // The count is subtracted before the buffer is replaced, keeping partialBytes in step with
        // the buffered data.
        partialBytes -= state.bytes.size()
        state.bytes = ByteArrayOutputStream()
        state.inFlight = payload
        state.processing = true
        state.frames += 1
        // Only the first callback invocation is queued, so a handler that calls back twice cannot
        // apply two results.
        val completed = AtomicBoolean(false)
        onFrame(state.source, payload) { result ->
            if (completed.compareAndSet(false, true)) {
                completions.add(Completion(state, result))
                selector.wakeup()
            }
        }
    }

    private fun drainCompletions() {
        repeat(32) {
            val completion = completions.poll() ?: return
            val state = completion.state
            // Completions for connections that were already closed or replaced are dropped.
            if (pending[state.channel] !== state) return@repeat
            try {
                state.processing = false
                state.progressNanos = System.nanoTime()
                // A connection is closed after its 4096th frame, even if the handler wants it kept
                // open.
                state.closeAfterResponse = completion.result.closeAfterResponse ||
                    state.frames >= 4096
                val response = completion.result.response
                if (response != null && response.size > LAN_TCP_FRAME_LIMIT_BYTES) {
                    throw IllegalStateException("LAN response exceeds frame limit")
                }
                // An empty response is treated as no response, and reading continues.
                state.response = response?.takeIf { it.isNotEmpty() }?.let(ByteBuffer::wrap)
                if (state.response != null) {
                    writeResponse(state)
                } else {
                    continueReading(state)
                }
            } catch (e: Exception) {
                closePending(state, e)
            }
        }
    }

    private fun writeResponse(state: Pending) {
        val response = checkNotNull(state.response)
        if (state.channel.write(response) > 0) {
            state.progressNanos = System.nanoTime()
        }
        if (response.hasRemaining()) {
            // Write interest is set so the main loop calls writeResponse again once the socket can
            // take more data.
            state.channel.keyFor(selector).interestOps(SelectionKey.OP_WRITE)
            return
        }
        state.response = null
        continueReading(state)
    }

    private fun continueReading(state: Pending) {
        // The connection closes when requested, or at EOF once no buffered frame data remains.
        if (state.closeAfterResponse || (state.eof && state.tail.isEmpty())) {
            closePending(state, null)
            return
        }
        state.inFlight = null
        val tail = state.tail
        state.tail = ByteArray(0)
        if (tail.isEmpty()) {
            state.channel.keyFor(selector).interestOps(SelectionKey.OP_READ)
            return
        }
        // The tail may hold the next frame. consume dispatches it if a newline is present, or
        // otherwise keeps reading.
        consume(state, tail)
    }

    private fun closePending(state: Pending, cause: Exception?) {
        val closedListener = onClosed
        val channel = state.channel
        val source = state.source
        // Closing an already removed connection returns here without logging or notifying onClosed
        // again.
        if (pending.remove(channel) !== state) return
        partialBytes -= state.bytes.size()
        if (cause != null) {
            CoreLogger.e(
                "LanSyncTransport",
                "TCP 帧处理失败 source=$source frames=${state.frames} inFlight=${state.inFlight?.toString(Charsets.UTF_8).orEmpty()} partial=${state.bytes.toString(Charsets.UTF_8.name())} tail=${state.tail.toString(Charsets.UTF_8)} response=${state.response?.array()?.toString(Charsets.UTF_8).orEmpty()}",
                cause,
            )
        }
        val socket = channel.socket()
        try {
            channel.close()
        } catch (e: Exception) {
            CoreLogger.e("LanSyncTransport", "TCP 连接关闭失败 source=$source", e)
        } finally {
            // onClosed runs even if closing the channel throws.
            closedListener(socket)
        }
    }

    private class Completion(
        val state: Pending,
        val result: LanTcpFrameResult,
    )
}
