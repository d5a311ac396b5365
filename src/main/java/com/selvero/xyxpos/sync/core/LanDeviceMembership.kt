/*
 * Sends a signed device-list-changed notification to one peer over LAN and reports whether the
 * peer acknowledged it. send() checks the message and its addressing, then arms a 6-second
 * deadline on a shared daemon scheduler. Next it connects through LanMessageCodec, writes one
 * prefixed line holding the signed, encoded message, and reads a single response byte. Both the
 * deadline task and the finally block close the socket through one AtomicReference, so only the
 * first of them to run closes it.
 */
package com.selvero.xyxpos.sync.core

import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.sync.message.BusinessMessageCodec
import com.selvero.xyxpos.sync.model.SyncDeviceLocation
import com.selvero.xyxpos.sync.model.SyncMessage
import com.selvero.xyxpos.sync.model.SyncPayloadType
import com.selvero.xyxpos.sync.model.SyncPeer

import java.io.BufferedWriter
import java.io.InterruptedIOException
import java.io.OutputStreamWriter
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import org.json.JSONObject

internal object LanDeviceMembership {
    /**
     * One daemon thread schedules the deadlines of every send.
     */
    private val deadlines: ScheduledExecutorService = Executors
        .newSingleThreadScheduledExecutor(ThreadFactory { runnable ->
            Thread(runnable, "membership-deadline").apply {
                isDaemon = true
            }
        })

    fun send(
        peer: SyncPeer,
        message: SyncMessage,
        socketAddresses: List<SyncDeviceLocation>,
        security: () -> BusinessDataTransportSecurity,
        onAccepted: (String) -> Unit
    ): Boolean {
        validate(message)
        val profile = peer.profile
        // Throws IllegalArgumentException unless the message targets this peer's shop, environment
        // and serial.
        require(profile.shopId == message.shopId &&
            profile.environment == message.environment &&
            profile.sn == message.toSn
        )
        val expired = AtomicBoolean(false)
        val activeSocket = AtomicReference<Socket?>()
        // Deadline for the whole notification, connecting included.
        val deadline = deadlines.schedule(Runnable {
            expired.set(true)
            // Closing the published socket makes a blocked read on the sending thread fail, which
            // ends the send.
            runCatching { activeSocket.getAndSet(null)?.close() }
        }, 6000L, TimeUnit.MILLISECONDS)
        // Throws if the thread is interrupted or the deadline has passed, and otherwise invokes
        // security, discarding its result.
        fun validateCurrent() {
            when {
                Thread.currentThread().isInterrupted ->
                    throw InterruptedIOException("成员通知已取消")
                expired.get() ->
                    throw SocketTimeoutException("成员通知截止时间已到")
            }
            security.invoke()
        }
        return try {
            // activeSocket::set gives the deadline task a socket to close.
            val socket = LanMessageCodec.connect(
                socketAddresses,
                3000,
                ::validateCurrent,
                activeSocket::set,
                "local=${message.fromSn} target=${message.toSn} shopId=${message.shopId}"
            )
            socket.use { connection ->
                connection.soTimeout = 3000
                val writer = BufferedWriter(
                    OutputStreamWriter(connection.getOutputStream(), Charsets.UTF_8)
                )
                validateCurrent()
                writer.write(
                    "pos_device_directory_v1:${LanMessageCodec.encodeSyncMessage(Okio.sign(message, security()))}"
                )
                writer.newLine()
                writer.flush()
                // read() gives one byte (0–255) or -1 at end of stream. Only 1 counts as accepted,
                // so 0 or -1 give false.
                val response = connection.getInputStream().read()
                val accepted = response == 1
                // An acknowledgement that arrives after the deadline still throws, so onAccepted
                // is not called.
                validateCurrent()
                if (accepted) {
                    onAccepted(connection.inetAddress.hostAddress.orEmpty())
                }
                accepted
            }
        } finally {
            // false lets a deadline task that is already running finish without being interrupted.
            deadline.cancel(false)
            runCatching { activeSocket.getAndSet(null)?.close() }
        }
    }

    /**
     * Throws IllegalArgumentException unless this is a DATA payload carrying DEVICE_LIST_CHANGED.
     * Source serial and shop must match the message, and the body must hold the same sn, a
     * non-blank deviceType and channelType "LAN". A missing body key throws JSONException from
     * getString.
     */
    fun validate(message: SyncMessage) {
        val sn = message.fromSn
        val shopId = message.shopId
        require(message.payload.type == SyncPayloadType.DATA)
        val business = BusinessMessageCodec.decode(shopId, message.payload.body)
        require(business.type == BusinessMessageType.DEVICE_LIST_CHANGED)
        require(business.sourceSn == sn && business.shopId == shopId)
        val body = JSONObject(business.body)
        require(body.getString("sn") == sn)
        require(body.getString("deviceType").isNotBlank())
        require(body.getString("channelType") == "LAN")
    }
}
