/*
 * Runs one device's LAN sync endpoint. A TCP listener routes each received frame by its prefix to
 * a presence, control or business dispatcher. A UDP listener answers discovery broadcasts. An
 * outbound sender writes a sequence of messages over one TCP connection under a deadline. open()
 * binds both listeners and starts their loops on single-thread executors, close() tears everything
 * down, and recoverListeners() rebinds whichever loop has stopped. A generation counter is bumped
 * by every open and close and captured by each loop and send, so work begun under an older
 * generation stops or is refused. The local profile, location and receiver callbacks are shared
 * state: the loops read them, and open, updateLocalDevice and close replace them.
 */
package com.selvero.xyxpos.sync.core


import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.log.CoreErrorLogStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.metrics.LanLinkHealthMetrics
import com.selvero.xyxpos.sync.model.LanSyncConfig
import com.selvero.xyxpos.sync.model.SyncDeviceLocation
import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import com.selvero.xyxpos.sync.model.SyncMessage
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.XLog

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.ServerSocketChannel
import java.security.NoSuchAlgorithmException
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import kotlin.coroutines.EmptyCoroutineContext
import kotlin.text.Charsets
import com.selvero.xyxpos.sync.core.LanMessageCodec.newTcpReceiveDispatcher
import java.util.concurrent.RejectedExecutionException

/**
 * Owns the sockets, executors and dispatchers of one LAN endpoint; it can be opened again after
 * close because open replaces any shut-down executor and every dispatcher.
 */
internal class LanSyncTransport(
    private val config: LanSyncConfig,
) {
    /**
     * Set by open before any socket is bound and cleared first by close; sends and
     * recoverListeners return early while it is false.
     */
    internal val running = AtomicBoolean(false)
    /**
     * Each flag is true from the start of a loop until that loop exits while still current;
     * recoverListeners reads them to decide which listener to rebind.
     */
    private val tcpAcceptLoopAlive = AtomicBoolean(false)
    private val udpDiscoveryLoopAlive = AtomicBoolean(false)
    /**
     * A var because prepareExecutorsForOpen swaps in a new executor once close has shut this one
     * down.
     */
    internal var tcpAcceptExecutor =
        Executors.newSingleThreadExecutor(namedThreadFactory("lan-accept"))
    internal var udpDiscoveryExecutor =
        Executors.newSingleThreadExecutor(namedThreadFactory("lan-discovery"))
    /**
     * Separate dispatchers keep presence probes, control or directory notices and business
     * messages from queuing behind one another; all three are closed and recreated on every open.
     */
    internal var tcpReceiveDispatcher = newTcpReceiveDispatcher()
    internal var tcpPresenceDispatcher = newTcpReceiveDispatcher()
    internal var tcpControlDispatcher = newTcpReceiveDispatcher()
    /**
     * One thread runs the deadline tasks that close a send socket when its budget runs out;
     * removeOnCancelPolicy drops a cancelled deadline from the queue instead of keeping it until
     * its delay ends.
     */
    internal var sendDeadlineExecutor = ScheduledThreadPoolExecutor(
        1,
        namedThreadFactory("lan-send-deadline"),
    ).apply { removeOnCancelPolicy = true }
    /**
     * Set views over concurrent maps, so sender threads, the deadline thread, the router callbacks
     * and close can add and remove sockets without extra locking; close closes every socket still
     * listed.
     */
    internal val activeSendSockets = Collections.newSetFromMap(ConcurrentHashMap<Socket, Boolean>())
    internal val activeReceiveSockets = Collections.newSetFromMap(ConcurrentHashMap<Socket, Boolean>())
    /**
     * Mismatch warnings are keyed per environment and shop pair; close clears its states under its
     * lock, so a reopened transport starts with no suppressed keys.
     */
    private val shopMismatchLogLimiter = SyncLogRateLimiter(60_000L)
    private val discoveryDecodeFailureLog = Logger { System.currentTimeMillis() }
    /**
     * Null before open and after close; the loops and handleTcpFrame skip a packet or return a
     * closing result while either is null.
     */
    private var localProfile: SyncDeviceProfile? = null
    private var localLocation: SyncDeviceLocation? = null
    private var membershipReceiver: ((SyncMessage, String) -> Unit)? = null
    private var messageReceiver: ((SyncMessage) -> Unit)? = null
    private var peerDiscoveredReceiver: ((SyncPeer) -> Unit)? = null
    /**
     * Incremented by open and by close; a loop or send keeps the value it started with and treats
     * itself as stale once the two differ.
     */
    private val transportGeneration = AtomicLong()
    /**
     * Serializes receive, send and close on the UDP channel, so the socket is not closed in the
     * middle of a receive or send.
     */
    private val udpIoLock = Any()

    /**
     * Volatile because the accept loop, the discovery loop, send threads and the synchronized
     * methods read these references on different threads.
     */
    @Volatile
    internal var tcpServerSocket: ServerSocket? = null

    @Volatile
    internal var tcpFrameRouter: LanTcpFrameRouter? = null

    @Volatile
    internal var udpSocket: DatagramSocket? = null

    @Volatile
    internal var udpSelector: Selector? = null

    /**
     * Stores the profile, location and receiver before checking running, so a second call on an
     * open transport still replaces them and then only warns. Otherwise it binds TCP on
     * config.tcpPort with a backlog of 32 and a non-blocking UDP channel on config.broadcastPort,
     * registers the channel on a new selector and starts both loops. Any failure clears running,
     * closes all resources and rethrows.
     */
    @Synchronized
    fun open(
        localProfile: SyncDeviceProfile,
        localLocation: SyncDeviceLocation,
        messageReceiver: ((SyncMessage) -> Unit)?,
    ) {
        this.localProfile = localProfile
        this.localLocation = localLocation
        this.messageReceiver = messageReceiver
        if (running.get()) {
            CoreLogger.w("LanSyncTransport", "lan transport already opened")
            return
        }
        prepareExecutorsForOpen()
        running.set(true)
        // Captured once and handed to both loops; the next close increments it, which marks these
        // loops as stale.
        val generation = transportGeneration.incrementAndGet()
        try {
            tcpServerSocket = ServerSocketChannel.open().socket().apply {
                // Published before binding so that close() also releases a socket whose bind failed.
                tcpServerSocket = this
                reuseAddress = true
                bind(InetSocketAddress(config.tcpPort), 32)
            }
            val udpChannel = DatagramChannel.open()
            // udpSocket is published before configuring and binding, so close can still release
            // the channel if a later step throws.
            val datagramSocket = udpChannel.socket().apply {
                udpSocket = this
            }
            udpChannel.configureBlocking(false)
            datagramSocket.broadcast = true
            datagramSocket.bind(InetSocketAddress(config.broadcastPort))
            val selector = Selector.open()
            udpSelector = selector
            // Only OP_READ is registered, so the discovery loop wakes only for incoming datagrams
            // or a wakeup.
            udpChannel.register(selector, SelectionKey.OP_READ)
            startTcpAcceptLoop(generation)
            startUdpDiscoveryLoop(generation, udpChannel, selector)
            CoreLogger.i(
                "LanSyncTransport",
                "lan transport opened tcpPort=${config.tcpPort}, broadcastPort=${config.broadcastPort}, sn=${localProfile.sn}",
            )
            CoreLogger.i(
                "DeviceDiscoveryTrace",
                "listener_open sn=${localProfile.sn} shop=${localProfile.shopId} isHost=${localProfile.isHost} type=${localProfile.deviceType} address=${localLocation.address}:${config.tcpPort} broadcastPort=${config.broadcastPort}",
            )
        } catch (throwable: Throwable) {
            // running is cleared before close so that no loop started above treats itself as
            // current while resources are released.
            running.set(false)
            close()
            CoreLogger.e("LanSyncTransport", "open lan transport failed", throwable)
            throw throwable
        }
    }

    /**
     * Executors are recreated only when they were shut down, but the three dispatchers are always
     * closed and replaced, so no task queued under a previous open runs under the new one.
     */
    private fun prepareExecutorsForOpen() {
        if (tcpAcceptExecutor.isShutdown) {
            tcpAcceptExecutor = Executors.newSingleThreadExecutor(namedThreadFactory("lan-accept"))
        }
        if (udpDiscoveryExecutor.isShutdown) {
            udpDiscoveryExecutor = Executors.newSingleThreadExecutor(namedThreadFactory("lan-discovery"))
        }
        tcpReceiveDispatcher.close()
        tcpReceiveDispatcher = newTcpReceiveDispatcher()
        tcpPresenceDispatcher.close()
        tcpPresenceDispatcher = newTcpReceiveDispatcher()
        tcpControlDispatcher.close()
        tcpControlDispatcher = newTcpReceiveDispatcher()
        if (sendDeadlineExecutor.isShutdown) {
            sendDeadlineExecutor = ScheduledThreadPoolExecutor(
                1,
                namedThreadFactory("lan-send-deadline"),
            ).apply { removeOnCancelPolicy = true }
        }
    }

    /**
     * Rebinds the TCP listener when its loop has stopped or its server socket is closed. Then it
     * rebinds the UDP listener when its loop has stopped, its socket is closed or its selector is
     * closed. The current generation is reused so the new loops count as current. Each half has
     * its own catch, so a failed TCP rebind still lets the UDP check run, and a failure leaves the
     * alive flag false for the next call to retry.
     */
    @Synchronized
    fun recoverListeners() {
        if (!running.get()) return
        val generation = transportGeneration.get()
        val local = localProfile
        val scope = "sn=${local?.sn} shopId=${local?.shopId} generation=$generation tcpPort=${config.tcpPort} broadcastPort=${config.broadcastPort}"
        // A null server socket makes the comparison false, so a missing socket also counts as
        // unhealthy.
        val tcpHealthy = tcpAcceptLoopAlive.get() && tcpServerSocket?.isClosed == false
        if (!tcpHealthy) {
            try {
                // The old router's selector is woken and closed so a thread blocked in select on
                // it returns before the port is bound again.
                tcpFrameRouter?.apply {
                    selector.wakeup()
                    selector.close()
                }
                tcpServerSocket?.close()
                val nextSocket = ServerSocketChannel.open().socket().apply {
                    tcpServerSocket = this
                    reuseAddress = true
                    bind(InetSocketAddress(config.tcpPort), 32)
                }
                tcpServerSocket = nextSocket
                startTcpAcceptLoop(generation)
                CoreLogger.i("LanSyncTransport", "TCP监听恢复 $scope")
            } catch (exception: Exception) {
                tcpAcceptLoopAlive.set(false)
                CoreLogger.e("LanSyncTransport", "TCP监听恢复失败，等待下一轮发现 $scope", exception)
            }
        }

        // As with TCP, a missing socket or selector makes the UDP listener unhealthy.
        val udpHealthy = udpDiscoveryLoopAlive.get() &&
            udpSocket?.isClosed == false &&
            udpSelector?.isOpen == true
        if (udpHealthy) return
        try {
            udpSelector?.wakeup()
            udpSelector?.close()
            // Closing under udpIoLock waits for any receive or send still running on the old
            // channel.
            synchronized(udpIoLock) { udpSocket?.close() }
            val udpChannel = DatagramChannel.open()
            val datagramSocket = udpChannel.socket().apply {
                udpSocket = this
            }
            udpChannel.configureBlocking(false)
            datagramSocket.broadcast = true
            datagramSocket.bind(InetSocketAddress(config.broadcastPort))
            val selector = Selector.open()
            udpSelector = selector
            udpChannel.register(selector, SelectionKey.OP_READ)
            startUdpDiscoveryLoop(generation, udpChannel, selector)
            CoreLogger.i("LanSyncTransport", "UDP监听恢复 $scope")
        } catch (exception: Exception) {
            udpDiscoveryLoopAlive.set(false)
            CoreLogger.e("LanSyncTransport", "UDP监听恢复失败，等待下一轮发现 $scope", exception)
        }
    }

    /**
     * Clears running and both alive flags and bumps the generation first, so every loop and send
     * started earlier sees itself as stale. It then drops the profile, location, message receiver
     * and peer receiver. The resources are gathered as named steps: router, server and UDP
     * sockets, then tracked send and receive sockets, then executors and dispatchers.
     */
    @Synchronized
    fun close() {
        running.set(false)
        tcpAcceptLoopAlive.set(false)
        udpDiscoveryLoopAlive.set(false)
        transportGeneration.incrementAndGet()
        // Read before the profile is cleared, so the failure logs can still name the device.
        val closingSn = localProfile?.sn
        val closingScope = "sn=$closingSn tcpPort=${config.tcpPort} broadcastPort=${config.broadcastPort}"
        synchronized(shopMismatchLogLimiter.lock) {
            shopMismatchLogLimiter.states.clear()
        }
        localProfile = null
        localLocation = null
        messageReceiver = null
        peerDiscoveredReceiver = null
        val resources = mutableListOf<Pair<String, Any?>>()
        // it::close is bound now, so the step closes the instance seen at this moment even if the
        // field is later replaced.
        tcpFrameRouter?.let { resources += "frameRouter" to it::close }
        tcpServerSocket?.let { resources += "tcpServer" to it::close }
        udpSelector?.let { resources += "udpSelector" to it::close }
        udpSocket?.let { socket -> resources += "udp" to { synchronized(udpIoLock) { socket.close() } } }
        // Each tracked socket becomes its own step, so one failing close does not leave the others
        // open; the step also removes the socket from its set.
        activeSendSockets.forEach { socket ->
            resources += "sendSocket:$socket" to {
                socket.close()
                activeSendSockets.remove(socket)
            }
        }
        activeReceiveSockets.forEach { socket ->
            resources += "receiveSocket:$socket" to {
                socket.close()
                activeReceiveSockets.remove(socket)
            }
        }
        // shutdownNow interrupts the loop threads; these steps run after the sockets and selector
        // are closed, by which point loops blocked in I/O have already been woken.
        resources += "acceptExecutor" to { tcpAcceptExecutor.shutdownNow() }
        resources += "discoveryExecutor" to { udpDiscoveryExecutor.shutdownNow() }
        resources += "receiveDispatcher" to { tcpReceiveDispatcher.close() }
        resources += "presenceDispatcher" to { tcpPresenceDispatcher.close() }
        resources += "controlDispatcher" to { tcpControlDispatcher.close() }
        resources += "deadlineExecutor" to { sendDeadlineExecutor.shutdownNow() }
        // Each step runs even if an earlier one fails.
        Trace.runIndependentSyncSteps(resources) { step: String, error: Throwable ->
            CoreLogger.w(
                "LanSyncTransport",
                "close $step failed $closingScope\n${error.stackTraceToString()}",
            )
        }
        CoreLogger.i("LanSyncTransport", "lan transport closed")
    }

    /**
     * Replaces the profile and location used by later frames, sends and discovery answers without
     * rebinding any socket.
     */
    fun updateLocalDevice(
        localProfile: SyncDeviceProfile,
        localLocation: SyncDeviceLocation,
    ) {
        this.localProfile = localProfile
        this.localLocation = localLocation
    }

    /**
     * Gets each peer registered by the discovery loop; close resets it to null.
     */
    fun setPeerDiscoveredListener(listener: ((SyncPeer) -> Unit)?) {
        peerDiscoveredReceiver = listener
    }

    /**
     * Gets each accepted directory message with its sender address; if it is null when such a
     * frame arrives, checkNotNull throws and the frame gets a closing result.
     */
    fun setMembershipDirectoryReceiver(listener: ((SyncMessage, String) -> Unit)?) {
        membershipReceiver = listener
    }

    /**
     * For example, a loop started with generation 3 stops once close moves the counter to 4, and
     * every check fails while running is false.
     */
    internal fun isGenerationActive(generation: Long): Boolean =
        running.get() && transportGeneration.get() == generation

    /**
     * Builds a router over the current server channel whose callbacks check the captured
     * generation, track accepted sockets and pass each frame to dispatchTcpFrame, then runs it on
     * the accept executor. When run returns or throws, the alive flag is cleared only if the
     * generation and router are still current, so an old router ending late does not mark a
     * freshly recovered loop as dead.
     */
    @Throws(IOException::class)
    private fun startTcpAcceptLoop(generation: Long) {
        tcpAcceptLoopAlive.set(true)
        // checkNotNull throws IllegalStateException when tcpServerSocket is null or has no
        // channel; sockets here come from ServerSocketChannel.
        val serverChannel = checkNotNull(tcpServerSocket?.channel)
        val router = LanTcpFrameRouter(
            serverChannel,
            { isGenerationActive(generation) },
            { socket: Socket -> activeReceiveSockets += socket },
            { socket: Socket -> activeReceiveSockets -= socket },
            { sourceAddress: String, payload: ByteArray, callback: (LanTcpFrameResult) -> Unit ->
                dispatchTcpFrame(generation, sourceAddress, payload, callback)
            },
        )
        tcpFrameRouter = router
        tcpAcceptExecutor.execute {
            try {
                router.run()
            } finally {
                synchronized(this@LanSyncTransport) {
                    if (transportGeneration.get() == generation && tcpFrameRouter === router) {
                        tcpAcceptLoopAlive.set(false)
                    }
                }
            }
        }
    }

    /**
     * Hands a received line to the dispatcher of its traffic class (presence probes, control and
     * directory notices, business messages), so slow business handling never delays a probe.
     * A frame that fails is answered by closing the connection.
     */
    private fun dispatchTcpFrame(
        generation: Long,
        sourceAddress: String,
        payload: ByteArray,
        callback: (LanTcpFrameResult) -> Unit,
    ) {
        // Trailing newlines and carriage returns are stripped before the prefix tests and before
        // decoding.
        val body = payload.toString(Charsets.UTF_8).trimEnd('\n', '\r')
        // Directory frames match only as a prefix, but control frames match anywhere in the body.
        // For example, pos_presence_v1:{...} goes to the presence dispatcher, and a body with
        // neither marker goes to the business dispatcher.
        val dispatcher = when {
            body.startsWith("pos_presence_v1:") -> tcpPresenceDispatcher
            body.startsWith("pos_device_directory_v1:") || body.contains("pos_control_v1:") -> tcpControlDispatcher
            else -> tcpReceiveDispatcher
        }
        // An exception from handleTcpFrame is logged and becomes the same closing result used for
        // rejected frames.
        val task = Runnable {
            val result = runCatching { handleTcpFrame(generation, body, sourceAddress) }
                .getOrElse { throwable ->
                    CoreLogger.w(
                        "LanSyncTransport",
                        "TCP帧处理失败 source=$sourceAddress\n${throwable.stackTraceToString()}",
                    )
                    LanTcpFrameResult(null, true)
                }
            callback(result)
        }
        try {
            dispatcher.dispatch(EmptyCoroutineContext, task)
        } catch (exception: RejectedExecutionException) {
            callback(LanTcpFrameResult(null, true))
        }
    }

    /**
     * Signs each message with the security it is paired with and sends them all over one
     * connection to the first reachable location; onConnected gets the address that answered.
     */
    fun sendSequence(
        peer: SyncPeer,
        locations: List<SyncDeviceLocation>,
        frames: Sequence<Pair<SyncMessage, BusinessDataTransportSecurity>>,
        timeoutMillis: Long,
        onConnected: (String) -> Unit,
    ): Boolean = sendSequenceToLocations(
        locations.ifEmpty { listOf(peer.location) },
        frames.map { (message, security) -> Okio.sign(message, security) },
        timeoutMillis,
        { location -> onConnected(location.address) },
        {},
    )

    /**
     * Runs on a dispatcher thread and returns optional reply bytes plus a flag. Stale generations,
     * directory frames and presence frames return true. Business frames return null and false
     * whether they were delivered, dropped for scope, blank or failed to parse.
     */
    @Throws(NoSuchAlgorithmException::class)
    internal fun handleTcpFrame(generation: Long, body: String, sourceAddress: String): LanTcpFrameResult {
        if (!isGenerationActive(generation)) return LanTcpFrameResult(null, true)

        // A directory notice is accepted only when its environment and shop match the local
        // profile; an accepted notice is answered with the single byte 1.
        if (body.startsWith("pos_device_directory_v1:")) {
            val directoryMessage = LanMessageCodec.decodeSyncMessage(body.removePrefix("pos_device_directory_v1:"))
            val scope = localProfile ?: return LanTcpFrameResult(null, true)
            if (directoryMessage.environment != scope.environment || directoryMessage.shopId != scope.shopId) {
                return LanTcpFrameResult(null, true)
            }
            checkNotNull(membershipReceiver).invoke(directoryMessage, sourceAddress)
            return LanTcpFrameResult(byteArrayOf(1), true)
        }

        // The envelope carries id, target and a protected requester. The requester must pass
        // LanSha256Integrity.verify with the label discovery, have kind discovery, be accepted by
        // XLog.isSameSyncScope and name this device's sn as target. A failed require throws and
        // the frame gets a closing result.
        if (body.startsWith("pos_presence_v1:")) {
            val profile = localProfile ?: return LanTcpFrameResult(null, true)
            val location = localLocation ?: return LanTcpFrameResult(null, true)
            val localPeer = SyncPeer(profile, location)
            val envelopeObject = JSON.parseObject(body.removePrefix("pos_presence_v1:"))
            val requestObject = LanSha256Integrity.verify(envelopeObject.getString("requester"), "discovery")
            require(requestObject.getString("kind") == "discovery") { "局域网发现请求类型无效" }
            val request = LanMessageCodec.parseDiscovery(requestObject)
            require(XLog.isSameSyncScope(profile, request.requester.profile) && envelopeObject.getString("target") == profile.sn)
            val responseBytes = LanSha256Integrity.protect(
                JSONObject(true).apply {
                    put("kind", "discovery_response")
                    put("peer", JSON.parseObject(JSON.toJSONString(localPeer)))
                },
                "discovery_response",
            ).toByteArray(Charsets.UTF_8)
            // The protected response is embedded as a string rather than an object, so its text
            // reaches the requester exactly as protect produced it; the trailing newline ends the
            // reply line.
            val response = JSONObject().apply {
                put("id", envelopeObject.getString("id"))
                put("peer", String(responseBytes, Charsets.UTF_8))
            }
            return LanTcpFrameResult((response.toJSONString() + '\n').toByteArray(Charsets.UTF_8), true)
        }

        // Blank bodies are ignored; decode errors are logged and skipped rather than closing the
        // connection.
        if (!body.isBlank()) {
            runCatching {
                val message = LanMessageCodec.decodeSyncMessage(body)
                val currentProfile = localProfile
                val remoteShopId = message.shopId
                val localShopId = currentProfile?.shopId
                // Delivery needs a local profile with a shop id, equal shop ids and equal
                // environments; for example, a message for shop 12 that reaches a device of shop
                // 15 is dropped.
                val scopeMatched = currentProfile != null &&
                    localShopId != null &&
                    remoteShopId == localShopId &&
                    message.environment == currentProfile.environment
                if (scopeMatched) {
                    // Checked again because a close between the entry check and here must stop
                    // delivery.
                    if (isGenerationActive(generation)) {
                        messageReceiver?.invoke(message)
                    }
                } else {
                    // The key pairs both environments and both shops, so each distinct mismatch is
                    // limited on its own; a null from record skips the warning.
                    val mismatchKey =
                        "${message.environment}:$remoteShopId:${currentProfile?.environment}:$localShopId"
                    shopMismatchLogLimiter.record(mismatchKey)?.let { grant ->
                        CoreLogger.w(
                            "LanSyncTransport",
                            "LAN TCP 消息同步范围不匹配，已丢弃: " +
                                "remoteShop=$remoteShopId, localShop=$localShopId " +
                                "remoteEnvironment=${message.environment} " +
                                "localEnvironment=${currentProfile?.environment}, " +
                                "suppressed=${grant.suppressedCount} message=$message",
                        )
                    }
                }
            }.onFailure { ex ->
                CoreLogger.w(
                    "LanSyncTransport",
                    "TCP消息解析失败，跳过继续 source=$sourceAddress body=$body\n${ex.stackTraceToString()}",
                )
            }
        }
        return LanTcpFrameResult(null, false)
    }

    /**
     * Runs one loop per listener on the discovery executor. Each pass waits for a readable channel
     * and receives one datagram of at most 4096 bytes. The datagram is decoded as a discovery
     * request for the local shop and environment. The loop then either answers a credential probe,
     * or registers the requester and answers with the protected local peer. isCurrentListener is
     * checked again around every blocking or side-effecting step, so a loop whose channel was
     * replaced or closed stops without touching the new one.
     */
    private fun startUdpDiscoveryLoop(
        generation: Long,
        channel: DatagramChannel,
        selector: Selector,
    ) {
        // True only while this channel and selector are still the transport's live UDP listener.
        fun isCurrentListener(): Boolean =
            isGenerationActive(generation) &&
                udpSocket?.channel === channel &&
                udpSelector === selector &&
                channel.isOpen &&
                selector.isOpen

        udpDiscoveryLoopAlive.set(true)
        udpDiscoveryExecutor.execute {
            try {
                while (isCurrentListener()) {
                    try {
                        // Blocks until a datagram arrives or recoverListeners or close wakes or
                        // closes the selector, which brings the loop back to the check below.
                        selector.select()
                        if (!isCurrentListener()) break
                        // Clearing the selected set lets the key be reported again by the next
                        // select.
                        selector.selectedKeys().clear()
                        // A datagram longer than the buffer is cut to 4096 bytes by receive.
                        val buffer = ByteBuffer.allocate(4096)
                        val sender = synchronized(udpIoLock) {
                            // On a non-blocking channel receive returns null when nothing is
                            // waiting, and the loop then goes back to select.
                            if (isCurrentListener()) channel.receive(buffer) as? InetSocketAddress else null
                        } ?: continue
                        if (!isCurrentListener()) break
                        // buffer.position() is the number of bytes received, so the packet length
                        // covers only this datagram.
                        val packet = DatagramPacket(buffer.array(), buffer.position(), sender)
                        val body = String(packet.data, 0, packet.length, Charsets.UTF_8)
                        // With no local profile or location, for example right after close cleared
                        // them, the packet is dropped.
                        val profile = localProfile ?: continue
                        val location = localLocation ?: continue
                        val decoded = runCatching {
                            LanMessageCodec.decodeObservedDiscovery(profile.shopId, body, profile.environment)
                        }
                        val request = decoded.getOrNull()
                        // Only a decode that threw is logged; a decode that returned null is
                        // dropped without a log.
                        if (request == null) {
                            decoded.exceptionOrNull()?.let { throwable ->
                                discoveryDecodeFailureLog.rejected(
                                    packet.address.hostAddress ?: "",
                                    packet.port,
                                    body,
                                    throwable,
                                )
                            }
                            continue
                        }
                        val remoteSn = request.sn
                        val remoteShopId = request.shopId
                        CoreLogger.d(
                            "DeviceDiscoveryTrace",
                            "listener_request fromSn=$remoteSn remoteShop=$remoteShopId packetFrom=${packet.address.hostAddress}:${packet.port} local=${profile.sn}/${profile.isHost}/${profile.deviceType} localShop=${profile.shopId} localAddress=${location.address}:${config.tcpPort}",
                        )
                        // Requests carrying this device's own sn are dropped.
                        if (remoteSn == profile.sn) {
                            CoreLogger.d(
                                "DeviceDiscoveryTrace",
                                "listener_drop reason=same_sn sn=$remoteSn packetFrom=${packet.address.hostAddress}:${packet.port}",
                            )
                            continue
                        }
                        // A shop id of zero or below is dropped without a reply.
                        if (remoteShopId <= 0L) {
                            CoreLogger.w(
                                "DeviceDiscoveryTrace",
                                "listener_drop reason=missing_shop_id sn=$remoteSn packetFrom=${packet.address.hostAddress}:${packet.port}",
                            )
                            continue
                        }
                        val credentialProbe = request.credentialProbe
                        // A credential probe never registers the requester: only a host of the
                        // same shop replies, echoing the probe, and every other device drops it.
                        if (credentialProbe != null) {
                            // Only the host of the same shop confirms a credential probe.
                            if (profile.isHost == true && remoteShopId == profile.shopId) {
                                // The advertised port is replaced by config.tcpPort, so the reply
                                // points at this transport's TCP listener.
                                val hostPeer = SyncPeer(profile, location.copy(port = config.tcpPort))
                                val probeResponse = JSONObject(true).apply {
                                    put("kind", "discovery_response")
                                    put("peer", JSON.parseObject(JSON.toJSONString(hostPeer)))
                                    put("credentialProbe", credentialProbe)
                                }
                                val bytes = LanSha256Integrity.protect(probeResponse, "discovery_response")
                                    .toByteArray(Charsets.UTF_8)
                                val sentBytes = synchronized(udpIoLock) {
                                    if (isCurrentListener()) channel.send(ByteBuffer.wrap(bytes), sender) else 0
                                }
                                // A short send throws IllegalStateException, which the catch below
                                // logs while the listener is current; a 0 from a stale listener
                                // also throws but then ends the loop.
                                check(sentBytes == bytes.size) {
                                    "主机凭据确认响应未完整发送 address=$sender body=${String(bytes, Charsets.UTF_8)}"
                                }
                            }
                            continue
                        }
                        // The peer uses the packet source address as resolved by
                        // WindowCompat.resolveLanPeerAddress, not only the address the requester
                        // reported.
                        val requesterPeer = buildRequesterPeer(
                            request.requester,
                            remoteSn,
                            remoteShopId,
                            packet.address.hostAddress ?: "",
                            location,
                        )
                        // Failures in the peer callback are logged and do not stop the discovery
                        // response.
                        runCatching {
                            if (isCurrentListener()) {
                                peerDiscoveredReceiver?.invoke(requesterPeer)
                                // Also register the address the requester reported for itself when it differs.
                                val reportedPeer = requesterPeer.copy(
                                    location = requesterPeer.location.copy(
                                        address = request.requester.location.address,
                                    ),
                                )
                                // The reported address is registered as a second peer only when it
                                // differs from the resolved one and Preconditions.isUsableLocation
                                // and Preconditions.isEthernet both accept it.
                                if (isCurrentListener() &&
                                    reportedPeer.location.address != requesterPeer.location.address &&
                                    Preconditions.isUsableLocation(reportedPeer.location) &&
                                    Preconditions.isEthernet(reportedPeer.location)
                                ) {
                                    peerDiscoveredReceiver?.invoke(reportedPeer)
                                }
                            }
                        }.onFailure { throwable ->
                            CoreLogger.e("LanSyncTransport", "register discovery requester failed sn=$remoteSn", throwable)
                        }
                        if (!isCurrentListener()) break
                        // Registration happens before this check, so a requester that
                        // XLog.isDiscoveryShopCompatible rejects is still passed to the peer
                        // callback but gets no response.
                        if (!XLog.isDiscoveryShopCompatible(profile.shopId, remoteShopId)) {
                            CoreLogger.d(
                                "DeviceDiscoveryTrace",
                                "listener_drop reason=shop_mismatch sn=$remoteSn remoteShop=$remoteShopId localShop=${profile.shopId} packetFrom=${packet.address.hostAddress}:${packet.port}",
                            )
                            continue
                        }
                        CoreLogger.i(
                            "DeviceDiscoveryTrace",
                            "listener_register peer=${requesterPeer.profile.sn}/${requesterPeer.profile.isHost}/${requesterPeer.profile.deviceType} shop=${requesterPeer.profile.shopId} address=${requesterPeer.location.address}:${requesterPeer.location.port}",
                        )
                        // Same protected discovery_response shape as the credential reply, without
                        // the probe field.
                        val localPeer = SyncPeer(profile, location.copy(port = config.tcpPort))
                        val discoveryResponse = JSONObject(true).apply {
                            put("kind", "discovery_response")
                            put("peer", JSON.parseObject(JSON.toJSONString(localPeer)))
                        }
                        val bytes = LanSha256Integrity.protect(discoveryResponse, "discovery_response")
                            .toByteArray(Charsets.UTF_8)
                        val sentBytes = synchronized(udpIoLock) {
                            if (isCurrentListener()) channel.send(ByteBuffer.wrap(bytes), sender) else 0
                        }
                        check(sentBytes == bytes.size) {
                            "局域网发现响应未完整发送 address=$sender body=${String(bytes, Charsets.UTF_8)}"
                        }
                        CoreLogger.i(
                            "DeviceDiscoveryTrace",
                            "listener_response toSn=$remoteSn target=${packet.address.hostAddress}:${packet.port} local=${profile.sn}/${profile.isHost} shop=${profile.shopId} tcpPort=${config.tcpPort}",
                        )
                    } catch (exception: SocketException) {
                        // A SocketException, such as from closing the channel, ends the loop; it
                        // is logged only when the listener was still current, so an expected
                        // shutdown stays quiet.
                        if (isCurrentListener()) {
                            CoreLogger.e(
                                "LanSyncTransport",
                                "UDP发现监听退出 sn=${localProfile?.sn} shopId=${localProfile?.shopId} broadcastPort=${config.broadcastPort}",
                                exception,
                            )
                        }
                        break
                    } catch (throwable: Throwable) {
                        // Other errors skip only the current packet while the listener is current,
                        // and end the loop otherwise.
                        if (isCurrentListener()) {
                            CoreLogger.e("LanSyncTransport", "handle lan discovery request failed", throwable)
                            continue
                        }
                        break
                    }
                }
            } finally {
                // As with TCP, only a listener that is still current clears the alive flag.
                synchronized(this@LanSyncTransport) {
                    if (transportGeneration.get() == generation &&
                        udpSocket?.channel === channel &&
                        udpSelector === selector
                    ) {
                        udpDiscoveryLoopAlive.set(false)
                    }
                }
            }
        }
    }

    /**
     * sn and shopId from the decoded request override the profile's values. A blank channel falls
     * back to the local channel, and a missing port falls back to config.tcpPort. For example, a
     * requester reporting channel "" and no port gets the local channel and this transport's TCP
     * port.
     */
    private fun buildRequesterPeer(
        peer: SyncPeer,
        sn: String,
        shopId: Long,
        sourceAddress: String,
        local: SyncDeviceLocation,
    ): SyncPeer {
        val profile = peer.profile.copy(sn = sn, shopId = shopId)
        val requesterLocation = peer.location
        val address = WindowCompat.resolveLanPeerAddress(requesterLocation.address, sourceAddress)
        val channel = requesterLocation.channel.takeUnless { it.isBlank() } ?: local.channel
        val port = requesterLocation.port ?: config.tcpPort
        return SyncPeer(profile, SyncDeviceLocation(address, channel, port, requesterLocation.extras))
    }

    /**
     * Tries each location in order until one connects, then writes every message of the sequence
     * as its own frame over that one socket, flushing after each. A deadline task closes the
     * socket after timeoutMillis, which turns a stuck connect or write into an exception. After
     * the argument checks, a failure is recorded to LanLinkHealthMetrics, logged and returned as
     * false. True is returned only when all frames were written before the deadline.
     */
    internal fun sendSequenceToLocations(
        locations: List<SyncDeviceLocation>,
        messageSequence: Sequence<SyncMessage>,
        timeoutMillis: Long,
        onTargetSent: (SyncDeviceLocation) -> Unit,
        validateBeforeConnect: () -> Unit,
    ): Boolean {
        require(timeoutMillis > 0) { "LAN 发送超时必须大于 0" }
        if (locations.isEmpty()) {
            CoreLogger.w(
                "LanSyncTransport",
                "LAN 发送缺少可用目标地址 local=${localProfile} targets=$locations",
            )
            return false
        }
        // The first location labels logs and metrics even when a later one is the one that
        // connects.
        val expectedTarget = locations.first()

        if (!running.get()) return false
        val currentProfile = localProfile
        val generation = transportGeneration.get()
        // Runs before each connect and again after connecting: a close or reopen since the send
        // began makes check throw, and validateBeforeConnect can stop the send the same way.
        val ensureSendable = {
            check(isGenerationActive(generation))
            validateBeforeConnect()
        }
        val errorSnapshot = expectedTarget
        val address = errorSnapshot.address
        val port = errorSnapshot.port ?: config.tcpPort
        require(timeoutMillis > 0) { "发送总预算必须大于 0ms" }
        // Each connect attempt gets at most 3 seconds and at least 1 ms; timeoutMillis 10_000
        // gives 3_000, and 500 gives 500.
        val connectTimeoutMillis = minOf(timeoutMillis, 3_000L)
            .coerceAtMost(Int.MAX_VALUE.toLong())
            .toInt()
            .coerceAtLeast(1)
        // A one-element array lets the write lambda count frames for the logs after it returns.
        val counter = intArrayOf(0)
        val types = linkedSetOf<String>()
        // getAndSet(null) lets the deadline task and the final cleanup each take the socket at
        // most once; a failed connect clears it with compareAndSet.
        val socketRef = AtomicReference<Socket?>(null)
        val sendTimedOut = AtomicBoolean(false)
        // If the deadline cannot be scheduled, for example because close shut sendDeadlineExecutor
        // down, the send returns false before any socket is opened.
        val deadlineFuture = runCatching {
            sendDeadlineExecutor.schedule(
                Runnable {
                    // compareAndSet marks the timeout once; the later checks of sendTimedOut turn
                    // even a send that finished writing into a failure.
                    if (sendTimedOut.compareAndSet(false, true)) {
                        socketRef.getAndSet(null)?.let { socket ->
                            activeSendSockets -= socket
                            runCatching { socket.close() }
                        }
                    }
                },
                timeoutMillis,
                TimeUnit.MILLISECONDS,
            )
        }.getOrElse { return false }
        var connectedLocation = expectedTarget
        val result = runCatching {
            val connectedSocket = CoreErrorLogStore.sync(
                "lan.socket_connect",
                "target=$errorSnapshot timeoutMs=$timeoutMillis",
            ) {
                var lastError: IOException? = null
                // Stops at the first location that connects; each failed attempt's socket is
                // untracked and closed, and if none connect the last IOException is rethrown.
                locations.firstNotNullOfOrNull { location ->
                    if (sendTimedOut.get()) error("LAN send deadline exceeded")
                    val tcpSocket = Socket()
                    socketRef.set(tcpSocket)
                    activeSendSockets += tcpSocket
                    ensureSendable()
                    try {
                        tcpSocket.connect(
                            InetSocketAddress(location.address, location.port ?: config.tcpPort),
                            connectTimeoutMillis,
                        )
                        connectedLocation = location
                        tcpSocket
                    } catch (exception: IOException) {
                        lastError = exception
                        socketRef.compareAndSet(tcpSocket, null)
                        activeSendSockets -= tcpSocket
                        runCatching { tcpSocket.close() }
                        null
                    }
                } ?: throw (lastError ?: IOException("no reachable location"))
            }
            connectedSocket.use { tcpSocket ->
                ensureSendable()
                // The reported target prefers the location whose address equals the connected host
                // address string, and falls back to the location that connect succeeded on.
                val connectedTarget = locations.firstOrNull { it.address == tcpSocket.inetAddress.hostAddress }
                onTargetSent(connectedTarget ?: connectedLocation)
                if (sendTimedOut.get()) error("LAN send deadline exceeded")
                // Sets a 15-second read timeout; the overall budget still comes from the deadline
                // task.
                tcpSocket.soTimeout = 15_000
                CoreErrorLogStore.sync("lan.encode_write_flush", "target=$errorSnapshot") {
                    // The sequence is consumed lazily here, so each message is produced just
                    // before it is written, and an exception from it stops the send after the
                    // earlier frames were written.
                    messageSequence.forEach { message ->
                        tcpSocket.writeTcpFrame(LanMessageCodec.encodeSyncMessageBytes(message))
                        tcpSocket.flushTcpFrame()
                        counter[0]++
                        types += message::class.java.simpleName
                    }
                }
            }
            if (sendTimedOut.get()) error("LAN send deadline exceeded")
            CoreLogger.d(
                "LanSyncTransport",
                "lan send success address=$address, port=$port, count=${counter[0]}, types=${types.joinToString()}",
            )
            true
        }
        // A failure is queued on the metrics writer; an exception while submitting is logged under
        // LanLinkHealthMetrics and does not change the result.
        result.exceptionOrNull()?.let { throwable ->
            val metricShopId = currentProfile?.shopId ?: 0L
            val metricSn = currentProfile?.sn.orEmpty()
            val sentFrames = counter[0]
            try {
                val detail = "port=$port timeoutMillis=$timeoutMillis sentFrames=$sentFrames\n${throwable.stackTraceToString()}"
                val recordedAt = System.currentTimeMillis()
                LanLinkHealthMetrics.writer.execute {
                    LanLinkHealthMetrics.writeEvent(
                        metricSn,
                        recordedAt,
                        "TCP_SEND_FAILED",
                        metricShopId,
                        "",
                        address,
                        "FAILED",
                        detail,
                    )
                }
            } catch (exception: Exception) {
                CoreLogger.e(
                    "LanLinkHealthMetrics",
                    "LAN 指标采集失败 file=${LanLinkHealthMetrics.metricFile?.file?.absolutePath}",
                    exception,
                )
            }
            // Deadline hits, timeouts and socket errors are logged as temporary warnings; anything
            // else is logged as an error.
            if (sendTimedOut.get() || throwable is SocketTimeoutException || throwable is SocketException) {
                val profile = localProfile
                CoreLogger.w(
                    "LanSyncTransport",
                    "lan send temporarily unavailable address=$address, port=$port, " +
                        "sendTimeout=${timeoutMillis}ms, connectTimeout=${connectTimeoutMillis}ms, " +
                        "count=${counter[0]}, types=${types.joinToString()}, " +
                        "localSn=${profile?.sn}, shopId=${profile?.shopId}\n${throwable.stackTraceToString()}",
                )
            } else {
                CoreLogger.e(
                    "LanSyncTransport",
                    "lan send failed address=$address, port=$port",
                    throwable,
                )
            }
        }
        // Runs on success and failure: the pending deadline is cancelled without interrupting, and
        // a socket the deadline task has not already taken is untracked and closed.
        deadlineFuture.cancel(false)
        socketRef.getAndSet(null)?.let { socket ->
            activeSendSockets -= socket
            runCatching { socket.close() }
        }
        return result.getOrDefault(false)
    }

    companion object {
        /**
         * Converts an absolute System.nanoTime deadline into whole milliseconds left, 0 once it
         * has passed and at most Int.MAX_VALUE; for example, 1_500_001 ns left gives 2 and exactly
         * 1_000_000 ns gives 1.
         */
        @JvmStatic
        fun remainingConnectBudgetMillis(deadlineNanos: Long): Int {
            val remainingNanos = deadlineNanos - System.nanoTime()
            if (remainingNanos <= 0L) return 0
            // Round up so that a partial millisecond still counts as budget.
            val remainingMillis = (remainingNanos + 999_999L) / 1_000_000L
            return remainingMillis.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        }

        /**
         * Each factory keeps its own counter, so a recreated executor starts numbering again at 1,
         * as in lan-accept-1.
         */
        private fun namedThreadFactory(name: String): ThreadFactory {
            val threadIndex = AtomicInteger(0)
            return ThreadFactory { runnable ->
                Thread(runnable, "$name-${threadIndex.incrementAndGet()}")
            }
        }
    }
}
