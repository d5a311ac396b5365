/*
 * Runs a standalone UDP discovery responder. open binds a non-blocking datagram channel on the
 * configured broadcast port and hands it, with a selector, to a single-thread executor that runs
 * serve until close. serve decodes each datagram as a discovery request against the current local
 * profile. When the shop and role rules allow, it replies to the sender with this device's peer
 * record, which points at the TCP port. open and close swap localProfile and localLocation while
 * serve reads them for each packet, and socketIoLock keeps channel receive, send and close from
 * interleaving.
 */
package com.selvero.xyxpos.sync.core

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.XLog
import com.selvero.xyxpos.sync.model.LanSyncConfig
import com.selvero.xyxpos.sync.model.SyncDeviceLocation
import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import com.selvero.xyxpos.sync.model.SyncPeer
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ClosedChannelException
import java.nio.channels.ClosedSelectorException
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class LanDiscoveryResponder(@JvmField val config: LanSyncConfig) {
    /**
     * The serve thread reads this on every datagram; when it is null the packet is skipped rather
     * than answered.
     */
    @Volatile
    @JvmField
    var localLocation: SyncDeviceLocation? = null

    @Volatile
    @JvmField
    var localProfile: SyncDeviceProfile? = null

    /**
     * Gates both open and serve: open builds resources only when it flips this from false to true,
     * and serve stops once it reads false.
     */
    @JvmField
    val running = AtomicBoolean(false)

    /**
     * open replaces this after close has shut it down, so one instance can be opened again.
     */
    @Volatile
    @JvmField
    var executor: ExecutorService = Executors.newSingleThreadExecutor()

    internal val discoveryDecodeFailureLog = Logger { System.currentTimeMillis() }

    /**
     * Held around receive, send and close of the channel and socket, so a close never lands in the
     * middle of a packet operation.
     */
    @JvmField
    val socketIoLock = Any()

    @JvmField
    var channel: DatagramChannel? = null

    @JvmField
    var selector: Selector? = null

    @JvmField
    var socket: DatagramSocket? = null

    fun close() {
        // Cleared first so that serve, once the selector step below wakes it, sees the stop and
        // breaks instead of looping.
        running.set(false)
        val profile = localProfile
        val detail = "sn=${profile?.sn} broadcastPort=${config.broadcastPort}"
        val datagramSocket = socket
        val datagramChannel = channel
        val currentSelector = selector
        localProfile = null
        localLocation = null
        // Each resource is released as its own step so one failing close does not skip the others.
        val steps = listOf(
            "selector" to {
                // Wakes any thread blocked on this selector before closing it; the field is
                // cleared only if it still holds this selector.
                currentSelector?.wakeup()
                currentSelector?.close()
                if (selector === currentSelector) selector = null
            },
            "socket" to {
                synchronized(socketIoLock) {
                    datagramSocket?.close()
                    if (socket === datagramSocket) socket = null
                }
            },
            "channel" to {
                synchronized(socketIoLock) {
                    datagramChannel?.close()
                    if (channel === datagramChannel) channel = null
                }
            },
            "executor" to { executor.shutdownNow() },
        )
        Trace.runIndependentSyncSteps(steps) { step, error ->
            CoreLogger.w("LanDiscoveryResponder", "close $step failed $detail\n${error.stackTraceToString()}")
        }
        CoreLogger.i("DeviceDiscoveryTrace", "standalone_listener_close")
    }

    fun open(profile: SyncDeviceProfile, location: SyncDeviceLocation): Boolean {
        localProfile = profile
        localLocation = location
        // A second open while running only refreshes the profile and location that serve answers
        // with, and reports success.
        if (!running.compareAndSet(false, true)) {
            return true
        }
        try {
            val open = DatagramChannel.open()
            channel = open
            open.configureBlocking(false)
            val datagramSocket = open.socket()
            datagramSocket.reuseAddress = true
            datagramSocket.broadcast = true
            datagramSocket.bind(InetSocketAddress(config.broadcastPort))
            socket = datagramSocket
            val openedSelector = Selector.open()
            selector = openedSelector
            open.register(openedSelector, SelectionKey.OP_READ)
            // After close, shutdownNow leaves an executor that would reject execute, so a new one
            // is made here.
            if (executor.isShutdown) executor = Executors.newSingleThreadExecutor()
            executor.execute { serve(open, openedSelector) }
            CoreLogger.i(
                "DeviceDiscoveryTrace",
                "standalone_listener_open sn=${profile.sn} shop=${profile.shopId} isHost=${profile.isHost} type=${profile.deviceType} address=${location.address}:${config.tcpPort} broadcastPort=${config.broadcastPort}",
            )
            return true
        } catch (error: Throwable) {
            // close runs each of its steps on its own; anything it still throws is attached to the
            // original error so that error is not hidden.
            running.set(false)
            try {
                close()
            } catch (closeError: Throwable) {
                if (closeError !== error) {
                    error.addSuppressed(closeError)
                }
            }
            CoreLogger.e(
                "LanDiscoveryResponder",
                "open standalone UDP discovery responder failed profile=$profile location=$location config=$config",
                error,
            )
            return false
        }
    }

    /**
     * Answers discovery requests with this device's profile while the responder runs. A host also
     * confirms credential probes from its own shop; requests from itself, without a shop or from
     * an incompatible shop get no answer.
     */
    private fun serve(channel: DatagramChannel, selector: Selector) {
        // receive cuts a datagram longer than 4096 bytes down to the buffer's size.
        val buffer = ByteBuffer.allocate(4096)
        while (running.get() && channel.isOpen && selector.isOpen) {
            try {
                selector.select()
                if (!running.get()) break
                // The selector never removes keys from its selected set by itself, so they are
                // cleared on each pass.
                selector.selectedKeys().clear()
                buffer.clear()
                val sender = synchronized(socketIoLock) {
                    // In non-blocking mode receive gives null when nothing is waiting, which skips
                    // to the next select.
                    if (channel.isOpen) channel.receive(buffer) as? InetSocketAddress else null
                } ?: continue
                val body = String(buffer.array(), 0, buffer.position(), Charsets.UTF_8)
                val profile = localProfile ?: continue
                val location = localLocation ?: continue
                val decoded = runCatching {
                    LanMessageCodec.decodeObservedDiscovery(profile.shopId, body, profile.environment)
                }
                val request = decoded.getOrNull()
                if (request == null) {
                    decoded.exceptionOrNull()?.let { throwable ->
                        discoveryDecodeFailureLog.rejected(sender.address.hostAddress.orEmpty(), sender.port, body, throwable)
                    }
                    continue
                }
                // Ignores its own echo and any request that names no shop.
                if (request.sn == profile.sn || request.shopId <= 0L) continue
                // An unbound device (shopId 0) answers a request from shop 7, while a device bound
                // to shop 7 ignores a request from shop 8.
                if (!XLog.isDiscoveryShopCompatible(profile.shopId, request.shopId)) continue
                val credentialProbe = request.credentialProbe
                // Only a host of the same shop answers a credential probe, so a non-host of shop
                // 7, or a host of shop 0 that gets a probe from shop 7, stays silent.
                if (credentialProbe != null && !(profile.isHost == true && request.shopId == profile.shopId)) continue
                // The advertised location keeps its address but takes the TCP port, where peers
                // connect next.
                val localPeer = SyncPeer(profile, location.copy(port = config.tcpPort))
                val response = JSONObject(true).apply {
                    put("kind", "discovery_response")
                    // The peer is serialized and parsed back, so it nests in the response as an
                    // object rather than as a string.
                    put("peer", JSON.parseObject(JSON.toJSONString(localPeer)))
                    credentialProbe?.let { put("credentialProbe", it) }
                }
                val bytes = LanSha256Integrity.protect(response, "discovery_response").toByteArray(Charsets.UTF_8)
                synchronized(socketIoLock) {
                    if (channel.isOpen) channel.send(ByteBuffer.wrap(bytes), sender)
                }
                CoreLogger.i(
                    "DeviceDiscoveryTrace",
                    "standalone_listener_response toSn=${request.sn} target=${sender.address.hostAddress}:${sender.port} local=${profile.sn}/${profile.isHost}",
                )
            } catch (closed: ClosedSelectorException) {
                break
            } catch (closed: ClosedChannelException) {
                break
            } catch (throwable: Throwable) {
                // An error that comes after close is treated as shutdown; any other error is
                // logged and the loop keeps serving.
                if (!running.get()) break
                CoreLogger.e("LanDiscoveryResponder", "handle standalone discovery request failed", throwable)
            }
        }
    }
}
