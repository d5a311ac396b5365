/*
 * Discovers sync peers on the local network over UDP. discoverPeers sends one discovery payload
 * from a non-blocking DatagramChannel on an ephemeral port to broadcast, known and subnet
 * addresses, and collects replies until a deadline. Target lists come from up to three
 * asynchronous lookups, which are polled on every loop pass. A probe queue keyed by host address
 * holds what is waiting to go out, while a selector waits for replies or for the socket to become
 * writable. Replies are decoded, filtered by serial and sync scope, and stored per serial and
 * address; a reply from a master-capable host in the same shop trims queued probes. The instance
 * keeps the last subnet probe time across calls, so a subnet lookup starts at most once a minute.
 */
package com.selvero.xyxpos.sync.core

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.model.LanSyncConfig
import com.selvero.xyxpos.sync.model.SyncDeviceLocation
import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.XLog
import java.io.InterruptedIOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.util.concurrent.atomic.AtomicLong
import com.selvero.xyxpos.sync.model.canServeAsMaster
import kotlin.text.Charsets

/**
 * knownAddresses is read through LanKnownAddressLookup. allowSubnetProbe is called again on each
 * probe round, so its answer can change during a discovery.
 */
class LanSyncLocator internal constructor(
    internal val config: LanSyncConfig,
    knownAddresses: () -> List<String>,
    private val subnetLookup: LanSubnetProbeLookup = LanSubnetProbeLookup.Shared,
    private val broadcastLookup: LanBroadcastTargetLookup = LanBroadcastTargetLookup.Shared,
    private val allowSubnetProbe: () -> Boolean = { true },
) {

    // Volatile so other threads can read the outcome of the last discoverPeers call. It is null
    // before any call and set to false at the start of each call. It becomes true only when at
    // least one probe was counted as sent and no send failed. If discovery throws, it stays false.
    @Volatile
    var discoverySucceeded: Boolean? = null
        private set
    // Holds the monotonic time of the last probe actually sent to a subnet-lookup host, shared
    // across calls on this instance. A value of 0 means none has been sent yet, and then the 60
    // second cooldown does not apply.
    internal val lastSubnetProbeAtMillis = AtomicLong(0L)
    private val discoveryDecodeFailureLog = Logger { monotonicMillis() }
    private val knownAddressLookup = LanKnownAddressLookup(readAddresses = knownAddresses)

    // Returns peers in first-insertion order of their sn@address keys. Any failure other than
    // InterruptedIOException is logged and turned into an empty list; interruption is rethrown so
    // callers can cancel.
    fun discoverPeers(localProfile: SyncDeviceProfile, localLocation: SyncDeviceLocation): List<SyncPeer> {
        discoverySucceeded = false
        val peers = linkedMapOf<String, SyncPeer>()
        val channel = DatagramChannel.open()
        var openedSelector: Selector? = null
        val selector =
            try {
                channel.configureBlocking(false)
                // Broadcast must be enabled on the socket, or sends to broadcast addresses fail.
                // Binding to port 0 lets the system pick a free local port, and replies come back
                // to that port.
                channel.socket().setBroadcast(true)
                channel.socket().bind(InetSocketAddress(0))
                Selector.open().also { opened ->
                    openedSelector = opened
                    // Only OP_READ is registered here; OP_WRITE is added later, only while the
                    // probe queue wants to write.
                    channel.register(opened, SelectionKey.OP_READ)
                }
            } catch (throwable: Throwable) {
                // Release whatever was already opened, then rethrow the setup failure.
                listOf({ openedSelector?.close() }, { channel.close() }).forEach { release ->
                    try {
                        release()
                    } catch (releaseError: Throwable) {
                        // Checking identity keeps the setup error from being added as suppressed
                        // to itself, which Throwable.addSuppressed rejects.
                        if (releaseError !== throwable) throwable.addSuppressed(releaseError)
                    }
                }
                throw throwable
            }
        // Kept outside runCatching so the failure log can include the request body even when a
        // later step throws.
        var requestBytes: ByteArray? = null
        try {
            val result = runCatching {
                val payload = LanMessageCodec.encodeDiscovery(localProfile, localLocation, null)
                requestBytes = payload
                val startAt = monotonicMillis()
                val discoveryWindow = LanDiscoveryWindow(startAt, config.discoveryTimeoutMillis)
                val currentNetworkLog =
                    "localProfile=$localProfile localLocation=$localLocation requestBody=${payload.toString(Charsets.UTF_8)}"
                val broadcastAddress = config.broadcastAddress.trim()
                val hasExplicitBroadcastAddress =
                    broadcastAddress.isNotBlank() &&
                        broadcastAddress != "255.255.255.255"
                var broadcastTargets: List<InetAddress> =
                    broadcastAddress.takeIf { it.isNotBlank() }
                        ?.let { listOf(InetAddress.getByName(it)) }
                        ?: emptyList()
                val resolvedBroadcastTargets =
                    if (hasExplicitBroadcastAddress) {
                        null
                    } else {
                        broadcastLookup.begin(currentNetworkLog)
                    }
                // With an explicit address there is nothing to wait for, so the broadcast targets
                // count as ready from the start.
                var broadcastTargetsReady = hasExplicitBroadcastAddress
                val knownLookup = knownAddressLookup.begin(
                    profile = localProfile,
                    location = localLocation,
                    diagnosticContext = currentNetworkLog,
                )
                var knownTargets: List<InetAddress> = emptyList()
                var knownTargetsReady = false

                // Reads the known-address result once, after its task is done; a failed task
                // yields an empty list. If begin returned null, known targets never become ready
                // and stay empty.
                fun readCompletedKnownTargets() {
                    if (!knownTargetsReady && knownLookup != null && knownLookup.isDone) {
                        knownTargetsReady = true
                        knownTargets = runCatching { knownLookup.get() }.getOrDefault(emptyList())
                    }
                }

                // An empty lookup result falls back to the configured broadcast address.
                fun readCompletedBroadcastTargets() {
                    if (!broadcastTargetsReady && resolvedBroadcastTargets != null && resolvedBroadcastTargets.isDone) {
                        broadcastTargetsReady = true
                        broadcastTargets =
                            runCatching {
                                // Addresses that do not resolve are dropped one by one; a failure
                                // of the whole lookup gives an empty list, which then falls back
                                // as below.
                                resolvedBroadcastTargets.get().mapNotNull { address ->
                                    runCatching { InetAddress.getByName(address) }.getOrNull()
                                }
                            }.getOrDefault(emptyList())
                                .ifEmpty {
                                    broadcastAddress.takeIf { it.isNotBlank() }
                                        ?.let { listOf(InetAddress.getByName(it)) }
                                        ?: emptyList()
                                }
                    }
                }

                // Either lookup may already be done, so its result is read before the first send
                // instead of waiting for a loop pass.
                readCompletedKnownTargets()
                readCompletedBroadcastTargets()
                CoreLogger.i(
                    "DeviceDiscoveryTrace",
                    "udp_send local=${localProfile.sn}/${localProfile.isHost} shop=${localProfile.shopId} type=${localProfile.deviceType} localAddress=${localLocation.address}:${localLocation.port} targets=${broadcastTargets.joinToString { it.hostAddress.orEmpty() }}:${config.broadcastPort} timeout=${config.discoveryTimeoutMillis}",
                )
                // Collected by the queue's failure callback. Any entry makes discoverySucceeded
                // false and is reported when the window ends.
                val failedTargets = mutableListOf<InetAddress>()
                val sentTargets = HashSet<String>()
                // The first argument stops sending once the discovery deadline passes. The send
                // function counts a probe as sent only when channel.send reports more than 0
                // bytes, and only then records the address in sentTargets.
                val probeSender = LanDiscoveryProbeQueue(
                    { monotonicMillis() < discoveryWindow.deadline },
                    { target: InetAddress ->
                        val sent =
                            channel.send(ByteBuffer.wrap(payload), InetSocketAddress(target, config.broadcastPort)) > 0
                        if (sent) sentTargets += target.hostAddress.orEmpty()
                        sent
                    },
                    { target: InetAddress, throwable: Throwable ->
                        failedTargets += target
                        CoreLogger.w(
                            "LanSyncLocator",
                            "发送发现探测失败 target=${target.hostAddress}:${config.broadcastPort} error=$throwable $currentNetworkLog",
                        )
                    },
                )
                var sentCount = 0

                // Queues each target once per address and sends whatever the queue can send right now.
                fun sendProbe(targets: List<InetAddress>, onSent: (InetAddress) -> Unit = {}): Int {
                    targets.forEach { target ->
                        probeSender.queued.getOrPut(target.hostAddress.orEmpty()) {
                            LanDiscoveryProbeQueue.Probe(target, onSent)
                        }
                    }
                    val queued = probeSender.drain()
                    sentCount += queued
                    return queued
                }

                // Known targets are used only when there are no broadcast targets. If broadcast
                // targets existed but nothing was sent to them, known targets get a try too; at
                // this point they are often still empty.
                val firstSent = sendProbe(broadcastTargets.ifEmpty { knownTargets })
                if (firstSent == 0 && broadcastTargets.isNotEmpty()) {
                    sendProbe(knownTargets)
                }
                // True here only when broadcast targets were ready before the first send, as with
                // an explicit address, so the loop does not probe them twice.
                var broadcastTargetsProbed = broadcastTargetsReady
                if (sentCount == 0 && failedTargets.isEmpty()) {
                    CoreLogger.i(
                        "DeviceDiscoveryTrace",
                        "udp_targets_pending sn=${localProfile.sn} shopId=${localProfile.shopId} broadcastReady=$broadcastTargetsReady knownReady=$knownTargetsReady",
                    )
                }
                val subnetLookupCooldownMillis = 60_000L
                val subnetLookupTask =
                    if (localProfile.isHost != true && allowSubnetProbe()) {
                        val lastProbeAt = lastSubnetProbeAtMillis.get()
                        if (lastProbeAt == 0L || monotonicMillis() - lastProbeAt >= subnetLookupCooldownMillis) {
                            subnetLookup.begin(localLocation.address, currentNetworkLog)
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                var subnetHosts: List<InetAddress>? = null
                var subnetHostsProbed = false
                var probedAgain = false
                var hostDiscovered = false
                var sentKnownTargets = false

                while (true) {
                    // Times come from monotonicMillis, so changes to the wall clock do not stretch
                    // or cut the window.
                    val remainingDiscoveryMillis = (discoveryWindow.deadline - monotonicMillis()).coerceAtLeast(0L)
                    if (remainingDiscoveryMillis <= 0L) break
                    readCompletedKnownTargets()
                    readCompletedBroadcastTargets()
                    if (subnetHosts == null && subnetLookupTask != null && subnetLookupTask.isDone) {
                        // Read once; a failed lookup becomes an empty, non-null list, which still
                        // counts as probed below.
                        subnetHosts = runCatching { subnetLookupTask.get() }.getOrDefault(emptyList())
                    }
                    if (discoveryWindow.shouldProbeAgain(monotonicMillis())) {
                        // Repeat round: known targets, subnet hosts while no peer has answered,
                        // and broadcast targets that became ready but were not yet sent. Addresses
                        // that already answered are removed. If nothing is left while there are no
                        // peers and no known targets, broadcast targets are probed again.
                        val targets = knownTargets.toMutableList()
                        if (peers.isEmpty() && allowSubnetProbe()) {
                            targets += subnetHosts.orEmpty()
                        }
                        if (broadcastTargetsReady && !broadcastTargetsProbed) {
                            targets += broadcastTargets.filter { it.hostAddress.orEmpty() !in sentTargets }
                        }
                        // Flags record which sources this round covered, so the last branch sends
                        // only sources that finish later.
                        broadcastTargetsProbed = broadcastTargetsReady
                        sentKnownTargets = knownTargetsReady
                        subnetHostsProbed = subnetHosts != null
                        val peerAddresses = peers.values.mapTo(HashSet()) { it.location.address }
                        val probeTargets =
                            targets.filter { it.hostAddress.orEmpty() !in peerAddresses }.ifEmpty {
                                if (peers.isEmpty() && knownTargets.isEmpty()) broadcastTargets else emptyList()
                            }
                        val subnetAddresses = subnetHosts.orEmpty().mapTo(HashSet()) { it.hostAddress.orEmpty() }
                        sendProbe(probeTargets) { target ->
                            if (target.hostAddress.orEmpty() in subnetAddresses) {
                                lastSubnetProbeAtMillis.set(monotonicMillis())
                            }
                        }
                        probedAgain = true
                    } else if (!probedAgain && broadcastTargetsReady && !broadcastTargetsProbed && !hostDiscovered) {
                        val peerAddresses = peers.values.mapTo(HashSet()) { it.location.address }
                        sendProbe(
                            broadcastTargets.filter {
                                val hostAddress = it.hostAddress.orEmpty()
                                hostAddress !in sentTargets && hostAddress !in peerAddresses
                            },
                        )
                        broadcastTargetsProbed = true
                    } else if (!probedAgain && sentCount == 0 && knownTargetsReady && !sentKnownTargets) {
                        sendProbe(knownTargets)
                        sentKnownTargets = true
                    } else if (
                        probedAgain &&
                        !hostDiscovered &&
                        (
                            (!subnetHostsProbed && subnetHosts != null) ||
                                (!sentKnownTargets && knownTargetsReady) ||
                                (!broadcastTargetsProbed && broadcastTargetsReady)
                            )
                    ) {
                        // Probe targets that became available after the repeated probe round.
                        val targets = mutableListOf<InetAddress>()
                        if (!subnetHostsProbed && subnetHosts != null) {
                            if (peers.isEmpty() && allowSubnetProbe()) {
                                targets += subnetHosts.orEmpty()
                            }
                            subnetHostsProbed = true
                        }
                        if (!sentKnownTargets && knownTargetsReady) {
                            targets += knownTargets
                            sentKnownTargets = true
                        }
                        if (!broadcastTargetsProbed && broadcastTargetsReady) {
                            targets += broadcastTargets
                            broadcastTargetsProbed = true
                        }
                        val peerAddresses = peers.values.mapTo(HashSet()) { it.location.address }
                        val probeTargets =
                            targets.filter {
                                val hostAddress = it.hostAddress.orEmpty()
                                hostAddress !in peerAddresses && hostAddress !in sentTargets
                            }
                        val subnetAddresses = subnetHosts.orEmpty().mapTo(HashSet()) { it.hostAddress.orEmpty() }
                        sendProbe(probeTargets) { target ->
                            if (target.hostAddress.orEmpty() in subnetAddresses) {
                                lastSubnetProbeAtMillis.set(monotonicMillis())
                            }
                        }
                    }
                    // Drained on every pass, so probes still in the queue get another chance while
                    // the window is open.
                    sentCount += probeSender.drain()
                    // Interruption is turned into InterruptedIOException, which the result
                    // handling rethrows instead of mapping to an empty list.
                    if (Thread.currentThread().isInterrupted) {
                        throw InterruptedIOException("局域网发现已取消")
                    }
                    // A fresh MAX_PACKET_SIZE buffer each pass. DatagramChannel discards the part
                    // of a datagram that does not fit, and such a reply would then likely fail to
                    // decode.
                    val buffer = ByteBuffer.allocate(MAX_PACKET_SIZE)
                    val sender = channel.receive(buffer) as? InetSocketAddress
                    // In non-blocking mode, receive returns null when no datagram is waiting.
                    // OP_WRITE is requested only while the queue wants to write, so a writable
                    // socket does not wake the selector for nothing. Clearing selectedKeys lets
                    // the next select report the key again.
                    if (sender == null) {
                        channel.keyFor(selector).interestOps(
                            SelectionKey.OP_READ or (if (probeSender.wantsWrite()) SelectionKey.OP_WRITE else 0),
                        )
                        selector.select(
                            probeSender.waitMillis(discoveryWindow.receiveTimeout(monotonicMillis())),
                        )
                        selector.selectedKeys().clear()
                        continue
                    }
                    val responseText = String(buffer.array(), 0, buffer.position(), Charsets.UTF_8)
                    val decodeResult = runCatching { LanMessageCodec.decodeDiscoveryResponse(responseText) }
                    val remotePeer = decodeResult.getOrNull()
                    // A decode failure is logged with sender and text; a null result without an
                    // exception is skipped silently.
                    if (remotePeer == null) {
                        decodeResult.exceptionOrNull()?.let { throwable ->
                            discoveryDecodeFailureLog.rejected(
                                sender.address.hostAddress.orEmpty(),
                                sender.port,
                                responseText,
                                throwable,
                            )
                        }
                        continue
                    }
                    val sourceAddress = sender.address.hostAddress.orEmpty()
                    val normalizedRemotePeer = normalizePeerLocation(remotePeer, sourceAddress)
                    // Drops this device's own broadcast when it loops back, and any other device
                    // using the same sn.
                    if (remotePeer.profile.sn == localProfile.sn) {
                        CoreLogger.w(
                            "DeviceDiscoveryTrace",
                            "udp_drop reason=same_sn sn=${remotePeer.profile.sn} packetFrom=${sender.address.hostAddress}:${sender.port}",
                        )
                        continue
                    }
                    if (!XLog.isSameSyncScope(localProfile, remotePeer.profile)) {
                        CoreLogger.w(
                            "DeviceDiscoveryTrace",
                            "udp_drop reason=shop_mismatch peer=${remotePeer.profile.sn} remoteShop=${remotePeer.profile.shopId} localShop=${localProfile.shopId} packetFrom=${sender.address.hostAddress}:${sender.port}",
                        )
                        continue
                    }
                    // A changed profile for a known sn replaces all of that sn's entries.
                    if (peers.values.any { it.profile.sn == remotePeer.profile.sn && it.profile != remotePeer.profile }) {
                        peers.entries.removeAll { it.value.profile.sn == remotePeer.profile.sn }
                    }
                    listOf(remotePeer, normalizedRemotePeer)
                        .filter { Preconditions.isUsableLocation(it.location) }
                        .forEach {
                            peers["${it.profile.sn}@${it.location.address}"] = it
                        }
                    if (
                        remotePeer.profile.isHost == true &&
                        remotePeer.profile.shopId == localProfile.shopId &&
                        remotePeer.profile.deviceType.canServeAsMaster()
                    ) {
                        discoveryWindow.confirmedMaster(monotonicMillis(), remotePeer.profile.isHost)
                        val knownOrBroadcastAddresses =
                            (knownTargets + broadcastTargets).mapTo(HashSet()) { it.hostAddress.orEmpty() }
                        // Once a master answered, drop queued probes to addresses that are neither known nor broadcast.
                        val cancelledTargets =
                            probeSender.retainTargets { it.hostAddress.orEmpty() in knownOrBroadcastAddresses }
                        if (cancelledTargets.isNotEmpty()) {
                            CoreLogger.i(
                                "LanSyncLocator",
                                "主机已确认，结束未发送的未知地址探测 master=${remotePeer.profile.sn} cancelledTargets=${cancelledTargets.map { it.hostAddress }} $currentNetworkLog",
                            )
                        }
                        // Stops the early broadcast branch and the late-source branch. Repeat
                        // rounds from the discovery window still run.
                        hostDiscovered = true
                    }
                    CoreLogger.i(
                        "DeviceDiscoveryTrace",
                        "udp_accept peer=${normalizedRemotePeer.profile.sn}/${normalizedRemotePeer.profile.isHost}/${normalizedRemotePeer.profile.deviceType} shop=${normalizedRemotePeer.profile.shopId} address=${normalizedRemotePeer.location.address}:${normalizedRemotePeer.location.port} reportedAddress=${remotePeer.location.address}:${remotePeer.location.port} packetFrom=${sender.address.hostAddress}:${sender.port}",
                    )
                }

                if (failedTargets.isNotEmpty() || probeSender.pendingTargets().isNotEmpty()) {
                    CoreLogger.w(
                        "LanSyncLocator",
                        "发现窗口已结束 local=${localProfile.sn} sent=$sentCount failures=$failedTargets unsentTargets=${probeSender.pendingTargets().map { "${it.hostAddress}:${config.broadcastPort}" }} $currentNetworkLog",
                    )
                }
                CoreLogger.i(
                    "DeviceDiscoveryTrace",
                    "udp_finish local=${localProfile.sn} shop=${localProfile.shopId} count=${peers.size} sns=${peers.keys.joinToString()}",
                )
                // Success means at least one probe was sent and no send failed; receiving no
                // replies still counts as success.
                discoverySucceeded = sentCount > 0 && failedTargets.isEmpty()
                peers.values.toList()
            }
            result.exceptionOrNull()?.let { throwable ->
                CoreLogger.e(
                    "LanSyncLocator",
                    "discover lan peers failed localProfile=$localProfile localLocation=$localLocation requestBody=${requestBytes?.toString(Charsets.UTF_8)}",
                    throwable,
                )
            }
            // Other errors were already logged above, so the caller receives only an empty list.
            return result.getOrElse { throwable ->
                if (throwable is InterruptedIOException) throw throwable
                emptyList()
            }
        } finally {
            // The selector is closed before the channel; a failing release step is logged as a
            // warning with its label, not thrown.
            Trace.runIndependentSyncSteps(
                listOf(
                    "selector" to { selector.close() },
                    "channel" to { channel.close() },
                ),
            ) { step, throwable ->
                CoreLogger.w(
                    "LanSyncLocator",
                    "release $step failed local=${localProfile.sn} error=$throwable",
                )
            }
        }
    }

    // Keeps the peer object unchanged when the resolver returns the trimmed reported address or a
    // blank value. If only surrounding whitespace differed, the untrimmed address stays.
    private fun normalizePeerLocation(peer: SyncPeer, packetSourceAddress: String): SyncPeer {
        val reportedKey = peer.location.address.trim()
        val resolved = WindowCompat.resolveLanPeerAddress(reportedKey, packetSourceAddress)
        if (resolved == reportedKey || resolved.isBlank()) return peer
        return peer.copy(location = peer.location.copy(address = resolved))
    }

    internal companion object {
        /**
         * Size in bytes of each receive buffer.
         */
        const val MAX_PACKET_SIZE = 4096

        /**
         * Based on System.nanoTime, so values are meaningful only as differences within the same
         * process.
         */
        fun monotonicMillis(): Long = System.nanoTime() / 1_000_000L
    }
}
