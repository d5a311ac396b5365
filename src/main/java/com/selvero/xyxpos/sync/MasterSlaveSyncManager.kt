/*
 * Coordinates LAN sync between devices of one shop: it holds the local device profile, tracks
 * peers in three sn-keyed maps, picks one serving master and derives the fence tokens that gate
 * master switches, inventory writes and credential handover. autoInitialize, or
 * initializeTransport, must run first; until then, and after close, most methods return empty,
 * false or null because localConfig is null. Peer changes from active scans, transport callbacks,
 * presence probes and switch commands all go through normalizeMasterState and
 * applyDiscoveredPeers, then rebuild latestRoleDecision and call notifyRoleDecisionChanged, which
 * stays silent while the decision's key string is unchanged. Inbound messages pass
 * dispatchIncomingMessage's scope, signature, credential, app-version and command checks before
 * the listener sees them. Outbound sends go through sendPayloadSequenceToPeer, which queues each
 * traffic class on its own per-target fair lock under a deadline.
 */
package com.selvero.xyxpos.sync

import android.os.SystemClock
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.data.sync.ShopSyncCredentials
import com.selvero.xyxpos.core.device.CoreDeviceDirectory
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.core.BusinessDataTransportAuthResult
import com.selvero.xyxpos.sync.core.BusinessDataTransportSecurity
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.core.LanDeviceMembership
import com.selvero.xyxpos.sync.core.LanMessageCodec
import com.selvero.xyxpos.sync.core.LanSyncLocator
import com.selvero.xyxpos.sync.core.LanSyncTransport
import com.selvero.xyxpos.sync.core.PeerConnectionRoutes
import com.selvero.xyxpos.sync.core.SyncLeaderFenceRejectedException
import com.selvero.xyxpos.sync.core.SyncLeaderFenceRejection
import com.selvero.xyxpos.sync.core.SyncLogRateLimiter
import com.selvero.xyxpos.sync.core.SyncTargetSendGate
import com.selvero.xyxpos.sync.message.BusinessMessageCodec
import com.selvero.xyxpos.sync.metrics.LanLinkHealthMetrics
import com.selvero.xyxpos.sync.metrics.LanLinkMetricKey
import com.selvero.xyxpos.sync.model.SyncAutoInitRequest
import com.selvero.xyxpos.sync.model.SyncChannelType
import com.selvero.xyxpos.sync.model.SyncDeviceCapability
import com.selvero.xyxpos.sync.model.SyncDeviceLocation
import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncInitConfig
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.model.SyncMessage
import com.selvero.xyxpos.sync.model.SyncPayload
import com.selvero.xyxpos.sync.model.SyncPayloadType
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.model.SyncRoleDecision
import com.selvero.xyxpos.sync.model.SyncRoleDecisionReason
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.core.Preconditions
import com.selvero.xyxpos.sync.XLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import com.selvero.xyxpos.sync.core.verify
import org.json.JSONObject
import java.io.IOException
import java.io.InterruptedIOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.security.NoSuchAlgorithmException
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import com.selvero.xyxpos.sync.model.canHoldLeaderAuthority
import com.selvero.xyxpos.sync.model.hasSameAppVersion
import com.selvero.xyxpos.sync.core.request
import com.selvero.xyxpos.sync.model.canServeAsMaster

/**
 * locator performs active scans and confirms credential sources, transport carries messages,
 * roleResolver decides the startup role, and the two providers map a shop id to the security used
 * for business and control traffic respectively.
 */
class MasterSlaveSyncManager internal constructor(
    private val locator: LanSyncLocator,
    internal val transport: LanSyncTransport,
    private val roleResolver: LanMessageCodec,
    internal val businessSecurityProvider: (Long) -> BusinessDataTransportSecurity,
    internal val controlSecurityProvider: (Long) -> BusinessDataTransportSecurity
) {

    /**
     * Both fields are guarded by discoveryLock and are non-null only while a scan started by
     * discoverPeers is running; waiters block on the latch, and the key id lets a caller that
     * needs a different key retry once the scan ends.
     */
    private var activeDiscoveryHmacKeyId: String? = null
    private var activeDiscoveryLatch: CountDownLatch? = null

    /**
     * Written only inside confirmCredentialsBootstrap under credentialReceiveLock;
     * requireCredentialReceipt compares receipts by identity, so the same object must be handed
     * out for repeated deliveries from one master and key.
     */
    @Volatile
    private var latestCredentialReceipt: CredentialReceipt? = null

    /**
     * Rebuilt by copy after every peer or role change; currentServingMasterProfileLocked derives
     * the serving master from it, so a stale decision means stale fence tokens.
     */
    @Volatile
    internal var latestRoleDecision: SyncRoleDecision? = null

    @Volatile
    internal var listener: MasterSlaveSyncListener? = null

    /**
     * Null before initialization and after close. It is always replaced with a modified copy,
     * never changed in place, so a captured snapshot stays consistent while the field moves on.
     */
    @Volatile
    internal var localConfig: SyncInitConfig? = null
    /**
     * Wall-clock time feeds master-switch epochs, discovery ages and log throttling, while elapsed
     * realtime feeds presence windows and the scan schedule so a changed system clock cannot move
     * them.
     */
    private val wallClockMillis: () -> Long = System::currentTimeMillis
    internal val elapsedRealtimeMillis: () -> Long = SystemClock::elapsedRealtime
    /**
     * Random for each manager instance; it appears in the close log.
     */
    internal val runtimeInstanceId = UUID.randomUUID().toString()

    /**
     * Live peer set used for sending, master selection and switch targets. Like knownPeers and
     * credentialBootstrapPeers it is swapped for a new immutable map instead of being mutated.
     */
    @Volatile
    internal var discoveredPeers: Map<String, SyncPeer> = emptyMap()

    /**
     * Keeps in-scope peers after they leave discoveredPeers (markPeerOffline removes only from
     * discoveredPeers), so presence probes, membership sends and knownMasterForBootstrap can still
     * find them.
     */
    @Volatile
    internal var knownPeers: Map<String, SyncPeer> = emptyMap()
    internal val peerConnectionRoutes = PeerConnectionRoutes()

    /**
     * Peers that can receive business messages but fail the security compatibility check;
     * sendPayloadSequenceToPeer reaches them only for SHOP_SYNC_CREDENTIALS payloads.
     */
    @Volatile
    private var credentialBootstrapPeers: Map<String, SyncPeer> = emptyMap()

    /**
     * Signature of the last decision that notifyRoleDecisionChanged acted on; an equal key
     * suppresses the notification.
     */
    @Volatile
    internal var lastNotifiedRoleDecisionKey: String = ""

    /**
     * Random per instance and passed to GoodsInventoryWriteAuthorityRegistry when
     * initializeTransport registers this manager's provider.
     */
    internal val inventoryAuthorityOwnerToken = UUID.randomUUID().toString()
    /**
     * Bound to the method rather than a value, so each registry lookup reads the current fence
     * state.
     */
    private val inventoryAuthorityProvider: () -> GoodsInventoryWriteAuthority.ServingMaster? =
        ::currentLocalTransactionFenceAuthority
    /**
     * Guards the active scan latch, its key id and lastDirectDiscoveryPeers.
     */
    private val discoveryLock = Any()
    private var lastDirectDiscoveryPeers: List<SyncPeer> = emptyList()
    /**
     * Guards the two LinkedHashMaps below, which are not thread-safe themselves.
     */
    internal val peerActivityLock = Any()
    /**
     * Serializes config and listener swaps with every fence token read and master-switch decision,
     * so a token cannot be issued from a half-updated role.
     */
    internal val leaderFenceLock = Any()
    /**
     * Wall-clock time of the last "peer not found" warning per sn, used to throttle it to once per
     * 5 seconds.
     */
    internal val lastMissingPeerWarningAtBySn = LinkedHashMap<String, Long>()
    /**
     * Wall-clock time a peer was last seen directly, by a scan, a transport announcement or a
     * presence probe.
     */
    internal val lastDirectDiscoveryAtBySn = LinkedHashMap<String, Long>()
    /**
     * Limits send-failure warnings per target within a 60-second window; record returns null while
     * suppressed.
     */
    internal val sendFailureLogLimiter = SyncLogRateLimiter(60_000L, wallClockMillis)
    /**
     * Six gates, one per traffic class, each holding a fair lock per target sn, so heartbeats or
     * control messages never wait behind a long business transfer to the same device.
     */
    private val targetSendGate = SyncTargetSendGate()
    private val interactiveSendGate = SyncTargetSendGate()
    private val controlSendGate = SyncTargetSendGate()
    private val heartbeatSendGate = SyncTargetSendGate()
    private val heartbeatAckSendGate = SyncTargetSendGate()
    private val maintenanceSendGate = SyncTargetSendGate()
    /**
     * tryStart decides whether a new active scan may begin; discoverPeers falls back to cached
     * peers when it refuses.
     */
    internal val discoveryScanSchedule = DiscoveryScanSchedule(10, false)
    /**
     * Elapsed-realtime stamp of each device's last successful presence probe;
     * directlyReachableDeviceSns counts entries up to 45 seconds old.
     */
    internal val devicePresenceAt = ConcurrentHashMap<String, Long>()
    /**
     * Sns already warned about lacking DEVICE_DIRECTORY_V1, so the warning appears once until the
     * capability shows up.
     */
    private val unsupportedMembershipPeers = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    /**
     * At most four presence probes run at once across all refreshDevicePresence calls.
     */
    private val presenceSlots = Semaphore(4)
    /**
     * Sns with a probe in progress; a second request for the same sn is skipped while one runs.
     */
    private val presenceInFlight = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    /**
     * Reports probe failures through the warning logger and recoveries through the info logger,
     * timed with elapsed realtime.
     */
    internal val devicePresenceFailureLog = PresenceFailureLog(
        elapsedRealtimeMillis,
        { message: String -> CoreLogger.w("MasterSlaveSyncManager", message) },
        { message: String -> CoreLogger.i("MasterSlaveSyncManager", message) },
    )
    /**
     * Each confirmCredentialsBootstrap call takes the next number on entry; a stored receipt is
     * only replaced by a call with a higher number, so a slow older confirmation cannot overwrite
     * a newer one.
     */
    private val credentialReceiveSequence = AtomicLong()
    private val credentialReceiveLock = Any()

    /**
     * Builds the local profile, opens the LAN transport early when it should hear peers during the
     * scan, merges scan, transport and retained peers, asks roleResolver for the role, then
     * initializes the transport and publishes a decision computed from the normalized peer set. If
     * anything throws, the transport is closed only when this call opened it, and the error is
     * rethrown.
     */
    fun autoInitialize(
        request: SyncAutoInitRequest,
        listener: MasterSlaveSyncListener?,
        retainedPeers: List<SyncPeer>
    ) {
        // Fails before any state is touched.
        CoreSyncEnvironment.requireValid(request.environment)
        val localProfile = SyncDeviceProfile(
            sn = request.sn,
            shopId = request.shopId,
            displayName = request.displayName,
            deviceType = request.deviceType,
            kdsWorkResponsibilities = request.kdsWorkResponsibilities,
            kdsBoundStallIds = request.kdsBoundStallIds,
            capabilities = request.capabilities,
            businessProtocolVersion = request.businessProtocolVersion,
            businessHmacKeyId = request.businessHmacKeyId,
            appVersion = request.appVersion,
            environment = request.environment
        ).copy(isHost = false)
        val persistedMasterState = request.persistedMasterState
        // A persisted master role is restored only when environment, shop and sn all match, its
        // masterSinceMillis is positive and the device type can serve as master. For example,
        // state saved under sn A is ignored when the request is for sn B, and the device starts as
        // non-host.
        val canRestoreLocalMaster = persistedMasterState != null &&
            persistedMasterState.environment == request.environment &&
            persistedMasterState.shopId == request.shopId &&
            persistedMasterState.sn == request.sn &&
            persistedMasterState.masterSinceMillis > 0L &&
            canServeAsMaster(request.deviceType)
        // Used only to filter coordinating peers; the transport and the scan still see
        // localProfile with isHost false until the role is resolved.
        val baseLocalProfile = localProfile.copy(isHost = canRestoreLocalMaster)
        // true when the transport is opened here, before the role is resolved
        val ownsTransportListener = request.autoDiscoverPeers && request.channelType == SyncChannelType.LAN
        // Filled by the transport's discovery callback while the scan runs, not by this method's
        // own flow, hence a concurrent map.
        val discoveredDuringStartup = ConcurrentHashMap<String, SyncPeer>()
        if (ownsTransportListener) {
            // Clearing the config makes dispatchIncomingMessage drop every message that arrives
            // before initializeTransport sets the new config.
            localConfig = null
            latestRoleDecision = null
            // Only same-environment, non-self peers are collected; this listener is replaced in
            // initializeTransport.
            transport.setPeerDiscoveredListener { peer: SyncPeer ->
                if (peer.profile.environment == request.environment && peer.profile.sn != localProfile.sn) {
                    discoveredDuringStartup[peer.profile.sn] = peer
                }
            }
            transport.open(localProfile, request.localLocation) { message -> dispatchIncomingMessage(message) }
        }
        try {
            val directDiscoveredProfiles = if (request.autoDiscoverPeers) {
                locator.discoverPeers(localProfile, request.localLocation)
            } else {
                emptyList()
            }
            recordDirectDiscovery(request.environment, directDiscoveredProfiles)
            // distinctBy keeps the first entry per sn, so a fresh scan result wins over a
            // transport announcement, which wins over a retained peer.
            val discoveredProfiles = (
                directDiscoveredProfiles +
                    discoveredDuringStartup.values +
                    retainedPeers
                )
                .filter { peer -> peer.profile.environment == request.environment }
                .distinctBy { peer -> peer.profile.sn }
            // Only peers passing canCoordinateShopCredentials against the possibly restored host
            // profile take part in role resolution.
            val coordinatingPeers = discoveredProfiles.filter { peer ->
                XLog.canCoordinateShopCredentials(baseLocalProfile, peer.profile)
            }
            // discoveryConfirmed is true only when scanning was enabled and the locator reports
            // success; a null result counts as false.
            val decision = roleResolver.resolve(request, coordinatingPeers).copy(
                discoveryConfirmed = request.autoDiscoverPeers && locator.discoverySucceeded == true
            )
            latestRoleDecision = decision

            // ownsTransportListener is passed as transportAlreadyOpen so an already opened
            // transport is not opened a second time.
            initializeTransport(
                SyncInitConfig(decision.localProfile, request.localLocation),
                listener,
                ownsTransportListener
            )
            if (request.autoDiscoverPeers) {
                discoveryScanSchedule.tryStart(elapsedRealtimeMillis(), true)
            }

            // Peers that fail canReceiveBusinessMessages never reached the resolver, so they are
            // added back here to keep them visible.
            val seedPeers = (
                decision.peers + discoveredProfiles.filterNot { peer ->
                    XLog.canReceiveBusinessMessages(peer.profile)
                }
                ).distinctBy { peer -> peer.profile.sn }
            // Normalizing first settles which single peer or the local device is host before the
            // maps are updated.
            applyDiscoveredPeers(normalizeMasterState(seedPeers))
            // Same-scope peers that cannot coordinate credentials are placed in knownPeers and
            // credentialBootstrapPeers, and the listener hears about each.
            registerInitialGenerationRepairPeers(discoveredProfiles, true)
            val visiblePeers = getPeers()
            val config = requireConfig()
            val masterPeer = selectMasterPeer(visiblePeers)
            // Rebuilt from the visible peers because normalizeMasterState may have changed the
            // local host flag.
            latestRoleDecision = latestRoleDecision?.copy(
                localProfile = config.localProfile,
                peers = visiblePeers,
                selectedMasterPeer = masterPeer,
                reason = resolveCurrentDecisionReason(masterPeer),
                ready = resolveCurrentReady(masterPeer)
            )
            notifyRoleDecisionChanged()
        } catch (throwable: Throwable) {
            if (ownsTransportListener) {
                transport.close()
            }
            throw throwable
        }
    }

    /** Stops this manager: its listener and config are dropped and the LAN transport is closed. */
    fun close() {
        // Held with leaderFenceLock so fence-token readers never see a cleared config alongside
        // the old listener; from here inbound messages and sends are dropped.
        synchronized(leaderFenceLock) {
            localConfig = null
            listener = null
        }
        transport.setPeerDiscoveredListener(null)
        transport.setMembershipDirectoryReceiver(null)
        transport.close()
        CoreLogger.i("MasterSlaveSyncManager", "closed runtime=$runtimeInstanceId")
    }

    /**
     * Registers this manager's inventory authority, stores config and listener, wires the
     * discovery listener and membership receiver, opens the transport unless the caller already
     * did, and pushes the local profile to it.
     */
    fun initializeTransport(config: SyncInitConfig, listener: MasterSlaveSyncListener?, transportAlreadyOpen: Boolean) {
        CoreSyncEnvironment.requireValid(config.localProfile.environment)
        // The registration answers a shop id with the ServingMaster authority only while this
        // device is the serving master of that shop, and otherwise with Unavailable and the reason
        // NOT_SERVING_MASTER.
        synchronized(GoodsInventoryWriteAuthorityRegistry) {
            require(inventoryAuthorityOwnerToken.isNotBlank()) { "库存权威 provider ownerToken 不能为空" }
            GoodsInventoryWriteAuthorityRegistry.registration = GoodsInventoryWriteAuthorityRegistry.Registration(
                inventoryAuthorityOwnerToken
            ) { shopId ->
                inventoryAuthorityProvider()?.takeIf { it.shopId == shopId }
                    ?: GoodsInventoryWriteAuthority.Unavailable(shopId, "NOT_SERVING_MASTER")
            }
        }
        synchronized(leaderFenceLock) {
            localConfig = config
            this.listener = listener
        }
        transport.setPeerDiscoveredListener(::registerTransportDiscoveredPeer)
        // A membership message is delivered only while the current config still names the sn, shop
        // and environment this call was made with, so a receiver from an earlier initialization
        // stops delivering after re-initialization as a different device.
        transport.setMembershipDirectoryReceiver { message: SyncMessage, _: String ->
            val currentProfile = localConfig?.localProfile
            if (
                currentProfile != null &&
                currentProfile.sn == config.localProfile.sn &&
                currentProfile.shopId == config.localProfile.shopId &&
                currentProfile.environment == config.localProfile.environment
            ) {
                dispatchIncomingMessage(message)
            }
        }
        if (!transportAlreadyOpen) {
            transport.open(config.localProfile, config.localLocation) { message -> dispatchIncomingMessage(message) }
        }
        // Called even right after open so the transport advertises the latest profile, including a
        // role restored during autoInitialize.
        transport.updateLocalDevice(config.localProfile, config.localLocation)
        CoreLogger.i(
            "MasterSlaveSyncManager",
            "initialize isHost=${config.localProfile.isHost}, sn=${config.localProfile.sn}"
        )
    }

    /**
     * Unforced scan that may be answered from the schedule's cache and returns all visible peers.
     */
    fun discoverPeers(): List<SyncPeer> {
        return discoverPeers(force = false, useLastDirect = false, hmacKeyId = null, allowRetry = true)
    }

    /**
     * Runs at most one active scan at a time: the first caller scans while others wait up to 3
     * seconds for it. useLastDirect asks only for peers seen by the latest scan, and hmacKeyId
     * restricts the scan to a local key. A waiter that needed a different key retries once after
     * the running scan ends. A scan failure marks the decision unconfirmed and rethrows.
     */
    fun discoverPeers(
        force: Boolean,
        useLastDirect: Boolean,
        hmacKeyId: String? = null,
        allowRetry: Boolean = true
    ): List<SyncPeer> {
        var started: CountDownLatch? = null
        var observed: CountDownLatch? = null
        var waitingForDifferentKey = false
        var expectedConfig: SyncInitConfig? = null
        synchronized(discoveryLock) {
            val config = localConfig ?: return emptyList()
            // If the local key has already changed, for example to k2 while k1 is requested, no
            // scan runs and an empty list comes back.
            if (hmacKeyId != null && config.localProfile.businessHmacKeyId != hmacKeyId) {
                return emptyList()
            }
            observed = activeDiscoveryLatch
            // A non-null latch means another caller is scanning, so this call becomes a waiter
            // instead of starting a second scan.
            if (observed != null) {
                waitingForDifferentKey = hmacKeyId != null &&
                    activeDiscoveryHmacKeyId != hmacKeyId
            } else {
                // When the schedule refuses a new scan, cached results are returned without
                // touching the network.
                if (!discoveryScanSchedule.tryStart(elapsedRealtimeMillis(), force)) {
                    return if (useLastDirect) lastDirectDiscoveryPeers else getPeers()
                }
                // Cleared before scanning, so a failed scan leaves no earlier result for
                // useLastDirect callers.
                lastDirectDiscoveryPeers = emptyList()
                started = CountDownLatch(1)
                activeDiscoveryLatch = started
                activeDiscoveryHmacKeyId = config.localProfile.businessHmacKeyId
                expectedConfig = config
            }
        }
        val startupConfig = expectedConfig
        // A null expectedConfig means this call did not start a scan and only waits for the
        // running one.
        if (startupConfig == null) {
            CoreLogger.i("DeviceDiscoveryTrace", "manager_wait_running_scan force=$force")
            // Returns false on timeout after 3 seconds as well as when no latch was observed.
            val completed = observed?.await(3_000L, TimeUnit.MILLISECONDS) == true
            if (waitingForDifferentKey) {
                // The retry passes allowRetry false, so there is at most one extra round; on
                // timeout, or on a second mismatch, the result is empty.
                if (completed && allowRetry) {
                    return discoverPeers(force, useLastDirect, hmacKeyId, allowRetry = false)
                }
                return emptyList()
            }
            return when {
                useLastDirect && completed -> synchronized(discoveryLock) { lastDirectDiscoveryPeers }
                useLastDirect -> emptyList()
                else -> getPeers()
            }
        }
        try {
            val startupProfile = startupConfig.localProfile
            CoreLogger.i(
                "DeviceDiscoveryTrace",
                "manager_scan_start force=$force local=${startupProfile.sn} " +
                    "shop=${startupProfile.shopId} " +
                    "address=${startupConfig.localLocation.address}:${startupConfig.localLocation.port}"
            )
            // Failing to recover the listeners is logged and the scan continues; only cancellation
            // is rethrown.
            try {
                transport.recoverListeners()
            } catch (exception: Exception) {
                if (exception is CancellationException) throw exception
                CoreLogger.e(
                    "MasterSlaveSyncManager",
                    "局域网监听恢复失败 sn=${startupProfile.sn} shopId=${startupProfile.shopId}",
                    exception
                )
            }
            val remotePeers = try {
                locator.discoverPeers(startupConfig.localProfile, startupConfig.localLocation)
            } catch (throwable: Throwable) {
                // The decision is marked unconfirmed and published before the error leaves; the
                // finally block still releases the latch.
                latestRoleDecision = latestRoleDecision?.copy(
                    discoveryConfirmed = false
                )
                notifyRoleDecisionChanged()
                throw throwable
            }
            // Every raw result, including peers of other shops, is reported so the listener can
            // act on device moves.
            remotePeers.forEach { peer ->
                observePeerShop(startupConfig.localProfile, peer)
            }
            // Routes are recorded and moved peers purged before merging, so a peer that changed
            // shop is not brought back from discoveredPeers.
            recordDirectDiscovery(peers = remotePeers)
            removeCachedPeersMovedToOtherShop(startupConfig.localProfile.shopId, remotePeers)
            // Fresh scan results come first, so their profiles replace cached ones for the same
            // sn.
            val mergedPeers = (remotePeers + discoveredPeers.values)
                .distinctBy { peer -> peer.profile.sn }
            applyDiscoveredPeers(normalizeMasterState(mergedPeers))
            registerInitialGenerationRepairPeers(remotePeers, false)
            val non_self_peers = getPeers()
            val directSns = remotePeers.mapTo(linkedSetOf()) { peer -> peer.profile.sn }
            // Direct peers are scan results that survived scope filtering and routing, in the
            // order of the visible list.
            val directPeers = non_self_peers.filter { peer -> peer.profile.sn in directSns }

            // If the manager was closed during the scan, the visible peers are returned without
            // touching the decision.
            val localConfig = localConfig ?: return non_self_peers
            val masterPeer = selectMasterPeer(non_self_peers)
            latestRoleDecision = latestRoleDecision?.copy(
                localProfile = localConfig.localProfile,
                peers = non_self_peers,
                selectedMasterPeer = masterPeer,
                reason = resolveCurrentDecisionReason(masterPeer),
                ready = resolveCurrentReady(masterPeer),
                discoveryConfirmed = locator.discoverySucceeded == true
            )
            synchronized(discoveryLock) {
                // Stored only after a successful scan; waiters with useLastDirect read it once the
                // latch opens.
                lastDirectDiscoveryPeers = directPeers
            }
            notifyRoleDecisionChanged()
            CoreLogger.i(
                "MasterSlaveSyncManager",
                "discover peers count=${non_self_peers.size}, localSn=${localConfig.localProfile.sn}"
            )
            CoreLogger.i(
                "DeviceDiscoveryTrace",
                "manager_scan_finish force=$force local=${localConfig.localProfile.sn} " +
                    "rawPeers=${remotePeers.size} visiblePeers=${non_self_peers.size} " +
                    "sns=${non_self_peers.joinToString { peer -> peer.profile.sn }}"
            )
            return if (useLastDirect) directPeers else non_self_peers
        } finally {
            // The latch is cleared only if it is still the one this call created, and countDown
            // runs even on failure so waiters do not sleep the full 3 seconds.
            synchronized(discoveryLock) {
                if (activeDiscoveryLatch === started) {
                    activeDiscoveryLatch = null
                    activeDiscoveryHmacKeyId = null
                }
                started?.countDown()
            }
        }
    }

    /**
     * Age of the last direct sighting, clamped at zero; null for a blank or never-seen sn. For
     * example, seen at 10_000 with now at 12_500 gives 2_500.
     */
    fun getDirectDiscoveryAgeMillis(sn: String, nowMillis: Long = wallClockMillis()): Long? {
        if (sn.isBlank()) return null
        return synchronized(peerActivityLock) {
            lastDirectDiscoveryAtBySn[sn]?.let { discoveredAt -> (nowMillis - discoveredAt).coerceAtLeast(0L) }
        }
    }

    /**
     * Runs the caller's validation, then throws IllegalStateException when the serving master's
     * token no longer equals the one the notice was built for.
     */
    fun validatePublishedMasterSwitch(validateBeforeSend: () -> Unit, token: SyncLeaderFenceToken) {
        validateBeforeSend()
        check(currentRoleCoordinatorToken() == token) {
            "切主通知任期已变化 original=$token current=${currentRoleCoordinatorToken()}"
        }
    }

    /**
     * Under leaderFenceLock, and only if the local device still holds exactly this fence, drops
     * the local master role and marks the decision not ready with reason NO_MASTER_FOUND_WAITS.
     * The notification is sent after the lock is released.
     */
    fun abandonUnconfirmedMaster(fence: SyncLeaderFenceToken, validateBeforeApply: () -> Unit) {
        val abandoned = synchronized(leaderFenceLock) {
            validateBeforeApply()
            if (currentLocalLeaderFenceToken() != fence) {
                false
            } else {
                updateLocalRole(0L, false)
                latestRoleDecision = latestRoleDecision?.copy(
                    localProfile = requireConfig().localProfile,
                    selectedMasterPeer = null,
                    reason = SyncRoleDecisionReason.NO_MASTER_FOUND_WAITS,
                    ready = false
                )
                true
            }
        }
        if (abandoned) {
            notifyRoleDecisionChanged()
        }
    }

    /**
     * Merges peers into the three maps: only in-scope peers with a recorded route are kept, and
     * each gets its first route as its location. Entries already present stay unless they left the
     * scope, so this method never removes an in-scope peer; markPeerOffline and
     * removeCachedPeersMovedToOtherShop do that.
     */
    fun applyDiscoveredPeers(peers: List<SyncPeer>) {
        val config = localConfig ?: return
        val localProfile = config.localProfile
        val shopId = localProfile.shopId
        // only peers with a known route are kept, using their first route
        val routedPeers = peers
            .filter { peer -> XLog.isSameSyncScope(localProfile, peer.profile) }
            .distinctBy { peer -> peer.profile.sn }
            .mapNotNull { peer ->
                peerConnectionRoutes.locations(peer).firstOrNull()?.let { location -> peer.copy(location = location) }
            }
        // Previous in-scope entries are kept and routed peers overwrite them by sn.
        val known = knownPeers
            .filterValues { peer -> XLog.isSameSyncScope(localProfile, peer.profile) }
            .toMutableMap()
        routedPeers.forEach { peer -> known[peer.profile.sn] = peer }
        knownPeers = known.toMap()
        val bootstrap = credentialBootstrapPeers
            .filterValues { peer -> XLog.isSameSyncScope(localProfile, peer.profile) }
            .toMutableMap()
        // A security-compatible peer leaves the bootstrap map, one that only receives business
        // messages joins it, and any other peer keeps its existing entry.
        routedPeers.forEach { peer ->
            if (XLog.isBusinessDataSecurityCompatible(localProfile, peer.profile)) {
                bootstrap.remove(peer.profile.sn)
            } else if (XLog.canReceiveBusinessMessages(peer.profile)) {
                bootstrap[peer.profile.sn] = peer
            }
        }
        credentialBootstrapPeers = bootstrap.toMap()
        val previousPeers = discoveredPeers.filterValues { peer ->
            XLog.isSameSyncScope(localProfile, peer.profile)
        }
        // Sns dropped because they are no longer in the local scope, for example after the local
        // shop changed; they are only logged.
        val droppedSns = discoveredPeers.keys - previousPeers.keys
        if (droppedSns.isNotEmpty()) {
            CoreLogger.w(
                "MasterSlaveSyncManager",
                "drop cached peers from other shop localShopId=$shopId, sns=${droppedSns.joinToString()}"
            )
        }
        // A LinkedHashMap keeps the previous order and appends new sns at the end.
        val updated = LinkedHashMap<String, SyncPeer>()
        updated.putAll(previousPeers)
        routedPeers.forEach { peer -> updated[peer.profile.sn] = peer }
        val currentPeers = updated.toMap()
        discoveredPeers = currentPeers
        val currentListener = listener
        // The listener hears only about business-capable, in-scope peers that are new or whose
        // profile changed; unchanged peers stay silent.
        for (peer in currentPeers.values) {
            if (
                XLog.canReceiveBusinessMessages(peer.profile) &&
                XLog.isSameSyncScope(localProfile, peer.profile)
            ) {
                val previous = previousPeers[peer.profile.sn]
                if (previous?.profile != peer.profile && currentListener != null) {
                    currentListener.onPeerDiscovered(peer)
                }
            }
        }
    }

    /**
     * Sets the target as the only host with masterSinceMillis equal to epoch, for the local device
     * and for every discovered peer, and marks the decision ready. The target must be the local
     * device or a discovered peer whose type can serve as master; otherwise nothing changes and
     * false is returned. It does not notify, and its callers in this class invoke it while holding
     * leaderFenceLock.
     */
    fun applyMasterSwitchState(epoch: Long, targetSn: String): Boolean {
        val config = localConfig ?: return false
        val deviceType = if (config.localProfile.sn == targetSn) {
            config.localProfile.deviceType
        } else {
            discoveredPeers[targetSn]?.profile?.deviceType
        }
        if (deviceType == null || !canServeAsMaster(deviceType)) {
            CoreLogger.w(
                "MasterSlaveSyncManager",
                "ignore master switch because target is unknown or cannot be master, sn=$targetSn"
            )
            return false
        }
        val localIsTarget = config.localProfile.sn == targetSn
        localConfig = config.copy(
            localProfile = config.localProfile.copy(
                isHost = localIsTarget,
                masterSinceMillis = if (localIsTarget) epoch else 0L
            )
        )
        // Re-advertises the local profile so peers see the new host flag and epoch.
        transport.updateLocalDevice(requireConfig().localProfile, requireConfig().localLocation)
        val switchedPeers = discoveredPeers.values.map { peer ->
            if (peer.profile.sn == targetSn) {
                peer.copy(profile = peer.profile.copy(isHost = true, masterSinceMillis = epoch))
            } else {
                peer.copy(profile = peer.profile.copy(isHost = false, masterSinceMillis = 0L))
            }
        }
        applyDiscoveredPeers(switchedPeers)
        val masterPeer = selectMasterPeer(switchedPeers)
        latestRoleDecision = latestRoleDecision?.copy(
            localProfile = requireConfig().localProfile,
            peers = switchedPeers,
            selectedMasterPeer = masterPeer,
            reason = resolveCurrentDecisionReason(masterPeer),
            ready = true
        )
        return true
    }

    /**
     * Applies an approved switch under leaderFenceLock: the target must be local or a reachable,
     * in-scope business peer that can serve as master; the token must carry this shop, the target
     * and the matching lease id; and its epoch must be newer. Returns the new master's token, the
     * current token when the same approval was already applied, or null when the target is unfit
     * or the switch cannot be applied. A bad approval throws IllegalArgumentException and a
     * superseded one IllegalStateException.
     */
    fun commitMasterSwitch(
        targetSn: String,
        token: SyncLeaderFenceToken,
        validateBeforeApply: () -> Unit
    ): SyncLeaderFenceToken? {
        var oldMasterSn: String? = null
        val newToken = synchronized(leaderFenceLock) {
            validateBeforeApply()
            val config = requireConfig()
            // Recorded only for the success log.
            oldMasterSn = if (config.localProfile.isHost == true) {
                config.localProfile.sn
            } else {
                selectMasterPeer(discoveredPeers.values)?.profile?.sn
            }
            val localIsTarget = config.localProfile.sn == targetSn
            if (!localIsTarget) {
                val targetProfile = discoveredPeers[targetSn]?.profile
                if (
                    targetProfile == null ||
                    !XLog.canReceiveBusinessMessages(targetProfile) ||
                    !XLog.isSameSyncScope(config.localProfile, targetProfile)
                ) {
                    CoreLogger.w(
                        "MasterSlaveSyncManager",
                        "switch master failed because target not found, sn=$targetSn"
                    )
                    return null
                }
            }
            val deviceType = if (localIsTarget) {
                config.localProfile.deviceType
            } else {
                discoveredPeers[targetSn]?.profile?.deviceType
            }
            if (deviceType == null || !canServeAsMaster(deviceType)) {
                CoreLogger.w(
                    "MasterSlaveSyncManager",
                    "switch master failed because target cannot be master, sn=$targetSn"
                )
                return null
            }
            val servingProfile = currentServingMasterProfileLocked()
            // Replaying an approval that already took effect returns the current token without
            // changing state, after validating again.
            if (
                servingProfile != null &&
                servingProfile.sn == targetSn &&
                servingProfile.masterSinceMillis > 0L &&
                token == toServingMasterFenceToken(servingProfile)
            ) {
                validateBeforeApply()
                return toServingMasterFenceToken(servingProfile)
            }
            val currentEpoch = servingProfile?.masterSinceMillis ?: 0L
            // Example: serving master A since epoch 100; a token for B at epoch 100 passes because
            // B sorts after A, a token for B at 99 fails the check below, and any token at 101
            // passes.
            val epoch = token.epoch
            require(
                token.shopId == config.localProfile.shopId &&
                    token.leaderSn == targetSn &&
                    token.leaseId == servingRoleLeaseId(token.shopId, token.epoch, targetSn)
            ) {
                "MASTER_SWITCH_INVALID_APPROVAL approved=$token local=${config.localProfile}"
            }
            // a newer epoch wins; on the same epoch the greater serial number wins
            check(
                epoch > currentEpoch ||
                    (epoch == currentEpoch && targetSn > (servingProfile?.sn ?: ""))
            ) {
                "MASTER_SWITCH_APPROVAL_SUPERSEDED approved=$token current=$servingProfile"
            }
            // Validation runs again right before the state changes, after all checks.
            validateBeforeApply()
            if (!applyMasterSwitchState(epoch, targetSn)) {
                return null
            }
            // The returned token is built from the profile actually applied, whose epoch
            // toServingMasterFenceToken raises to at least 1.
            val targetProfile = requireConfig().localProfile.takeIf { profile -> profile.sn == targetSn }
                ?: discoveredPeers[targetSn]?.profile
                ?: return null
            toServingMasterFenceToken(targetProfile)
        }
        // Notification happens outside the lock so listener work cannot hold up fence readers.
        notifyRoleDecisionChanged()
        CoreLogger.i(
            "MasterSlaveSyncManager",
            "switch master success oldMaster=$oldMasterSn, newMaster=$targetSn, epoch=${newToken.epoch}"
        )
        return newToken
    }

    /**
     * Accepts a SHOP_SYNC_CREDENTIALS message only when the sender is the authoritative credential
     * source, the body decodes, the credentials name the local shop and the message is addressed
     * here, and the message verifies with the key carried in its own body. When the source does
     * not yet advertise that key, the source is asked directly. Any rejection gives null; a
     * NoSuchAlgorithmException can come from the security setup, and validateOrigin may throw.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun confirmCredentialsBootstrap(
        message: SyncMessage,
        receiveHmacKeyId: String,
        validateOrigin: () -> Unit
    ): CredentialReceipt? {
        // The sequence is taken before any check, so call order, not finish order, decides which
        // receipt is newer.
        val sequence = credentialReceiveSequence.incrementAndGet()
        val config = localConfig ?: return null
        val authoritativeSource = getAuthoritativeCredentialsSource(message.fromSn) ?: return null
        // A body that fails to decode gives null instead of an exception.
        val business = runCatching {
            BusinessMessageCodec.decode(message.shopId, message.payload.body)
        }.getOrNull() ?: return null
        val credentials = runCatching {
            val json = JSONObject(business.body)
            // The three fields are required; a missing one makes getLong or getString throw, which
            // runCatching turns into null.
            ShopSyncCredentials(json.getLong("shopId"), json.getString("keyId"), json.getString("keyHex"))
        }.getOrNull() ?: return null
        if (
            business.sourceSn != message.fromSn ||
            credentials.shopId != config.localProfile.shopId ||
            message.toSn != config.localProfile.sn ||
            message.businessHmacKeyId != credentials.keyId
        ) return null
        // The signature is checked with the delivered key, so the message must be signed with the
        // key it hands over.
        val credentialSecurity = BusinessDataTransportSecurity(keyId = credentials.keyId, hmacKey = credentials.bytes())
        if (verify(message, credentialSecurity) != BusinessDataTransportAuthResult.ACCEPTED) return null
        // An earlier receipt only matters if it came from the same master at the same epoch.
        val previousReceipt = latestCredentialReceipt
            ?.takeIf { receipt -> sameCredentialMaster(receipt.source, authoritativeSource) }
        // Fast path: the source already advertises the new key, the receiving key is blank or
        // equal to it, and no earlier receipt from this master names a different key. Otherwise
        // the source is asked over the network.
        val source = if (
            authoritativeSource.profile.businessHmacKeyId == credentials.keyId &&
            (receiveHmacKeyId.isBlank() || receiveHmacKeyId == credentials.keyId) &&
            (previousReceipt == null || previousReceipt.source.profile.businessHmacKeyId == credentials.keyId)
        ) {
            authoritativeSource
        } else {
            requestCredentialsSourceConfirmation(config, authoritativeSource) ?: return null
        }
        // The confirmed profile must be the same master, by sn, epoch, host flag, device type,
        // scope and protocol, and must now advertise the delivered key.
        if (
            !sameCredentialMaster(authoritativeSource, source) ||
            source.profile.businessHmacKeyId != credentials.keyId
        ) return null
        validateOrigin()
        // The source is re-checked after the possibly slow confirmation in case the master changed
        // meanwhile.
        if (!sameCredentialMaster(authoritativeSource, getAuthoritativeCredentialsSource(message.fromSn))) return null
        // A duplicate from the same master and key gets the stored receipt back; otherwise a newer
        // stored sequence wins and this call gets null. Example: calls 5 and 6 race and 6 stores
        // first; call 5 then sees 6 ≥ 5 and returns null, unless its master and key match the
        // stored ones.
        return synchronized(credentialReceiveLock) {
            val latest = latestCredentialReceipt
            if (
                latest != null &&
                sameCredentialMaster(latest.source, source) &&
                latest.source.profile.businessHmacKeyId == credentials.keyId
            ) {
                latest
            } else if ((latest?.sequence ?: 0L) >= sequence) {
                null
            } else {
                CredentialReceipt(sequence, source).also { receipt -> latestCredentialReceipt = receipt }
            }
        }
    }

    // asks the credential source directly for its current profile over a discovery datagram
    private fun requestCredentialsSourceConfirmation(config: SyncInitConfig, source: SyncPeer): SyncPeer? {
        // The random request id is passed to the decoder, which is given it to match the reply to
        // this request.
        val requestId = UUID.randomUUID().toString()
        val requestBody = LanMessageCodec.encodeDiscovery(config.localProfile, config.localLocation, requestId)
        val location = source.location
        // The request goes to the source's known address but on the locator's broadcast port.
        val address = InetSocketAddress(location.address, locator.config.broadcastPort)
        return try {
            // use closes the socket, and connect limits receiving to replies from that address.
            DatagramSocket().use { socket ->
                socket.connect(address)
                // receive waits at most 1200 ms; a timeout is an IOException, logged below, and
                // gives null.
                socket.soTimeout = 1200L.coerceIn(1L, 1200L).toInt()
                socket.send(DatagramPacket(requestBody, requestBody.size, address))
                // The socket cuts a reply off at 4096 bytes, so a longer reply fails to decode and
                // gives null.
                val packet = DatagramPacket(ByteArray(4096), 4096)
                socket.receive(packet)
                val body = String(packet.data, packet.offset, packet.length, Charsets.UTF_8)
                try {
                    // The location already known for the source is kept rather than the one inside
                    // the reply.
                    LanMessageCodec.decodeDiscoveryResponse(body, requestId).copy(location = location)
                } catch (exception: Exception) {
                    CoreLogger.e("LanSyncLocator", "主机凭据确认响应无效 source=$source body=$body", exception)
                    null
                }
            }
        } catch (exception: IOException) {
            CoreLogger.e(
                "LanSyncLocator",
                "主机凭据确认失败 source=$source requestBody=${String(requestBody, Charsets.UTF_8)}",
                exception
            )
            null
        }
    }

    /**
     * For most devices this is the serving master's token. An AD_DISPLAY device instead takes the
     * highest business peer flagged host that can hold leader authority, ordered by
     * MASTER_PEER_COMPARATOR and independent of whether the decision is ready.
     */
    fun currentDisplaySourceFenceToken(): SyncLeaderFenceToken? = synchronized(leaderFenceLock) {
        val localProfile = localConfig?.localProfile ?: return@synchronized null
        if (localProfile.deviceType != SyncDeviceType.AD_DISPLAY) {
            currentServingMasterProfileLocked()?.let { profile -> toServingMasterFenceToken(profile) }
        } else {
            getBusinessPeers()
                .filter { peer -> peer.profile.isHost == true && canHoldLeaderAuthority(peer.profile.deviceType) }
                .maxWithOrNull(MASTER_PEER_COMPARATOR)
                ?.profile
                ?.let { profile -> toServingMasterFenceToken(profile) }
        }
    }

    /**
     * Non-null only while the local device itself is the serving master.
     */
    fun currentLocalLeaderFenceToken(): SyncLeaderFenceToken? = synchronized(leaderFenceLock) {
        currentServingMasterProfileLocked()
            ?.takeIf { profile -> profile.sn == localConfig?.localProfile?.sn }
            ?.let { profile -> toServingMasterFenceToken(profile) }
    }

    /**
     * Same check as the local leader token, expressed as the inventory authority handed to the
     * registry.
     */
    fun currentLocalTransactionFenceAuthority(): GoodsInventoryWriteAuthority.ServingMaster? =
        synchronized(leaderFenceLock) {
            currentServingMasterProfileLocked()
                ?.takeIf { profile -> profile.sn == localConfig?.localProfile?.sn }
                ?.let { profile ->
                    val token = toServingMasterFenceToken(profile)
                    GoodsInventoryWriteAuthority.ServingMaster(token.shopId, token.leaderSn, token.epoch, token.leaseId)
                }
        }

    /**
     * Token of whoever currently serves as master, local or remote, or null when none is ready.
     */
    fun currentRoleCoordinatorToken(): SyncLeaderFenceToken? = synchronized(leaderFenceLock) {
        currentServingMasterProfileLocked()?.let { profile -> toServingMasterFenceToken(profile) }
    }

    /**
     * Does not lock; the fence methods call it while holding leaderFenceLock. The local device
     * serves when the decision is ready, it is flagged host with leader authority and no master
     * peer is selected; otherwise the selected peer serves if the decision is ready and the peer
     * is flagged host, can hold authority and shares the local scope. When a peer is selected,
     * that peer is the only candidate.
     */
    fun currentServingMasterProfileLocked(): SyncDeviceProfile? {
        val decision = latestRoleDecision ?: return null
        val localProfile = decision.localProfile
        if (
            decision.ready &&
            localProfile.isHost == true &&
            canHoldLeaderAuthority(localProfile.deviceType) &&
            decision.selectedMasterPeer == null
        ) {
            return localProfile
        }
        val profile = decision.selectedMasterPeer?.profile ?: return null
        return profile.takeIf {
            decision.ready &&
                it.isHost == true &&
                canHoldLeaderAuthority(it.deviceType) &&
                XLog.isSameSyncScope(localProfile, it)
        }
    }

    fun directlyReachableDeviceSns(): Set<String> {
        val now = elapsedRealtimeMillis()
        // A device counts as reachable when its last successful probe is 0 to 45_000 ms old. For
        // example, probed at 10_000 ms: at 50_000 it is reachable, at 60_000 it is not.
        return devicePresenceAt.filterValues { seenAt -> (now - seenAt) in 0L..45_000L }.keys
    }

    /**
     * Only a non-host device has a credential source. The bootstrap entry is preferred over the
     * discovered one, and when a master is selected the source must be that sn. The peer must be a
     * host POS in the local scope speaking the same business protocol version.
     */
    internal fun getAuthoritativeCredentialsSource(sn: String): SyncPeer? {
        val config = localConfig ?: return null
        if (config.localProfile.isHost == true) return null
        val source = credentialBootstrapPeers[sn] ?: discoveredPeers[sn] ?: return null
        val selectedMaster = latestRoleDecision?.selectedMasterPeer?.profile?.sn
        if (selectedMaster != null && selectedMaster != sn) return null
        return source.takeIf { peer ->
            val profile = peer.profile
            profile.isHost == true &&
                profile.deviceType == SyncDeviceType.POS &&
                XLog.isSameSyncScope(config.localProfile, profile) &&
                profile.businessProtocolVersion == config.localProfile.businessProtocolVersion
        }
    }

    /**
     * Peers that may receive business data now: business-capable, in scope and security compatible
     * with the local profile.
     */
    fun getBusinessPeers(): List<SyncPeer> {
        val config = localConfig ?: return emptyList()
        val localProfile = config.localProfile

        return discoveredPeers.values.filter { peer ->
            XLog.canReceiveBusinessMessages(peer.profile) &&
                XLog.isSameSyncScope(localProfile, peer.profile) &&
                XLog.isBusinessDataSecurityCompatible(localProfile, peer.profile)
        }
    }

    /** Same as getBusinessPeers(), for callers that read it as a property. */
    @get:JvmName("businessPeerList")
    val businessPeers: List<SyncPeer>
        get() = getBusinessPeers()

    fun getKnownPeers(): List<SyncPeer> = knownPeers.values.toList()

    /**
     * The decision may be null before autoInitialize resolves a role.
     */
    fun getLatestRoleDecision(): SyncRoleDecision? = latestRoleDecision

    /**
     * Only a POS with a ready decision repairs credentials; the peer may come from discoveredPeers
     * or the bootstrap map and must pass shouldSendShopSyncCredentials.
     */
    fun getPeerForCredentialRepair(sn: String): SyncPeer? {
        val decision = latestRoleDecision?.takeIf { it.ready } ?: return null
        val localProfile = decision.localProfile
        val peer = discoveredPeers[sn] ?: credentialBootstrapPeers[sn] ?: return null
        return peer.takeIf {
            localProfile.deviceType == SyncDeviceType.POS &&
                XLog.shouldSendShopSyncCredentials(localProfile, it.profile, false)
        }
    }

    /**
     * A snapshot list; later map swaps do not affect it.
     */
    fun getPeers(): List<SyncPeer> = discoveredPeers.values.toList()

    /** Same as getPeers(), for callers that read it as a property. */
    @get:JvmName("peerList")
    val peers: List<SyncPeer>
        get() = getPeers()

    /**
     * Handles only COMMAND bodies prefixed switch_master_v3: with a JSON object holding sn, epoch
     * and leaseId; other commands are ignored silently. Under leaderFenceLock the switch is
     * applied only when it comes from the serving master or the target itself, is not older than
     * the current epoch and carries the expected lease id. Unlike commitMasterSwitch, the same
     * epoch with the same target is accepted, so repeated announcements apply again.
     */
    fun handleCommandMessage(message: SyncMessage, validateOrigin: () -> Unit) {
        val payload = message.payload
        if (payload.type != SyncPayloadType.COMMAND) return
        val body = payload.body
        if (!body.startsWith("switch_master_v3:")) return
        val json = runCatching { JSONObject(body.removePrefix("switch_master_v3:")) }.getOrNull()
        val command = json?.let {
            val sn = it.optString("sn")
            val epoch = it.optLong("epoch")
            val leaseId = it.optString("leaseId")
            // optLong gives 0 and optString an empty string for missing keys, so an incomplete
            // command fails here and is logged as malformed.
            if (sn.isNotBlank() && epoch > 0L && leaseId.isNotBlank()) SwitchMasterCommand(targetSn = sn, epoch = epoch, leaseId = leaseId) else null
        }
        if (command == null) {
            CoreLogger.w("MasterSlaveSyncManager", "ignore malformed switch_master command from=${message.fromSn}")
            return
        }
        val switched = synchronized(leaderFenceLock) {
            // A CancellationException from validateOrigin leaves this method, and
            // dispatchIncomingMessage logs it and drops the message.
            validateOrigin()
            val config = localConfig ?: return@synchronized false
            val servingProfile = currentServingMasterProfileLocked()
            val currentEpoch = servingProfile?.masterSinceMillis ?: 0L
            val expectedLeaseId = servingRoleLeaseId(config.localProfile.shopId, command.epoch, command.targetSn)
            // only the serving master or the new master itself may announce a switch
            val fromAuthorizedSource = message.fromSn == servingProfile?.sn || message.fromSn == command.targetSn
            // Example: serving master B at epoch 50; a command for C at 50 passes since C ≥ B, one
            // for A at 50 is ignored, and any target at 51 passes.
            val newer = command.epoch > currentEpoch ||
                (command.epoch == currentEpoch && command.targetSn >= (servingProfile?.sn ?: ""))
            if (fromAuthorizedSource && newer && command.leaseId == expectedLeaseId) {
                applyMasterSwitchState(command.epoch, command.targetSn)
            } else {
                CoreLogger.w(
                    "MasterSlaveSyncManager",
                    "ignore invalid serving-isHost switch_master from=${message.fromSn} target=${command.targetSn} epoch=${command.epoch}"
                )
                false
            }
        }
        if (switched) {
            notifyRoleDecisionChanged()
            CoreLogger.i(
                "MasterSlaveSyncManager",
                "handle fenced switch master command target=${command.targetSn}, epoch=${command.epoch}, " +
                    "localIsHost=${localConfig?.localProfile?.isHost}"
            )
        }
    }

    /**
     * True only for an in-scope, business-capable discovered peer; knownPeers alone does not
     * count.
     */
    fun hasPeer(sn: String): Boolean {
        if (sn.isBlank()) return false
        val localProfile = localConfig?.localProfile ?: return false
        val profile = discoveredPeers[sn]?.profile ?: return false
        return XLog.canReceiveBusinessMessages(profile) && XLog.isSameSyncScope(localProfile, profile)
    }

    /**
     * An address matches when it is the peer's current usable location, or a usable recorded route
     * of the same identity, with the same address and a channel equal ignoring case.
     */
    internal fun isKnownPeerConnectionAddress(peer: SyncPeer, address: String): Boolean {
        if (address == peer.location.address && Preconditions.isUsableLocation(peer.location)) return true
        return synchronized(peerConnectionRoutes) {
            val routes = peerConnectionRoutes.map[peer.profile.sn]
            routes != null &&
                routes.identity == PeerConnectionRoutes.Identity(peer.profile) &&
                routes.locations.any { location ->
                    location.address == address &&
                        location.channel.equals(peer.location.channel, ignoreCase = true) &&
                        Preconditions.isUsableLocation(location)
                }
        }
    }

    /**
     * Reads knownPeers, so a master that dropped out of discovery can still be found; the highest
     * masterSinceMillis wins, ties broken by the greater sn.
     */
    internal fun knownMasterForBootstrap(): SyncPeer? {
        val localProfile = localConfig?.localProfile ?: return null
        return knownPeers.values
            .filter { peer ->
                peer.profile.isHost == true &&
                    canHoldLeaderAuthority(peer.profile.deviceType) &&
                    XLog.canReceiveBusinessMessages(peer.profile) &&
                    XLog.isSameSyncScope(localProfile, peer.profile) &&
                    XLog.canCoordinateShopCredentials(localProfile, peer.profile)
            }
            .maxWithOrNull(MASTER_PEER_COMPARATOR)
    }

    /**
     * Removes the sn from discoveredPeers only; knownPeers and the recorded routes stay, but the
     * preferred route is cleared. The rest is re-normalized, which may change the master, and the
     * decision is republished. Returns false for a blank or unknown sn or before initialization.
     */
    fun markPeerOffline(sn: String): Boolean {
        if (sn.isBlank() || localConfig == null) return false
        val peers = discoveredPeers
        if (sn !in peers) return false
        synchronized(peerActivityLock) {
            lastMissingPeerWarningAtBySn.remove(sn)
        }
        // The removal is done directly because applyDiscoveredPeers only merges and never removes
        // an in-scope peer.
        discoveredPeers = peers.filterKeys { peerSn -> peerSn != sn }
        synchronized(peerConnectionRoutes) {
            peerConnectionRoutes.map[sn]?.preferred = ""
        }
        applyDiscoveredPeers(normalizeMasterState(discoveredPeers.values.toList()))
        val visiblePeers = getPeers()
        // If the manager closed in between, the removal still counts as done.
        val config = localConfig ?: return true
        val masterPeer = selectMasterPeer(visiblePeers)
        latestRoleDecision = latestRoleDecision?.copy(
            localProfile = config.localProfile,
            peers = visiblePeers,
            selectedMasterPeer = masterPeer,
            reason = resolveCurrentDecisionReason(masterPeer),
            ready = resolveCurrentReady(masterPeer)
        )
        notifyRoleDecisionChanged()
        CoreLogger.w(
            "MasterSlaveSyncManager",
            "peer marked offline sn=$sn, localIsHost=${config.localProfile.isHost}, peers=${visiblePeers.size}"
        )
        return true
    }

    /**
     * Picks the host with the latest epoch, then greatest sn, among the local profile and
     * masterCandidates, and demotes every other host in otherPeers. masterCandidates are not
     * changed and come first, so they win over otherPeers with the same sn. Example: candidate A
     * since 200 and other peer B flagged host since 100; B is returned as non-host with epoch 0.
     */
    fun mergeVisiblePeers(masterCandidates: List<SyncPeer>, otherPeers: List<SyncPeer>): List<SyncPeer> {
        val localProfile = localConfig?.localProfile
        val masterSn = buildList {
            localProfile?.takeIf { it.isHost == true }?.let { add(it) }
            addAll(masterCandidates.map { peer -> peer.profile }.filter { profile -> profile.isHost == true })
        }.maxWithOrNull(MASTER_PROFILE_COMPARATOR)?.sn
        val demotedPeers = if (masterSn != null) {
            otherPeers.map { peer ->
                if (peer.profile.sn != masterSn && peer.profile.isHost == true) {
                    peer.copy(profile = peer.profile.copy(isHost = false, masterSinceMillis = 0L))
                } else {
                    peer
                }
            }
        } else {
            otherPeers
        }
        return (masterCandidates + demotedPeers).distinctBy { peer -> peer.profile.sn }
    }

    /**
     * Reconciles host flags so at most one coordinating device is host. A stale copy of the
     * selected master is raised to its known epoch, coordinating hosts without leader authority
     * are demoted, the winner is picked from the local profile and coordinating peers, the local
     * role is updated to match, and all other coordinating peers become non-host. Peers that
     * cannot coordinate keep their flags unless mergeVisiblePeers demotes them.
     */
    fun normalizeMasterState(peers: List<SyncPeer>): List<SyncPeer> {
        val config = localConfig ?: return peers
        val localProfile = config.localProfile
        val selectedMaster = latestRoleDecision?.selectedMasterPeer?.profile
        val scopedPeers = peers
            .filter { peer -> XLog.isSameSyncScope(localProfile, peer.profile) }
            .map { peer ->
                val deviceType = peer.profile.deviceType
                // Example: master A selected since 200, but a peer entry for A arrives with
                // masterSinceMillis 0 and not host; it becomes host again with 200. An entry with
                // a newer epoch is left as it is.
                if (
                    selectedMaster != null &&
                    peer.profile.sn == selectedMaster.sn &&
                    deviceType == selectedMaster.deviceType &&
                    canHoldLeaderAuthority(deviceType) &&
                    XLog.isBusinessDataSecurityCompatible(peer.profile, selectedMaster) &&
                    peer.profile.masterSinceMillis < selectedMaster.masterSinceMillis
                ) {
                    peer.copy(
                        profile = peer.profile.copy(isHost = true, masterSinceMillis = selectedMaster.masterSinceMillis)
                    )
                } else {
                    peer
                }
            }
        fun isCoordinating(peer: SyncPeer): Boolean =
            XLog.canReceiveBusinessMessages(peer.profile) &&
                XLog.isSameSyncScope(localProfile, peer.profile) &&
                XLog.canCoordinateShopCredentials(localProfile, peer.profile)
        // The nested function above is the same three-part test used in selectMasterPeer.
        val passivePeers = scopedPeers.filterNot { peer -> isCoordinating(peer) }
        var coordinatingPeers = scopedPeers
            .filter { peer -> isCoordinating(peer) }
            .map { peer ->
                if (!canHoldLeaderAuthority(peer.profile.deviceType) && peer.profile.isHost == true) {
                    peer.copy(profile = peer.profile.copy(isHost = false, masterSinceMillis = 0L))
                } else {
                    peer
                }
            }
        // Re-reads the config, falling back to the snapshot if it was cleared.
        val currentConfig = localConfig ?: config
        val master = buildList {
            if (
                canHoldLeaderAuthority(currentConfig.localProfile.deviceType) &&
                currentConfig.localProfile.isHost == true
            ) {
                add(currentConfig.localProfile)
            }
            addAll(
                coordinatingPeers
                    .map { peer -> peer.profile }
                    .filter { profile -> canHoldLeaderAuthority(profile.deviceType) && profile.isHost == true }
            )
        }.maxWithOrNull(MASTER_PROFILE_COMPARATOR)
        if (master != null) {
            val latestConfig = localConfig
            if (latestConfig != null) {
                val localIsMaster = master.sn == latestConfig.localProfile.sn
                // The local device keeps or gains the host role only if it is the winner;
                // otherwise its epoch is reset to 0.
                updateLocalRole(if (localIsMaster) master.masterSinceMillis else 0L, localIsMaster)
                coordinatingPeers = coordinatingPeers.map { peer ->
                    val isMaster = peer.profile.sn == master.sn
                    peer.copy(
                        profile = peer.profile.copy(
                            isHost = isMaster,
                            masterSinceMillis = if (isMaster) master.masterSinceMillis else 0L
                        )
                    )
                }
            }
            // If the manager closed during the call, coordinating peers keep the flags set above,
            // but the merge still runs.
            return mergeVisiblePeers(coordinatingPeers, passivePeers)
        }
        // With no eligible host anywhere, the local device is also cleared, including a host flag
        // on a type without leader authority.
        updateLocalRole(0L, false)
        return mergeVisiblePeers(coordinatingPeers, passivePeers)
    }

    /**
     * Builds a key from the local sn, app version, host flag and epoch, the selected master's same
     * fields, and every peer sorted by sn; discoveryConfirmed joins the key only while waiting for
     * a master. An unchanged key returns early, and the key is stored before the listener check,
     * so a decision seen while no listener is set is not delivered again by this method. Role
     * recovery is scheduled only when the listener's delegate is the manager OrderSyncTaskService
     * has published.
     */
    fun notifyRoleDecisionChanged() {
        val decision = latestRoleDecision ?: return
        val key = buildString {
            append(decision.localProfile.sn)
            if (decision.reason == SyncRoleDecisionReason.NO_MASTER_FOUND_WAITS) {
                append(':')
                append(decision.discoveryConfirmed)
            }
            append(':')
            append(decision.localProfile.appVersion)
            append(':')
            append(decision.localProfile.isHost)
            append(':')
            append(decision.localProfile.masterSinceMillis)
            val master = decision.selectedMasterPeer?.profile
            append('|')
            append(master?.sn ?: "")
            append(':')
            append(master?.appVersion ?: "")
            append(':')
            append(master?.isHost)
            append(':')
            append(master?.masterSinceMillis ?: 0L)
            decision.peers.sortedWith(compareBy { peer -> peer.profile.sn }).forEach { peer ->
                append('|')
                append(peer.profile.sn)
                append(':')
                append(peer.profile.appVersion)
                append(':')
                append(peer.profile.isHost)
                append(':')
                append(peer.profile.masterSinceMillis)
            }
        }
        if (key == lastNotifiedRoleDecisionKey) return
        lastNotifiedRoleDecisionKey = key
        val currentListener = listener ?: return
        val delegate = currentListener.delegate as MasterSlaveSyncManager
        if (OrderSyncTaskService.syncManager !== delegate) {
            CoreLogger.i("OrderSyncTaskService", "defer isHost recovery until manager published decision=$decision")
            return
        }
        OrderSyncTaskService.scheduleRoleRecovery(delegate, decision)
    }

    /**
     * Reports a peer to the listener so it can handle device moves between shops. It skips a peer
     * in another environment, a non-positive local or peer shop id, and a blank or self sn.
     * Listener errors are logged and not propagated.
     */
    fun observePeerShop(localProfile: SyncDeviceProfile, peer: SyncPeer) {
        if (localProfile.environment != peer.profile.environment || localProfile.shopId <= 0L) return
        val peerProfile = peer.profile
        if (peerProfile.shopId <= 0L || peerProfile.sn.isBlank() || peerProfile.sn == localProfile.sn) return
        try {
            listener?.onPeerShopObserved(localProfile.shopId, peer)
        } catch (exception: Exception) {
            CoreLogger.e(
                "MasterSlaveSyncManager",
                "设备归属清理失败 localShop=${localProfile.shopId} peer=$peer",
                exception
            )
        }
    }

    /**
     * If the target already serves, its current token comes back. Otherwise the epoch is the
     * larger of the wall clock and the current epoch plus one, and at least 1, so it beats the
     * serving epoch as commitMasterSwitch requires. Example: serving epoch 5_000 with the clock at
     * 4_000 gives 5_001; with the clock at 9_000 it gives 9_000.
     */
    fun planMasterSwitch(targetSn: String, validateBeforePlan: () -> Unit): SyncLeaderFenceToken =
        synchronized(leaderFenceLock) {
            validateBeforePlan()
            val config = requireConfig()
            val servingProfile = currentServingMasterProfileLocked()
            if (servingProfile != null && servingProfile.sn == targetSn) {
                toServingMasterFenceToken(servingProfile)
            } else {
                val epoch = maxOf(
                    wallClockMillis(),
                    maxOf((servingProfile?.masterSinceMillis ?: 0L) + 1L, 1L)
                )
                val shopId = config.localProfile.shopId
                SyncLeaderFenceToken(shopId, epoch, targetSn, servingRoleLeaseId(shopId, epoch, targetSn))
            }
        }

    /**
     * Sends a control-secured request over the peer's recorded routes and returns the peer
     * described by the reply, at the address that answered. It throws DEVICE_NOT_DISCOVERED for an
     * sn in neither map and DEVICE_SCOPE_CHANGED when the local identity changed during the
     * request. Success refreshes presence, routes and peer registration; failure clears presence
     * and rethrows.
     */
    fun probeDevicePresence(sn: String): SyncPeer {
        val config = requireConfig()
        val peer = discoveredPeers[sn] ?: knownPeers[sn]
            ?: throw IllegalStateException("DEVICE_NOT_DISCOVERED: $sn")
        // The route callback replaces this with the address that actually answered.
        var connectedAddress = peer.location.address
        val response = try {
            val response = request(
                SyncPeer(config.localProfile, config.localLocation),
                peer,
                peerConnectionRoutes.locations(peer),
                { controlSecurityProvider(config.localProfile.shopId) },
                { address: String -> connectedAddress = address }
            )
            val currentProfile = localConfig?.localProfile
            if (
                currentProfile == null ||
                currentProfile.shopId != config.localProfile.shopId ||
                currentProfile.environment != config.localProfile.environment ||
                currentProfile.sn != config.localProfile.sn
            ) {
                throw IllegalStateException("DEVICE_SCOPE_CHANGED")
            }
            val detailedPeer = LanMessageCodec.decodeDiscoveryResponse(response.getString("peer"), null)
            // The directory is notified only when the device goes from unreachable to reachable
            // and this manager is the published one.
            val wasReachable = sn in directlyReachableDeviceSns()
            devicePresenceAt[sn] = elapsedRealtimeMillis()
            if (!wasReachable) {
                val currentListener = listener
                if (currentListener != null && OrderSyncTaskService.syncManager === currentListener.delegate) {
                    CoreDeviceDirectory.notifyChanged()
                }
            }
            recordDirectDiscovery(peers = listOf(detailedPeer))
            // The peer is registered with the address that answered, not the one it advertises.
            registerTransportDiscoveredPeer(
                detailedPeer.copy(location = detailedPeer.location.copy(address = connectedAddress))
            )
            peerConnectionRoutes.connected(detailedPeer, connectedAddress)
            devicePresenceFailureLog.finish(sn, "恢复")
            response
        } catch (exception: Exception) {
            devicePresenceFailureLog.record(sn, exception)
            // A device that was present is removed and the directory notified; a device already
            // absent causes no notification.
            if (devicePresenceAt.remove(sn) != null) {
                val currentListener = listener
                if (currentListener != null && OrderSyncTaskService.syncManager === currentListener.delegate) {
                    CoreDeviceDirectory.notifyChanged()
                }
            }
            throw exception
        }
        // Decoded again for the return value, with the answering address substituted.
        val detailedPeer = LanMessageCodec.decodeDiscoveryResponse(response.getString("peer"), null)
        return detailedPeer.copy(location = detailedPeer.location.copy(address = connectedAddress))
    }

    /**
     * The environment default calls requireConfig and throws before initialization; autoInitialize
     * passes its environment explicitly for that reason. Each usable peer's route list is updated
     * and its sighting time stamped with the wall clock.
     */
    fun recordDirectDiscovery(
        environment: String = requireConfig().localProfile.environment,
        peers: List<SyncPeer>
    ) {
        val usablePeers = peers.filter { peer ->
            peer.profile.environment == environment && Preconditions.isUsableLocation(peer.location)
        }
        if (usablePeers.isEmpty()) return
        val routes = peerConnectionRoutes
        usablePeers.forEach { peer ->
            synchronized(routes) {
                if (
                    peer.profile.sn.isNotBlank() &&
                    peer.profile.shopId > 0L &&
                    Preconditions.isUsableLocation(peer.location)
                ) {
                    val identity = PeerConnectionRoutes.Identity(peer.profile)
                    val peerRoutes = routes.map[peer.profile.sn]?.takeIf { it.identity == identity }
                        ?: PeerConnectionRoutes.Routes(identity, ArrayList(), peer.location.address)
                            .also { routes.map[peer.profile.sn] = it }
                    // The same address and channel is removed and appended again, so the newest
                    // sighting is last.
                    peerRoutes.locations.removeAll { location ->
                        location.address == peer.location.address && location.channel == peer.location.channel
                    }
                    peerRoutes.locations.add(peer.location)
                    // keep at most four routes, dropping the oldest one that is not preferred
                    while (peerRoutes.locations.size > 4) {
                        // Example: routes [a, b, c, d] with preferred a; adding e gives five, the
                        // first non-preferred route b is dropped, leaving [a, c, d, e]. If every
                        // route is preferred, the first is dropped.
                        val index = peerRoutes.locations.indexOfFirst { location ->
                            location.address != peerRoutes.preferred
                        }
                        peerRoutes.locations.removeAt(if (index < 0) 0 else index)
                    }
                }
            }
        }
        val now = wallClockMillis()
        synchronized(peerActivityLock) {
            usablePeers.forEach { peer ->
                val sn = peer.profile.sn
                if (sn.isNotBlank()) {
                    lastDirectDiscoveryAtBySn[sn] = now
                }
            }
            // Stamps later than now, for example after the wall clock was set back, are dropped.
            lastDirectDiscoveryAtBySn.entries.removeAll { (_, discoveredAt) -> discoveredAt > now }
        }
    }

    /**
     * Recomputes the decision from current peers without rescanning and publishes it if its key
     * changed.
     */
    fun refreshCurrentRoleDecision() {
        val config = localConfig ?: return
        val visiblePeers = getPeers()
        val masterPeer = selectMasterPeer(visiblePeers)
        latestRoleDecision = latestRoleDecision?.copy(
            localProfile = config.localProfile,
            peers = visiblePeers,
            selectedMasterPeer = masterPeer,
            reason = resolveCurrentDecisionReason(masterPeer),
            ready = resolveCurrentReady(masterPeer)
        )
        notifyRoleDecisionChanged()
    }

    /**
     * Probes each sn on the IO dispatcher, four at a time, skipping sns already being probed,
     * including duplicates in the same list. Failures are swallowed per sn, and the call returns
     * once every probe it launched finishes.
     */
    suspend fun refreshDevicePresence(sns: List<String>) {
        coroutineScope {
            sns.forEach { sn ->
                if (!presenceInFlight.add(sn)) return@forEach
                launch(Dispatchers.IO) {
                    try {
                        presenceSlots.withPermit {
                            runCatching { probeDevicePresence(sn) }
                        }
                    } finally {
                        // The in-flight mark is removed even when the probe fails or the coroutine
                        // is cancelled.
                        presenceInFlight.remove(sn)
                    }
                }
            }
        }
    }

    /**
     * Peers that can receive business messages in the local scope but cannot coordinate
     * credentials go into knownPeers and credentialBootstrapPeers without the security
     * compatibility test applyDiscoveredPeers uses. The listener is told about each of them only
     * when notifyListener is true.
     */
    fun registerInitialGenerationRepairPeers(peers: List<SyncPeer>, notifyListener: Boolean) {
        val config = localConfig ?: return
        val localProfile = config.localProfile
        val repairPeers = peers
            .filter { peer ->
                peer.profile.sn.isNotBlank() &&
                    peer.profile.sn != localProfile.sn &&
                    XLog.canReceiveBusinessMessages(peer.profile) &&
                    XLog.isSameSyncScope(localProfile, peer.profile) &&
                    !XLog.canCoordinateShopCredentials(localProfile, peer.profile)
            }
            .distinctBy { peer -> peer.profile.sn }
        if (repairPeers.isEmpty()) return
        val known = knownPeers.toMutableMap()
        repairPeers.forEach { peer -> known[peer.profile.sn] = peer }
        knownPeers = known.toMap()
        val bootstrap = credentialBootstrapPeers.toMutableMap()
        repairPeers.forEach { peer -> bootstrap[peer.profile.sn] = peer }
        credentialBootstrapPeers = bootstrap.toMap()
        if (notifyListener) {
            val currentListener = listener
            repairPeers.forEach { peer -> currentListener?.onPeerDiscovered(peer) }
        }
    }

    /**
     * Handles a peer announced by the transport. A peer reporting another positive shop id while
     * the local shop id is positive is purged from the caches, and the role is re-derived if
     * anything was removed; the peer itself is never registered. Otherwise an in-scope, non-self
     * peer with a usable location is recorded, merged ahead of existing peers and published like a
     * scan result.
     */
    fun registerTransportDiscoveredPeer(peer: SyncPeer) {
        val config = localConfig ?: return
        val localProfile = config.localProfile
        if (peer.profile.environment != localProfile.environment) return
        observePeerShop(localProfile, peer)
        val peerShopId = peer.profile.shopId
        if (peer.profile.sn.isNotBlank() && peer.profile.sn != localProfile.sn) {
            val localShopId = localProfile.shopId
            if (localShopId > 0L && peerShopId > 0L && peerShopId != localShopId) {
                if (removeCachedPeersMovedToOtherShop(localShopId, listOf(peer)).isNotEmpty()) {
                    applyDiscoveredPeers(normalizeMasterState(discoveredPeers.values.toList()))
                    refreshCurrentRoleDecision()
                }
                return
            }
        }
        if (
            peer.profile.sn.isBlank() ||
            peer.profile.sn == localProfile.sn ||
            !XLog.isSameSyncScope(localProfile, peer.profile) ||
            !Preconditions.isUsableLocation(peer.location)
        ) return
        recordDirectDiscovery(peers = listOf(peer))
        // The new peer comes first, so its profile replaces the cached one for the same sn.
        val mergedPeers = synchronized(discoveryLock) {
            (listOf(peer) + discoveredPeers.values).distinctBy { candidate -> candidate.profile.sn }
        }
        applyDiscoveredPeers(normalizeMasterState(mergedPeers))
        registerInitialGenerationRepairPeers(listOf(peer), false)
        val visiblePeers = getPeers()
        val masterPeer = selectMasterPeer(visiblePeers)
        latestRoleDecision = latestRoleDecision?.copy(
            localProfile = requireConfig().localProfile,
            peers = visiblePeers,
            selectedMasterPeer = masterPeer,
            reason = resolveCurrentDecisionReason(masterPeer),
            ready = resolveCurrentReady(masterPeer)
        )
        notifyRoleDecisionChanged()
        CoreLogger.i(
            "DeviceDiscoveryTrace",
            "manager_passive_accept local=${localProfile.sn} peer=${peer.profile.sn} " +
                "shop=${peer.profile.shopId} address=${peer.location.address}:${peer.location.port} " +
                "visiblePeers=${visiblePeers.size}"
        )
    }

    /**
     * Purges every trace of peers now reporting a different positive shop id in the local
     * environment: the three peer maps, routes, presence and activity stamps. It does not
     * re-derive the role; callers do that. Returns the purged sns, empty when the local shop id is
     * not positive.
     */
    fun removeCachedPeersMovedToOtherShop(localShopId: Long, peers: List<SyncPeer>): Set<String> {
        if (localShopId <= 0L) return emptySet()
        val movedSns = peers
            .filter { peer ->
                peer.profile.sn.isNotBlank() &&
                    peer.profile.environment == localConfig?.localProfile?.environment &&
                    peer.profile.shopId > 0L &&
                    peer.profile.shopId != localShopId &&
                    peer.profile.sn != localConfig?.localProfile?.sn
            }
            .mapTo(LinkedHashSet()) { peer -> peer.profile.sn }
        if (movedSns.isEmpty()) return emptySet()
        discoveredPeers = discoveredPeers.filterKeys { sn -> sn !in movedSns }
        knownPeers = knownPeers.filterKeys { sn -> sn !in movedSns }
        credentialBootstrapPeers = credentialBootstrapPeers.filterKeys { sn -> sn !in movedSns }
        movedSns.forEach { sn ->
            synchronized(peerConnectionRoutes) {
                peerConnectionRoutes.map.remove(sn)
            }
            devicePresenceAt.remove(sn)
            synchronized(peerActivityLock) {
                lastMissingPeerWarningAtBySn.remove(sn)
                lastDirectDiscoveryAtBySn.remove(sn)
            }
        }
        CoreLogger.w(
            "MasterSlaveSyncManager",
            "remove peers moved to other shop localShop=$localShopId sns=${movedSns.joinToString()}"
        )
        return movedSns
    }

    /**
     * Throws IllegalStateException before initialization or after close.
     */
    fun requireConfig(): SyncInitConfig {
        return localConfig ?: throw IllegalStateException("MasterSlaveSyncManager has not been initialized.")
    }

    /**
     * Passes only if the receipt is still the latest one by identity and its source is still the
     * authoritative master at the same epoch; otherwise throws IllegalStateException.
     */
    internal fun requireCredentialReceipt(receipt: CredentialReceipt) {
        check(
            latestCredentialReceipt === receipt &&
                sameCredentialMaster(
                    receipt.source,
                    getAuthoritativeCredentialsSource(receipt.source.profile.sn)
                )
        ) {
            "通信凭据接收来源已变化 receipt=$receipt latest=$latestCredentialReceipt"
        }
    }

    /**
     * Validates a token received from the serving master by a follower. It throws
     * MASTER_UNAVAILABLE when no master serves, TOKEN_MISMATCH when the token differs, a null
     * token included, and SOURCE_NOT_LEADER_EDGE when the source is unknown, unfit, not the
     * serving master, or when the local device is the serving master itself. The token is checked
     * before the source.
     */
    fun requireValidatedRoleCoordinatorAuthority(
        token: SyncLeaderFenceToken?,
        sourceSn: String
    ): GoodsInventoryWriteAuthority.ServingMaster = synchronized(leaderFenceLock) {
        val config = requireConfig()
        val servingProfile = currentServingMasterProfileLocked()
            ?: throw SyncLeaderFenceRejectedException(SyncLeaderFenceRejection.MASTER_UNAVAILABLE)
        val servingToken = toServingMasterFenceToken(servingProfile)
        if (token != servingToken) {
            throw SyncLeaderFenceRejectedException(SyncLeaderFenceRejection.TOKEN_MISMATCH)
        }
        val sourceProfile = if (sourceSn == config.localProfile.sn) {
            config.localProfile
        } else {
            discoveredPeers[sourceSn]?.profile
        }
        if (
            sourceProfile == null ||
            !XLog.canReceiveBusinessMessages(sourceProfile) ||
            !XLog.isSameSyncScope(config.localProfile, sourceProfile)
        ) {
            throw SyncLeaderFenceRejectedException(SyncLeaderFenceRejection.SOURCE_NOT_LEADER_EDGE)
        }
        if (sourceSn != servingProfile.sn || config.localProfile.sn == servingProfile.sn) {
            throw SyncLeaderFenceRejectedException(SyncLeaderFenceRejection.SOURCE_NOT_LEADER_EDGE)
        }
        GoodsInventoryWriteAuthority.ServingMaster(
            servingToken.shopId,
            servingToken.leaderSn,
            servingToken.epoch,
            servingToken.leaseId
        )
    }

    /**
     * Accepts any source while the local device serves, and otherwise only the serving master.
     * Unlike the role coordinator check, the source is checked before the token. Example: local A
     * serves and B sends A's current token, which passes; if C serves, B's request fails with
     * SOURCE_NOT_LEADER_EDGE.
     */
    fun requireValidatedTransactionFenceAuthority(
        token: SyncLeaderFenceToken?,
        sourceSn: String
    ): GoodsInventoryWriteAuthority.ServingMaster = synchronized(leaderFenceLock) {
        val localProfile = requireConfig().localProfile
        val servingProfile = currentServingMasterProfileLocked()
            ?: throw SyncLeaderFenceRejectedException(SyncLeaderFenceRejection.MASTER_UNAVAILABLE)
        val servingToken = toServingMasterFenceToken(servingProfile)
        if (localProfile.sn != servingProfile.sn && sourceSn != servingProfile.sn) {
            throw SyncLeaderFenceRejectedException(SyncLeaderFenceRejection.SOURCE_NOT_LEADER_EDGE)
        }
        if (token != servingToken) {
            throw SyncLeaderFenceRejectedException(SyncLeaderFenceRejection.TOKEN_MISMATCH)
        }
        GoodsInventoryWriteAuthority.ServingMaster(
            servingToken.shopId,
            servingToken.leaderSn,
            servingToken.epoch,
            servingToken.leaseId
        )
    }

    /**
     * Priority: an AD_DISPLAY device is always independent, then a selected host peer, then a
     * local host role, else waiting for a master.
     */
    fun resolveCurrentDecisionReason(masterPeer: SyncPeer?): SyncRoleDecisionReason {
        if (requireConfig().localProfile.deviceType == SyncDeviceType.AD_DISPLAY) {
            return SyncRoleDecisionReason.INDEPENDENT_AD_DISPLAY
        }
        if (masterPeer?.profile?.isHost == true) {
            return SyncRoleDecisionReason.MASTER_FOUND_IN_CHANNEL
        }
        if (requireConfig().localProfile.isHost == true) {
            return SyncRoleDecisionReason.PERSISTED_LOCAL_MASTER
        }
        return SyncRoleDecisionReason.NO_MASTER_FOUND_WAITS
    }

    /**
     * Ready for an AD_DISPLAY device, a local host, or when any master peer was selected.
     */
    fun resolveCurrentReady(masterPeer: SyncPeer?): Boolean {
        return requireConfig().localProfile.deviceType == SyncDeviceType.AD_DISPLAY ||
            requireConfig().localProfile.isHost == true ||
            masterPeer != null
    }

    /**
     * An AD_DISPLAY device never selects a master. Otherwise, among coordinating in-scope peers
     * flagged host with leader authority, the latest epoch wins, ties broken by the greater sn.
     * Example: A and B both since 100 gives B; C since 150 beats both.
     */
    fun selectMasterPeer(peers: Collection<SyncPeer>): SyncPeer? {
        val localProfile = localConfig?.localProfile ?: return null
        if (localProfile.deviceType == SyncDeviceType.AD_DISPLAY) return null
        return peers
            .filter { peer ->
                XLog.canReceiveBusinessMessages(peer.profile) &&
                    XLog.isSameSyncScope(localProfile, peer.profile) &&
                    XLog.canCoordinateShopCredentials(localProfile, peer.profile)
            }
            .filter { peer -> canHoldLeaderAuthority(peer.profile.deviceType) && peer.profile.isHost == true }
            .maxWithOrNull(MASTER_PEER_COMPARATOR)
    }

    /**
     * Sends only DATA payloads of type DEVICE_LIST_CHANGED to a discovered or known in-scope peer
     * that declares DEVICE_DIRECTORY_V1, using control security and the peer's routes. Returns
     * false when any check fails or the send fails; cancellation and interrupts are rethrown.
     */
    fun sendDeviceMembership(peerSn: String, payload: SyncPayload): Boolean {
        val config = localConfig ?: return false
        if (
            payload.type != SyncPayloadType.DATA ||
            BusinessMessageCodec.peekBusinessTypeName(payload.body) != "DEVICE_LIST_CHANGED"
        ) {
            return false
        }
        val peer = discoveredPeers[peerSn] ?: knownPeers[peerSn] ?: return false
        if (!XLog.isSameSyncScope(config.localProfile, peer.profile)) return false
        if (!peer.profile.capabilities.contains(SyncDeviceCapability.DEVICE_DIRECTORY_V1)) {
            if (unsupportedMembershipPeers.add(peerSn)) {
                CoreLogger.w(
                    "MasterSlaveSyncManager",
                    "设备未声明成员管理能力，保留成员记录等待其更新 sn=$peerSn " +
                        "shopId=${peer.profile.shopId} capabilities=${peer.profile.capabilities}"
                )
            }
            return false
        }
        // Once the capability is seen, a later loss of it is warned about again.
        unsupportedMembershipPeers.remove(peerSn)
        val localProfile = config.localProfile
        val message = SyncMessage(
            localProfile.sn,
            localProfile.shopId,
            peerSn,
            payload,
            environment = localProfile.environment
        )
        return try {
            LanDeviceMembership.send(
                peer,
                message,
                peerConnectionRoutes.locations(peer),
                { controlSecurityProvider(config.localProfile.shopId) },
                { address: String -> peerConnectionRoutes.connected(peer, address) }
            )
        } catch (exception: Exception) {
            CoreLogger.e(
                "MasterSlaveSyncManager",
                "成员通知失败 target=$peerSn shopId=${message.shopId} body=${payload.body}",
                exception
            )
            if (exception is CancellationException ||
                (exception is InterruptedIOException && exception !is SocketTimeoutException)
            ) {
                throw exception
            }
            false
        }
    }

    /** Sends one business payload to peerSn on the business lane. */
    fun sendPayload(peerSn: String, payload: SyncPayload): Boolean =
        sendPayloadSequenceToPeer(peerSn, sequenceOf(payload))

    /** Same, for a device-control request: its context is re-checked right before the send. */
    internal fun sendPayloadWithPrecheckedDeviceControlContext(
        context: DeviceControlRequestContext,
        peerSn: String,
        payload: SyncPayload,
    ): Boolean = sendPayloadSequenceToPeer(peerSn, sequenceOf(payload), validateBeforeSend = context::requireCurrent)

    /**
     * Uses the interactive gate and its shorter default deadline.
     */
    fun sendToPeer(
        peerSn: String,
        payload: SyncPayload,
        validateBeforeSend: () -> Unit
    ): Boolean {
        return sendPayloadSequenceToPeer(
            peerSn,
            sequenceOf(payload),
            interactive = true,
            validateBeforeSend = validateBeforeSend
        )
    }

    /**
     * Classifies the whole sequence by its first payload, checks the target, then sends all frames
     * in one transport call while holding the target's lock for that traffic class, under a
     * deadline. Returns true when delivered, and also when the sequence is empty and the peer
     * exists. Metrics and a rate-limited warning record failures; validateBeforeSend may throw to
     * abort.
     */
    fun sendPayloadSequenceToPeer(
        peerSn: String,
        payloads: Sequence<SyncPayload>,
        deliveryTimeoutMillis: Long? = null,
        interactive: Boolean = false,
        validateBeforeSend: () -> Unit = {}
    ): Boolean {
        val config = localConfig

        if (config == null) {
            CoreLogger.w("MasterSlaveSyncManager", "send skipped because sync manager is not initialized, sn=$peerSn")
            return false
        }

        val payloadIterator = payloads.iterator()
        // Only the first payload is pulled early; the rest stay lazy until the transport reads
        // them.
        val firstPayload = if (payloadIterator.hasNext()) payloadIterator.next() else null
        val isCredentialBootstrap = firstPayload != null && isCredentialsBootstrapPayload(firstPayload)
        // Credential payloads need a peer this POS may repair, even if the peer is otherwise
        // discovered.
        if (isCredentialBootstrap && getPeerForCredentialRepair(peerSn) == null) {
            return false
        }
        // Bootstrap-only peers are reachable only for credential payloads.
        val peer = discoveredPeers[peerSn]
            ?: credentialBootstrapPeers[peerSn]?.takeIf { isCredentialBootstrap }
        if (peer == null) {
            val now = wallClockMillis()
            val shouldLog = synchronized(peerActivityLock) {
                // Warnings for a missing peer appear at most once per 5 seconds per sn, and older
                // stamps are purged each time. Example: logged at 1_000; a call at 3_000 is
                // silent, one at 6_000 logs again.
                lastMissingPeerWarningAtBySn.entries.removeAll { (_, loggedAt) -> now - loggedAt >= 5_000L }
                val lastLoggedAt = lastMissingPeerWarningAtBySn[peerSn] ?: 0L
                if (now - lastLoggedAt < 5_000L) {
                    false
                } else {
                    lastMissingPeerWarningAtBySn[peerSn] = now
                    true
                }
            }
            if (shouldLog) {
                CoreLogger.w("MasterSlaveSyncManager", "peer not found, sn=$peerSn")
            }
            return false
        }

        // An empty sequence is a success once the peer exists.
        if (firstPayload == null) return true
        // The app-version rule is judged on the first payload only.
        if (
            requiresSameAppVersion(firstPayload) &&
            !hasSameAppVersion(config.localProfile, peer.profile)
        ) {
            CoreLogger.w(
                "MasterSlaveSyncManager",
                "APP版本不一致，停止本设备营业传输 local=${config.localProfile} " +
                    "target=$peer payload=$firstPayload"
            )
            return false
        }
        // Credential bootstrap skips the security compatibility test, since the peer lacks the
        // current keys.
        val transmissionAllowed = XLog.canReceiveBusinessMessages(peer.profile) &&
            XLog.isSameSyncScope(config.localProfile, peer.profile) &&
            (isCredentialBootstrap || XLog.isBusinessDataSecurityCompatible(config.localProfile, peer.profile))
        if (!transmissionAllowed) {
            return false
        }
        // Re-yields the first payload so nothing pulled early is lost.
        val payloadSequence = sequence {
            yield(firstPayload)
            while (payloadIterator.hasNext()) yield(payloadIterator.next())
        }
        var frameCount = 0
        var connectedAddress = peer.location.address
        // Each provider is called at most once and only if some frame needs it; security is chosen
        // per payload, not per sequence.
        val businessSecurity = kotlin.lazy { businessSecurityProvider(config.localProfile.shopId) }
        val controlSecurity = kotlin.lazy { controlSecurityProvider(config.localProfile.shopId) }
        // frameCount grows as the transport pulls frames, so it reports how many were produced.
        val frames = payloadSequence.map { payload ->
            frameCount++
            val security = if (requiresSameAppVersion(payload)) businessSecurity.value else controlSecurity.value
            SyncMessage(
                config.localProfile.sn,
                config.localProfile.shopId,
                peerSn,
                payload,
                environment = config.localProfile.environment
            ) to security
        }
        // Validation runs again immediately before the transport call, and the callback records
        // the address that accepted the connection.
        val sendFrames: (Long) -> Boolean = { timeoutMillis ->
            validateBeforeSend()
            transport.sendSequence(peer, peerConnectionRoutes.locations(peer), frames, timeoutMillis) { address ->
                connectedAddress = address
                peerConnectionRoutes.connected(peer, address)
            }
        }
        // Master-control commands are pos_control_v1 commands with one of the listed actions;
        // unparsable JSON counts as not master control.
        val isMasterControl = firstPayload.type == SyncPayloadType.COMMAND &&
            firstPayload.body.startsWith("pos_control_v1:") &&
            runCatching {
                JSONObject(firstPayload.body.removePrefix("pos_control_v1:")).optString("action") in setOf(
                    "RESERVE_MASTER",
                    "PENDING_REPORTS",
                    "COMMIT_MASTER",
                    "RECOVER_MASTER_PENDING",
                    "RELEASE_MASTER",
                    "SET_LOCAL_MASTER",
                    "PING",
                    "REFRESH_DB"
                )
            }.getOrDefault(false)
        val businessType = if (firstPayload.type == SyncPayloadType.DATA) {
            BusinessMessageCodec.peekBusinessTypeName(firstPayload.body)
        } else {
            null
        }
        val isDatabaseBootstrap = businessType == "DATABASE_BOOTSTRAP"
        val type = firstPayload.type
        // Control traffic covers ACK and HEARTBEAT payloads, every pos_control_v1 command and the
        // listed business types.
        val isControl = type == SyncPayloadType.ACK ||
            type == SyncPayloadType.HEARTBEAT ||
            (type == SyncPayloadType.COMMAND && firstPayload.body.startsWith("pos_control_v1:")) ||
            businessType in setOf(
                "DEVICE_HEARTBEAT",
                "DEVICE_HEARTBEAT_ACK",
                "BUSINESS_MESSAGE_ACK",
                "STAFF_SESSION_HEARTBEAT",
                "DATABASE_BOOTSTRAP"
            )
        val isMaintenance = isMasterControl || isDatabaseBootstrap
        // each traffic class queues on its own per-target gate
        val gate = when {
            // Order matters: heartbeat acks and heartbeats get their own gates first, and
            // maintenance is checked before control, so DATABASE_BOOTSTRAP and master-control
            // commands such as PING land on the maintenance gate.
            businessType == "DEVICE_HEARTBEAT_ACK" -> heartbeatAckSendGate
            businessType == "DEVICE_HEARTBEAT" || type == SyncPayloadType.HEARTBEAT -> heartbeatSendGate
            isMaintenance -> maintenanceSendGate
            isControl -> controlSendGate
            interactive -> interactiveSendGate
            else -> targetSendGate
        }
        val deliveryStartedAtNanos = System.nanoTime()
        // An explicit timeout wins; otherwise plain business traffic waits up to 30 seconds and
        // control, maintenance or interactive traffic up to 3 seconds. The deadline covers both
        // waiting for the lock and the transport call.
        val waitMillis = deliveryTimeoutMillis
            ?: if (!isControl && !isMaintenance && !interactive) 30_000L else 3_000L
        // Throws IllegalArgumentException for a blank sn or a non-positive timeout.
        require(peerSn.isNotBlank() && waitMillis > 0L)
        val deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(waitMillis)
        // A fair lock per target and gate sends same-class traffic to one device one sequence at a
        // time, in arrival order.
        val lock = gate.locksByTarget.getOrPut(peerSn) { ReentrantLock(true) }
        var delivered = false
        var attempted: Boolean
        // Waits for the lock in slices so validateBeforeSend runs again between them and can abort
        // by throwing. When the deadline passes without the lock, nothing is attempted and the
        // reason is SEND_GATE_BUSY.
        while (true) {
            validateBeforeSend()
            val remainingNanos = deadlineNanos - System.nanoTime()
            if (remainingNanos <= 0L) {
                attempted = false
                break
            }
            if (
                !lock.tryLock(
                    minOf(remainingNanos, SyncTargetSendGate.WAIT_VALIDATION_SLICE_NANOS),
                    TimeUnit.NANOSECONDS
                )
            ) {
                continue
            }
            try {
                validateBeforeSend()
                // The remaining deadline becomes the transport timeout; if under 1 ms is left
                // after locking, the send is not attempted.
                val remainingMillis = TimeUnit.NANOSECONDS.toMillis(deadlineNanos - System.nanoTime())
                if (remainingMillis > 0L) {
                    attempted = true
                    if (sendFrames(remainingMillis)) {
                        delivered = true
                    }
                } else {
                    attempted = false
                }
            } finally {
                lock.unlock()
            }
            // One attempt only; a failed transport call is not retried within this call.
            break
        }
        // Every send is recorded as a SEND metric with its duration and result; failures also
        // queue a SEND_FAILED event on the metrics writer. Metric errors are only logged.
        if (transport is LanSyncTransport) {
            val shopId = config.localProfile.shopId
            val localSn = config.localProfile.sn
            val address = connectedAddress
            val durationMillis = ((System.nanoTime() - deliveryStartedAtNanos) / 1_000_000L).coerceAtLeast(0L)
            val frames = frameCount
            // TRANSPORT_FAILED means the transport was called and failed; SEND_GATE_BUSY means the
            // deadline ran out before a send could start.
            val reason = if (attempted) {
                "TRANSPORT_FAILED"
            } else {
                "SEND_GATE_BUSY"
            }
            try {
                LanLinkHealthMetrics.accumulator.record(
                    LanLinkMetricKey("SEND", shopId, localSn, peerSn, address),
                    durationMillis,
                    !delivered,
                    result = if (delivered) "SENT" else reason
                )
                if (!delivered) {
                    val details = "reason=$reason frames=$frames durationMillis=$durationMillis"
                    val recordedAtMillis = System.currentTimeMillis()
                    LanLinkHealthMetrics.writer.execute {
                        LanLinkHealthMetrics.writeEvent(
                            localSn,
                            recordedAtMillis,
                            "SEND_FAILED",
                            shopId,
                            peerSn,
                            address,
                            "FAILED",
                            details
                        )
                    }
                }
            } catch (exception: Exception) {
                CoreLogger.e(
                    "LanLinkHealthMetrics",
                    "LAN 指标采集失败 file=${LanLinkHealthMetrics.metricFile?.file?.absolutePath}",
                    exception
                )
            }
        }
        if (!delivered) {
            sendFailureLogLimiter.record(peerSn)?.let { permit ->
                CoreLogger.w(
                    "MasterSlaveSyncManager",
                    "send temporarily unavailable local=${config.localProfile.sn}, target=$peerSn, " +
                        "count=$frameCount, suppressed=${permit.suppressedCount}"
                )
            }
        }
        return delivered
    }

    /**
     * Drops messages for another environment, another shop or another target sn; a null toSn is
     * accepted. The listener prepares delivery first, then the message must authenticate, pass
     * credential and app-version checks and command handling before the handle's callbacks run.
     * Origin validation runs before verification, before delivery, and inside credential and
     * command handling.
     */
    internal fun dispatchIncomingMessage(message: SyncMessage) {
        val config = localConfig ?: return
        if (message.environment != config.localProfile.environment) return
        val localShopId = config.localProfile.shopId
        if (message.shopId != localShopId) {
            CoreLogger.w(
                "MasterSlaveSyncManager",
                "ignore message from different shop from=${message.fromSn}, remoteShop=${message.shopId}, localShop=$localShopId"
            )
            return
        }
        val targetSn = message.toSn
        if (targetSn != null && targetSn != config.localProfile.sn) {
            CoreLogger.w(
                "MasterSlaveSyncManager",
                "ignore message addressed to another node from=${message.fromSn}, target=${message.toSn}"
            )
            return
        }
        val currentListener = listener
        // A failure while preparing delivery drops the message before any verification.
        val listenerHandle = if (currentListener != null) {
            try {
                currentListener.prepareMessageDelivery(message)
            } catch (exception: Exception) {
                CoreLogger.e(
                    "MasterSlaveSyncManager",
                    "入站来源准备失败 local=${config.localProfile} message=$message",
                    exception
                )
                return
            }
        } else {
            null
        }

        // the message is only delivered while the configuration and listener it arrived under are still current
        fun validateOrigin() {
            val original = config.localProfile
            val profile = localConfig?.localProfile
            if (
                profile == null ||
                profile.environment != original.environment ||
                profile.shopId != original.shopId ||
                profile.sn != original.sn ||
                profile.deviceType != original.deviceType ||
                listener !== currentListener
            ) {
                throw CancellationException(
                    "入站原配置或监听已失效 original=$original current=$profile"
                )
            }
            // Each successful validation also invokes the handle's tag callback.
            listenerHandle?.tag?.invoke()
        }

        // Business or control security is chosen by the same rule the send side uses.
        val messageSecurity = if (requiresSameAppVersion(message.payload)) {
            businessSecurityProvider(localShopId)
        } else {
            controlSecurityProvider(localShopId)
        }
        try {
            validateOrigin()
        } catch (exception: Exception) {
            CoreLogger.e(
                "MasterSlaveSyncManager",
                "入站原来源已失效 local=${config.localProfile} message=$message",
                exception
            )
            return
        }
        val authenticationResult = verify(message, messageSecurity)
        val bootstrap = isCredentialsBootstrapPayload(message.payload)
        // A repeat of a credential bootstrap whose key is already in use, from the same master
        // whose receipt was applied, is dropped silently.
        if (
            bootstrap &&
            authenticationResult == BusinessDataTransportAuthResult.ACCEPTED &&
            config.localProfile.businessHmacKeyId == message.businessHmacKeyId
        ) {
            val receipt = latestCredentialReceipt
            if (
                receipt != null &&
                receipt.applied &&
                receipt.source.profile.businessHmacKeyId == message.businessHmacKeyId &&
                sameCredentialMaster(receipt.source, getAuthoritativeCredentialsSource(message.fromSn))
            ) {
                return
            }
        }
        // Bootstrap messages are authenticated only through confirmCredentialsBootstrap, not by
        // the result of verifying with the local key.
        val credentialReceipt = if (bootstrap) {
            try {
                confirmCredentialsBootstrap(message, messageSecurity.keyId) { validateOrigin() }
            } catch (exception: Exception) {
                CoreLogger.e(
                    "MasterSlaveSyncManager",
                    "主机凭据接收已失效 local=${config.localProfile} message=$message",
                    exception
                )
                return
            }
        } else {
            null
        }
        val authenticated = if (bootstrap) {
            credentialReceipt != null
        } else {
            authenticationResult == BusinessDataTransportAuthResult.ACCEPTED
        }
        if (!authenticated) {
            CoreLogger.w(
                "MasterSlaveSyncManager",
                "ignore unauthenticated business message source=${message.fromSn} " +
                    "result=$authenticationResult " +
                    "shopId=$localShopId localKeyId=${messageSecurity.keyId} " +
                    "remoteKeyId=${message.businessHmacKeyId} type=${message.payload.type} body=${message.payload.body}"
            )
            // A key mismatch or bad signature on a normal message triggers credential repair for
            // the sender, if this POS may repair it, a listener and a shop data token exist, the
            // token's shop matches the peer, this manager is the published one and the control
            // context carries the same token.
            if (
                !isCredentialsBootstrapPayload(message.payload) &&
                authenticationResult in setOf(
                    BusinessDataTransportAuthResult.KEY_ID_MISMATCH,
                    BusinessDataTransportAuthResult.SIGNATURE_INVALID
                )
            ) {
                val repairPeer = getPeerForCredentialRepair(message.fromSn) ?: return
                val liveListener = listener ?: return
                val repairToken = ShopDataScope.captureTokenOrNull() ?: return
                val delegate = liveListener.delegate as MasterSlaveSyncManager
                if (
                    OrderSyncTaskService.syncManager === delegate &&
                    repairToken.shopId == repairPeer.profile.shopId
                ) {
                    val context = OrderSyncTaskService.controlRequestContext(delegate)
                        ?.takeIf { it.token == repairToken }
                        ?: return
                    liveListener.schedulePeerCredentialRepair(context, repairPeer.profile.sn)
                }
            }
            return
        }
        if (requiresSameAppVersion(message.payload)) {
            // Business payloads need a sender found in discoveredPeers or knownPeers with the same
            // app version.
            val sender = discoveredPeers[message.fromSn] ?: knownPeers[message.fromSn]
            if (
                sender == null || !hasSameAppVersion(config.localProfile, sender.profile)
            ) {
                CoreLogger.w(
                    "MasterSlaveSyncManager",
                    "APP版本不一致，拒绝营业数据 local=${config.localProfile} peer=$sender message=$message"
                )
                return
            }
        }
        // Validated once more right before the message has any effect.
        try {
            validateOrigin()
        } catch (exception: Exception) {
            CoreLogger.e(
                "MasterSlaveSyncManager",
                "入站交付前原来源已失效 local=${config.localProfile} message=$message",
                exception
            )
            return
        }
        try {
            // Switch commands are applied before listener delivery; an error here drops the
            // message for the listener as well.
            handleCommandMessage(message) { validateOrigin() }
        } catch (exception: Exception) {
            CoreLogger.e(
                "MasterSlaveSyncManager",
                "系统命令处理失败 local=${config.localProfile} message=$message",
                exception
            )
            return
        }
        // The receipt travels with the message, and is null for everything but credential
        // bootstrap.
        message.credentialReceipt = credentialReceipt
        if (listenerHandle != null) {
            listenerHandle.tag.invoke()
            listenerHandle.printer.invoke()
        }
    }

    /**
     * No-op when both values are unchanged. Otherwise it replaces the config, logs a host flag
     * change and re-advertises the profile.
     */
    fun updateLocalRole(masterSinceMillis: Long, isHost: Boolean?) {
        val current = localConfig ?: return
        val old = current.localProfile.isHost
        if (
            old == isHost && current.localProfile.masterSinceMillis == masterSinceMillis
        ) return
        localConfig = current.copy(
            localProfile = current.localProfile.copy(
                isHost = isHost,
                masterSinceMillis = masterSinceMillis
            )
        )
        if (old != isHost) {
            CoreLogger.i(
                "MasterSlaveSyncManager",
                "local isHost changed old=$old, new=$isHost, shopId=${current.localProfile.shopId}"
            )
        }
        transport.updateLocalDevice(requireConfig().localProfile, requireConfig().localLocation)
    }

    /**
     * Returns false for an unchanged location. With the same channel and port only the advertised
     * location changes; otherwise the transport is closed and reopened at the new location with
     * the discovery listener set again.
     */
    fun updateLocalLocation(location: SyncDeviceLocation): Boolean {
        val current = requireConfig()
        if (current.localLocation == location) return false
        val sameTransport = current.localLocation.channel == location.channel &&
            current.localLocation.port == location.port
        localConfig = current.copy(localLocation = location)
        if (sameTransport) {
            transport.updateLocalDevice(current.localProfile, location)
        } else {
            transport.close()
            transport.setPeerDiscoveredListener(::registerTransportDiscoveredPeer)
            transport.open(current.localProfile, location) { message -> dispatchIncomingMessage(message) }
        }
        CoreLogger.i(
            "MasterSlaveSyncManager",
            "update local location sn=${current.localProfile.sn}, address=${location.address}"
        )
        return true
    }

    /**
     * Moves the local profile to business protocol version 3 with the given key id, updating the
     * decision's copy too under leaderFenceLock; it is a no-op when both already match. The return
     * inside the lock exits the whole method, and the transport is updated after the lock is
     * released.
     */
    fun updateLocalBusinessDataSecurity(hmacKeyId: String) {
        val updated = synchronized(leaderFenceLock) {
            val current = localConfig ?: return
            val localProfile = current.localProfile
            if (
                localProfile.businessProtocolVersion == 3 &&
                localProfile.businessHmacKeyId == hmacKeyId
            ) return
            val profile = localProfile.copy(
                businessProtocolVersion = 3,
                businessHmacKeyId = hmacKeyId
            )
            current.copy(localProfile = profile).also { config ->
                localConfig = config
                latestRoleDecision = latestRoleDecision?.copy(localProfile = profile)
            }
        }
        transport.updateLocalDevice(updated.localProfile, updated.localLocation)
        CoreLogger.i(
            "MasterSlaveSyncManager",
            "business credentials updated keyId=$hmacKeyId, sn=${updated.localProfile.sn}"
        )
    }

    companion object {
        /**
         * Both comparators order by epoch, then by sn as a string, so maxWithOrNull picks the
         * latest epoch and, on a tie, the greater sn.
         */
        val MASTER_PROFILE_COMPARATOR: Comparator<SyncDeviceProfile> =
            compareBy<SyncDeviceProfile> { profile -> profile.masterSinceMillis }.thenBy { profile -> profile.sn }
        val MASTER_PEER_COMPARATOR: Comparator<SyncPeer> =
            compareBy<SyncPeer> { peer -> peer.profile.masterSinceMillis }.thenBy { peer -> peer.profile.sn }

        fun isCredentialsBootstrapPayload(payload: SyncPayload): Boolean {
            return payload.type == SyncPayloadType.DATA &&
                BusinessMessageCodec.peekBusinessTypeName(payload.body) == "SHOP_SYNC_CREDENTIALS"
        }

        /**
         * Decides which payloads need matching app versions and business security. A COMMAND needs
         * them unless it is pos_control_v1 with action PING, APP_UPDATE_META or APP_UPDATE_CHUNK;
         * unparsable JSON after that prefix counts as needing them. DATA needs them unless its
         * type is one of the listed ones, and other payload types never do. Example:
         * switch_master_v3 commands need them because they lack the prefix.
         */
        fun requiresSameAppVersion(payload: SyncPayload): Boolean {
            val body = payload.body
            return when (payload.type) {
                SyncPayloadType.COMMAND -> {
                    val control = runCatching {
                        JSONObject(body.removePrefix("pos_control_v1:"))
                            .optString("action") !in setOf("PING", "APP_UPDATE_META", "APP_UPDATE_CHUNK")
                    }
                    !body.startsWith("pos_control_v1:") || control.getOrDefault(true)
                }
                SyncPayloadType.DATA ->
                    BusinessMessageCodec.peekBusinessTypeName(body) !in setOf(
                        "SHOP_SYNC_CREDENTIALS",
                        "DEVICE_HEARTBEAT",
                        "DEVICE_HEARTBEAT_ACK",
                        "BUSINESS_MESSAGE_ACK",
                        "DEVICE_LIST_CHANGED"
                    )
                else -> false
            }
        }

        /**
         * The target must be the same sn at the same epoch, a host POS in the source's scope with
         * the same protocol version; a null target never matches. Only the target's host flag and
         * device type are checked.
         */
        fun sameCredentialMaster(
            source: SyncPeer,
            target: SyncPeer?
        ): Boolean {
            val sourceProfile = source.profile
            val targetProfile = target?.profile ?: return false
            return targetProfile.sn == sourceProfile.sn &&
                targetProfile.masterSinceMillis == sourceProfile.masterSinceMillis &&
                targetProfile.isHost == true &&
                targetProfile.deviceType == SyncDeviceType.POS &&
                XLog.isSameSyncScope(sourceProfile, targetProfile) &&
                targetProfile.businessProtocolVersion == sourceProfile.businessProtocolVersion
        }

        /**
         * Example: shop 7, sn B, epoch 42 gives serving-isHost:7:B:42, so a changed shop, target
         * or epoch changes the lease id.
         */
        fun servingRoleLeaseId(shopId: Long, epoch: Long, sn: String): String {
            return "serving-isHost:$shopId:$sn:$epoch"
        }

        fun toServingMasterFenceToken(profile: SyncDeviceProfile): SyncLeaderFenceToken {
            // A host with epoch 0 still gets epoch 1, so its token and lease id always carry a
            // positive epoch.
            val epoch = profile.masterSinceMillis.coerceAtLeast(1L)
            return SyncLeaderFenceToken(
                profile.shopId,
                epoch,
                profile.sn,
                servingRoleLeaseId(profile.shopId, epoch, profile.sn)
            )
        }
    }
}
