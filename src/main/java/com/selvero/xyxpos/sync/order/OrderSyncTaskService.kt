package com.selvero.xyxpos.sync.order

import android.content.Context
import com.selvero.xyxpos.core.data.member.insertRechargeFact
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.device.CoreDeviceDirectory
import com.selvero.xyxpos.core.kds.KdsStallBindingMode
import com.selvero.xyxpos.core.kds.KdsStationSettingsStore
import com.selvero.xyxpos.core.kds.KdsWorkResponsibility
import com.selvero.xyxpos.core.network.CoreConnectivityMonitor
import com.selvero.xyxpos.core.network.CoreNetworkTransport
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.sync.XLog
import com.selvero.xyxpos.sync.core.BusinessDataTransportSecurity
import com.selvero.xyxpos.sync.core.LanDiscoveryResponder
import com.selvero.xyxpos.sync.core.LanControlRequests
import com.selvero.xyxpos.sync.payment.OrderPaymentSessionLeaseRegistry
import com.selvero.xyxpos.sync.payment.OrderPaymentSessionReleaseQueue
import com.selvero.xyxpos.sync.core.DeviceTypeChangeWait
import com.selvero.xyxpos.sync.core.DeviceTypeChangeWaitKey
import com.selvero.xyxpos.sync.core.TransientSyncRetryWindow
import com.selvero.xyxpos.sync.core.LanMessageCodec
import com.selvero.xyxpos.sync.core.LanSyncLocator
import com.selvero.xyxpos.sync.core.LanSyncTransport
import com.selvero.xyxpos.sync.model.LanSyncConfig
import com.selvero.xyxpos.sync.model.SyncAutoInitRequest
import com.selvero.xyxpos.sync.model.SyncDeviceCapability
import com.selvero.xyxpos.sync.model.SyncDeviceLocation
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.model.SyncRoleDecision
import com.selvero.xyxpos.sync.model.SyncRuntimeSnapshot
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import com.selvero.xyxpos.sync.model.SyncLocalRuntimeState
import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import com.selvero.xyxpos.sync.model.SyncRuntimeReadContext
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.model.SyncMasterState
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.OrderMutationCommitResult
import com.selvero.xyxpos.core.data.order.OrderSyncBundle
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.sync.message.BusinessMessageHandler
import com.selvero.xyxpos.sync.message.BusinessMessageManager
import com.selvero.xyxpos.sync.message.BusinessMessageEndpoint
import com.selvero.xyxpos.sync.message.toBusinessMessageEndpoint
import com.selvero.xyxpos.sync.recovery.ReplicaSnapshotDelivery
import com.selvero.xyxpos.sync.recovery.BootstrapCopyScope
import com.selvero.xyxpos.core.data.sync.MasterDataVersionStore
import com.selvero.xyxpos.core.data.sync.SyncEventLedger
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import com.selvero.xyxpos.sync.presence.DeviceHeartbeatTracker
import com.selvero.xyxpos.sync.presence.DevicePresenceSnapshotPublisher
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.task.SyncDataTaskReceiver
import kotlinx.coroutines.ensureActive
import com.selvero.xyxpos.sync.model.SyncMessage
import org.json.JSONObject
import com.selvero.xyxpos.core.data.payment.decodePaymentRequest
import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.launch
import com.selvero.xyxpos.core.data.sync.ShopSyncCredentialsStore
import com.selvero.xyxpos.sync.message.BusinessMessageDispatchResult
import retrofit2.SyncLocalConfigPrefs
import com.selvero.xyxpos.ordersystem.device.toBackendDeviceType

object OrderSyncTaskService {

    /** The application context the sync service runs under; set when it starts. */
    @Volatile
    var applicationContext: Context? = null

    /** The manager of the current shop binding, or null before start and after release. */
    @Volatile
    var syncManager: MasterSlaveSyncManager? = null

    /** Shop and binding generation the current syncManager was built for. */
    @Volatile
    var syncManagerShopId: Long? = null

    @Volatile
    var syncManagerBindingGeneration: Long? = null

    /** Wakes the business outbox replay loop when a reliable message was persisted. */
    val businessOutboxReplayWakeup = BusinessOutboxReplayWakeup()

    /**
     * The process's business messages (dispatch, outbox and replay, ACKs, relay, admission), bound
     * to the current manager, shop binding, local device and master-data version.
     */
    internal val businessMessageManager: BusinessMessageManager by lazy {
        BusinessMessageManager(
            localSnProvider = { syncManager?.localConfig?.localProfile?.sn ?: localConfig?.sn.orEmpty() },
            localShopTokenProvider = { ShopDataScope.captureToken() },
            localEndpointProvider = { localConfig?.deviceType?.toBusinessMessageEndpoint() ?: BusinessMessageEndpoint.UNKNOWN },
            localMasterDataVersionProvider = {
                MasterDataVersionStore.requestVersion(CoreDatabaseManager.database, ShopDataScope.captureToken())
            },
            minimumRequestVersionProvider = {
                MasterDataVersionStore.minimumRequestVersion(ShopDataScope.requireCurrentShopId())
            },
            incomingProcessingGate = { message, block ->
                MasterDataVersionStore.withIncomingVersion(
                    checkNotNull(message.receivedDatabase),
                    checkNotNull(message.receivedShopScopeToken),
                    message.masterDataVersion,
                    {},
                    block,
                )
            },
            withUnchangedShopScope = { token, block -> ShopDataScope.withUnchanged(token, block) },
            replicaDeliveryAllowed = { targetSn, token, messageId ->
                val peer = syncManager?.getBusinessPeers()?.firstOrNull { it.profile.sn == targetSn }
                token != null && peer != null &&
                    ReplicaSnapshotDelivery.canDeliverOrderSnapshot(targetSn, peer.profile.deviceType, token, messageId)
            },
            onReliableMessagePersisted = { businessOutboxReplayWakeup.wake() },
        ).also(::registerOrderSyncMessageHandlers)
    }

    /** The local device configuration in use (null until loaded). */
    @Volatile
    var localConfig: SyncLocalDeviceConfig? = null

    /** Long-running sync work; a failing job does not cancel the others. */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Reassembles chunked data tasks that peers send. */
    val taskReceiver = SyncDataTaskReceiver()

    val deviceHeartbeatTracker = DeviceHeartbeatTracker()

    /** Guards currentMasterCommunicationSn and currentMasterCommunicationConnected. */
    val masterCommunicationLock = Any()

    @Volatile
    var currentMasterCommunicationSn: String? = null

    @Volatile
    var currentMasterCommunicationConnected: Boolean = false

    val processStartedAtMillis: Long = System.currentTimeMillis()

    /**
     * Whether this replica holds a complete authoritative copy from the master it currently talks
     * to; guarded by masterCommunicationLock together with the copy that made it ready.
     */
    @Volatile
    var currentMasterSnapshotReady: Boolean = false

    @Volatile
    internal var completedAuthoritativeCopyScope: BootstrapCopyScope? = null

    @Volatile
    var completedAuthoritativeCopySession: String? = null

    @Volatile
    var businessOutboxReplayJob: Job? = null

    @Volatile
    var businessRecoverySweepJob: Job? = null

    @Volatile
    var peerPresenceRefreshJob: Job? = null

    /** Guards the published manager binding and peerBackendDeviceIdentityBySn. */
    val peerBackendIdentityLock = Any()

    /** The backend identity each peer reported, by its sn; read and written under peerBackendIdentityLock. */
    val peerBackendDeviceIdentityBySn = HashMap<String, PeerBackendDeviceIdentity>()

    /**
     * Answers the pos_control_v1 requests that peers send (source sn, action, body); installed at
     * application start.
     */
    @Volatile
    internal var deviceControlRequestHandler: (suspend (String, String, JSONObject, DeviceControlRequestContext) -> Any)? = null

    /**
     * The receiver session a data task belongs to: the shop binding it arrived under and its
     * sender, so tasks of another shop generation or another device never share chunks.
     */
    internal fun incomingTaskSessionScope(message: SyncMessage, token: ShopDataScopeToken): String =
        "${token.shopId}:${token.generation}:${message.fromSn}"

    /**
     * The manager and shop binding a request runs under are still the current ones: the same
     * manager instance, built for the same shop and binding generation, and the shop unchanged.
     */
    internal fun requireMembershipRuntime(manager: MasterSlaveSyncManager, token: ShopDataScopeToken) {
        check(
            syncManager === manager &&
                syncManagerShopId == token.shopId &&
                syncManagerBindingGeneration == token.generation
        ) { "SYNC_RUNTIME_REPLACED manager=$manager token=$token" }
        ShopDataScope.requireUnchanged(token)
    }

    /** A control request context bound to manager and token; each read re-checks both. */
    internal fun requireControlRequestContext(
        manager: MasterSlaveSyncManager,
        token: ShopDataScopeToken,
    ): DeviceControlRequestContext {
        requireMembershipRuntime(manager, token)
        return DeviceControlRequestContext(manager, token, { requireMembershipRuntime(manager, token) })
    }

    /** The request context a device-type change runs under: manager and token must stay current. */
    internal fun deviceTypeChangeSource(
        manager: MasterSlaveSyncManager,
        token: ShopDataScopeToken,
    ): DeviceControlRequestContext = requireControlRequestContext(manager, token)

    /** The context of manager under the current shop binding, or null when it is not current. */
    internal fun controlRequestContext(manager: MasterSlaveSyncManager): DeviceControlRequestContext? {
        val token = ShopDataScope.captureTokenOrNull() ?: return null
        return runCatching { requireControlRequestContext(manager, token) }.getOrNull()
    }

    /**
     * Synchronizes business data with the peer sn once its communication is confirmed, detached on
     * [scope]; resumeRecoveries also resumes the failed recovery steps. Failures are logged.
     */
    internal fun scheduleConfirmedPeerSynchronization(
        context: DeviceControlRequestContext,
        sn: String,
        resumeRecoveries: Boolean,
    ) {
        scope.launch {
            try {
                syncConfirmedPeer(context, resumeRecoveries, context.manager, sn)
            } catch (exception: Exception) {
                if (exception is kotlinx.coroutines.CancellationException) throw exception
                CoreLogger.e("OrderSyncTaskService", "设备同步失败 peer=$sn token=${context.token}", exception)
            }
        }
    }

    /**
     * Sends this shop's confirmed sync credentials to the peer sn as a SHOP_SYNC_CREDENTIALS
     * business message addressed to it alone; null when no credentials are confirmed yet.
     */
    internal fun sendShopSyncCredentialsToPeer(
        context: DeviceControlRequestContext,
        sn: String,
    ): BusinessMessageDispatchResult? {
        context.requireCurrent()
        val credentials = ShopSyncCredentialsStore.current(context.token, context::requireCurrent) ?: return null
        val body = JSONObject()
            .put("shopId", credentials.shopId)
            .put("keyId", credentials.keyId)
            .put("keyHex", credentials.keyHex)
            .toString()
        val message = businessMessageManager.buildMessage(
            type = BusinessMessageType.SHOP_SYNC_CREDENTIALS,
            body = body,
            targetSns = setOf(sn),
            expectedShopId = context.token.shopId,
        )
        context.requireCurrent()
        return businessMessageManager.dispatch(message, context.token, context)
    }

    /**
     * Sends a DATABASE_BOOTSTRAP control body to the peer target alone, on the runtime of context;
     * fails when it was not delivered.
     */
    internal fun sendDatabaseBootstrapControl(context: DeviceControlRequestContext, target: String, body: String) {
        context.requireCurrent()
        val message = businessMessageManager.buildMessage(
            type = BusinessMessageType.DATABASE_BOOTSTRAP,
            body = body,
            targetSns = setOf(target),
            expectedShopId = context.token.shopId,
        )
        val result = businessMessageManager.dispatch(message, context.token, context)
        check(result.isAllSuccess) { "DATABASE_BOOTSTRAP_DELIVERY_FAILED target=$target result=$result" }
    }

    /**
     * Registers the order-sync handlers, one per business message type, on manager; the
     * application registers the held-order deletion handler itself.
     */
    internal fun registerOrderSyncMessageHandlers(manager: BusinessMessageManager) {
        listOf(
            BusinessMessageType.DEVICE_TYPE_CHANGE_RESULT to OrderSyncMessageHandler.INSTANCE,
            BusinessMessageType.DEVICE_TYPE_CHANGE_REQUEST to OrderSyncMessageHandler.DEVICE_TYPE_CHANGE_REQUEST,
            BusinessMessageType.KDS_STATE_CHANGED to OrderSyncMessageHandler.KDS_STATE,
            BusinessMessageType.KDS_ORDER_EVENT to OrderSyncMessageHandler.KDS_ORDER_EVENT,
            BusinessMessageType.MASTER_DATA_SYNC_REQUEST to OrderSyncMessageHandler.MASTER_DATA_SYNC_REQUEST,
            BusinessMessageType.MANUAL_STORE_SYNC_RESULT to OrderSyncMessageHandler.MANUAL_STORE_RESULT,
            BusinessMessageType.ORDER_AUDIT_STATUS_CHANGED to OrderSyncMessageHandler.ORDER_AUDIT_STATUS_CHANGED,
            BusinessMessageType.ORDER_AUDIT_REQUEST to OrderAuditMessageHandler(),
            BusinessMessageType.DATABASE_BOOTSTRAP to OrderSyncMessageHandler.DATABASE_CONTROL,
            BusinessMessageType.SHOP_SYNC_CREDENTIALS to OrderSyncMessageHandler.SHOP_SYNC_CREDENTIALS,
            BusinessMessageType.ORDER_PAYMENT_RESULT to OrderSyncMessageHandler.PAYMENT_RESULT,
            BusinessMessageType.INVENTORY_CHANGED to OrderSyncMessageHandler.INVENTORY_CHANGED,
            BusinessMessageType.TABLE_CLEAR_SETTINGS_REQUEST to OrderSyncMessageHandler.TABLE_CLEAR_SETTINGS_REQUEST,
            BusinessMessageType.MEMBER_HANDOVER_SETTING_REQUEST to OrderSyncMessageHandler.MEMBER_HANDOVER_SETTINGS_REQUEST,
            BusinessMessageType.MEMBER_HANDOVER_SETTING_RESULT to OrderSyncMessageHandler.MEMBER_HANDOVER_SETTINGS_RESPONSE,
            BusinessMessageType.INVENTORY_CONFIGURE_REQUEST to OrderSyncMessageHandler.INVENTORY_CONFIGURATION_REQUEST,
            BusinessMessageType.INVENTORY_CONFIGURE_RESULT to OrderSyncMessageHandler.INVENTORY_CONFIGURATION_RESPONSE,
            BusinessMessageType.GOODS_CHANGED to OrderSyncMessageHandler.GOODS_CHANGED,
            BusinessMessageType.MEMBER_RECHARGE_CHANGED to OrderSyncMessageHandler.MEMBER_RECHARGE_CHANGED,
            BusinessMessageType.MEMBER_PROFILE_CHANGED to OrderSyncMessageHandler.MEMBER_DATA_CHANGED,
            BusinessMessageType.DEVICE_HEARTBEAT to OrderSyncMessageHandler.DEVICE_HEARTBEAT,
            BusinessMessageType.DEVICE_HEARTBEAT_ACK to OrderSyncMessageHandler.DEVICE_HEARTBEAT_ACK,
            BusinessMessageType.DEVICE_UNBOUND to DeviceUnbindMessageHandler(),
        ).forEach { (type, handler) -> manager.registerHandler(type, handler) }
    }

    /** Handles the DEVICE_UNBOUND notices peers send about this device; installed at application start. */
    @Volatile
    internal var deviceUnbindNoticeHandler: BusinessMessageHandler? = null

    /** Set at application start: this process answers the host advertisements of its peers. */
    @Volatile
    var hostAdvertisementReceiver: Boolean = false

    /** Serialises building, replacing and releasing the manager (applyLocalConfigInternal holds it). */
    val initMutex = Mutex()

    /** The discovery responder that answers peers while no manager runs, with what it was opened for. */
    @Volatile
    var standaloneDiscoveryResponder: LanDiscoveryResponder? = null

    @Volatile
    var standaloneDiscoveryConfig: SyncLocalDeviceConfig? = null

    @Volatile
    var standaloneDiscoveryShopToken: ShopDataScopeToken? = null

    /**
     * While this device runs no manager and was never configured for LAN sync, answers the
     * discovery of its peers with its editable config, so masters can find it; an open responder
     * for the same config and shop binding is kept.
     */
    suspend fun ensureStandaloneDiscoveryResponder() {
        val context = applicationContext ?: return
        val token = ShopDataScope.captureTokenOrNull() ?: return
        val callerContext = coroutineContext
        initMutex.withLock {
            val prefs = SyncLocalConfigPrefs(context)
            if (syncManager != null || prefs.hasSavedConfig()) return
            val config = loadEditableLocalConfig(context)
            if (standaloneDiscoveryResponder != null && standaloneDiscoveryConfig == config &&
                standaloneDiscoveryShopToken == token
            ) return
            closeStandaloneDiscoveryResponderLocked()
            val lanAddress = CoreConnectivityMonitor.readLanAddresses().firstOrNull() ?: return
            val location = SyncDeviceLocation(
                address = lanAddress.address,
                channel = "lan",
                port = config.lanTcpPort,
                extras = mapOf(
                    "interface" to lanAddress.interfaceName,
                    "networkType" to if (lanAddress.transport == CoreNetworkTransport.ETHERNET) "ethernet" else "wifi",
                ),
            )
            val profile = SyncDeviceProfile(
                sn = config.sn,
                shopId = token.shopId,
                displayName = config.displayName,
                deviceType = config.deviceType,
                kdsWorkResponsibilities = resolveLocalKdsResponsibilities(context, config),
                kdsBoundStallIds = resolveLocalKdsBoundStallIds(context, config),
                capabilities = SyncDeviceCapability.entries.toSet(),
                businessProtocolVersion = XLog.BUSINESS_PROTOCOL_VERSION,
                businessHmacKeyId = ShopSyncCredentialsStore.current(token) { ShopDataScope.requireUnchanged(token) }?.keyId.orEmpty(),
                appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty(),
            )
            val responder = LanDiscoveryResponder(LanSyncConfig(config.lanBroadcastPort, config.lanTcpPort))
            if (!responder.open(profile, location)) {
                responder.close()
                return
            }
            if (!StandaloneDiscoveryBindingAction(token, callerContext, prefs, config, responder).invoke()) {
                responder.close()
            }
        }
    }

    /** Device-type change requests this device waits on for the master's result, by request. */
    internal val pendingDeviceTypeChanges = java.util.concurrent.ConcurrentHashMap<DeviceTypeChangeWaitKey, DeviceTypeChangeWait>()

    /** Retry budget of the order outbox replay, restarted with the business message replay. */
    internal val orderRetryWindow = TransientSyncRetryWindow()

    /** The payment sessions the master leases to devices, per shop and order. */
    val paymentSessionLeaseRegistry = OrderPaymentSessionLeaseRegistry(OrderPaymentSessionReleaseQueue)

    /** Held while a replica rebuilds its data after a business data reset received from the master. */
    val replicaResetMutex = Mutex()

    /** Guards orderRequiredMarkerObserver, which is registered once per process. */
    val orderRequiredMarkerObserverLock = Any()

    /** The database observer that wakes the order sync-required marker recovery. */
    @Volatile
    var orderRequiredMarkerObserver: androidx.room.InvalidationTracker.Observer? = null

    /** Starts the manager from the saved config when none runs yet, then returns the runtime snapshot. */
    suspend fun loadRuntimeSnapshot(application: Context): SyncRuntimeSnapshot =
        OrderSyncTaskServiceLoadRuntimeSnapshot2(application).loadSnapshot()

    /** The saved local device config; a device never configured gets its SN as name, POS and the default ports. */
    fun loadEditableLocalConfig(context: Context): SyncLocalDeviceConfig {
        val appContext = context.applicationContext
        return SyncLocalConfigPrefs(appContext).load(DeviceIdentifierUtils.getDeviceSn(appContext))
    }

    /**
     * The manager of the current shop binding. When none runs for it yet and the device has a
     * saved sync config, builds, starts and publishes one (applyLocalConfigInternal). Null while no
     * shop is bound, before the application context is set, or when the device was never
     * configured for LAN sync.
     */
    suspend fun ensureManager(): MasterSlaveSyncManager? {
        val context = applicationContext ?: return null
        val token = ShopDataScope.captureTokenOrNull() ?: return null
        fun current(): MasterSlaveSyncManager? = syncManager?.takeIf {
            syncManagerShopId == token.shopId && syncManagerBindingGeneration == token.generation
        }
        current()?.let { return it }
        if (!SyncLocalConfigPrefs(context).hasSavedConfig()) return null
        applyLocalConfigInternal(context, token, localConfig ?: loadEditableLocalConfig(context), false)
        return current()
    }

    /** What the service currently runs: config, role decision, peers and the local LAN address. */
    fun buildRuntimeSnapshot(): SyncRuntimeSnapshot {
        val manager = syncManager
        return SyncRuntimeSnapshot(
            localConfig = localConfig,
            roleDecision = manager?.latestRoleDecision,
            peers = manager?.getPeers().orEmpty(),
            lanAddress = manager?.localConfig?.localLocation?.address.orEmpty(),
            knownPeers = manager?.getKnownPeers().orEmpty(),
        )
    }

    /**
     * What this device runs as under the current shop binding: its config and, once the manager
     * reached a role decision, whether it is the host (roleReady tells whether that decision is
     * ready). serviceOnline is true on the host and, on a replica, whether the master is connected;
     * null before any decision. Null when no manager runs for the current binding.
     */
    fun currentLocalRuntimeState(): SyncLocalRuntimeState? {
        val token = ShopDataScope.captureTokenOrNull() ?: return null
        val (manager, config) = synchronized(peerBackendIdentityLock) {
            if (syncManagerShopId != token.shopId || syncManagerBindingGeneration != token.generation) return null
            (syncManager ?: return null) to (localConfig ?: return null)
        }
        val decision = manager.latestRoleDecision
        val local = decision?.localProfile
        val isHost = local?.isHost
        return SyncLocalRuntimeState(
            shopId = token.shopId,
            bindingGeneration = token.generation,
            sn = config.sn,
            displayName = config.displayName,
            deviceType = config.deviceType,
            isHost = isHost,
            roleReady = decision?.ready == true,
            serviceOnline = when {
                decision == null -> null
                isHost == true -> true
                else -> synchronized(masterCommunicationLock) { currentMasterCommunicationConnected }
            },
            masterRevision = if (isHost == true && local != null) local.masterSinceMillis else decision?.selectedMasterPeer?.profile?.masterSinceMillis ?: 0L,
        )
    }

    /**
     * Who applies order mutations for the shop of token: this device when it is the serving
     * master, the serving master over the LAN while this device talks to it, else nobody.
     */
    fun resolveOrderMutationAuthority(token: ShopDataScopeToken): OrderMutationAuthorityMode {
        ShopDataScope.requireUnchanged(token)
        val manager = syncManager?.takeIf {
            syncManagerShopId == token.shopId && syncManagerBindingGeneration == token.generation
        } ?: return OrderMutationAuthorityMode.UNAVAILABLE
        val fence = manager.currentRoleCoordinatorToken()?.takeIf { it.shopId == token.shopId }
            ?: return OrderMutationAuthorityMode.UNAVAILABLE
        return when {
            manager.latestRoleDecision?.localProfile?.sn == fence.leaderSn -> OrderMutationAuthorityMode.LOCAL_AUTHORITY
            synchronized(masterCommunicationLock) {
                currentMasterCommunicationSn == fence.leaderSn && currentMasterCommunicationConnected
            } -> OrderMutationAuthorityMode.REMOTE_AUTHORITY
            else -> OrderMutationAuthorityMode.UNAVAILABLE
        }
    }

    /**
     * Builds a business message of type for the shop and sends it (see DispatchBusinessMessageSuspendBlock):
     * reliable types are persisted to the outbox first and published in the background; a master
     * data sync request only reconciles the settings of requestContext.
     */
    internal suspend fun dispatchBusinessMessage(
        type: BusinessMessageType,
        payload: String,
        orderId: Long? = null,
        tableId: Long? = null,
        businessKey: String? = null,
        targetSns: Set<String>? = null,
        shopId: Long,
        scopeToken: ShopDataScopeToken?,
        requestContext: DeviceControlRequestContext? = null,
        database: CoreRoomDatabase? = null,
        validateExecution: (() -> Unit)? = null,
    ): BusinessMessageDispatchResult = DispatchBusinessMessageSuspendBlock(
        validateExecution, scopeToken, requestContext, type, shopId, scopeToken, database, payload, businessKey,
        orderId, tableId, targetSns, requestContext,
    )()

    /** Sends the terminal approval result of detailId to the terminal targetSn that asked for it. */
    internal suspend fun enqueueApprovalResult(
        expectedShopToken: ShopDataScopeToken,
        targetSn: String?,
        terminalStatus: com.selvero.xyxpos.core.data.order.OrderApprovalStatus,
        detailId: Long,
        database: CoreRoomDatabase,
        auditorName: String?,
        orderId: Long?,
        approved: Boolean,
        reason: String?,
    ): BusinessMessageDispatchResult = kotlinx.coroutines.withContext(
        Dispatchers.IO,
        EnqueueApprovalResultLambda(expectedShopToken, targetSn, terminalStatus, detailId, database, auditorName, orderId, approved, reason),
    )

    /** Announces the terminal approval status of detailId to the shop, then retires its stale request relay. */
    internal suspend fun enqueueApprovalStatusChanged(
        expectedShopToken: ShopDataScopeToken,
        detailId: Long,
        orderId: Long,
        terminalStatus: com.selvero.xyxpos.core.data.order.OrderApprovalStatus,
        database: CoreRoomDatabase,
        auditorName: String?,
        backendApproval: Boolean,
        approved: Boolean,
        reason: String?,
    ): BusinessMessageDispatchResult = kotlinx.coroutines.withContext(
        Dispatchers.IO,
        EnqueueApprovalStatusChangedLambda(
            expectedShopToken, detailId, orderId, terminalStatus, database, auditorName, backendApproval, approved, reason,
        ),
    )

    /** The stored approval detail, as the detailSnapshot that terminal audit messages carry. */
    internal fun encodeApprovalTerminalSnapshot(
        database: CoreRoomDatabase,
        detailId: Long,
        expectedShopToken: ShopDataScopeToken,
        terminalStatus: com.selvero.xyxpos.core.data.order.OrderApprovalStatus,
    ): String {
        ShopDataScope.requireUnchanged(expectedShopToken)
        val detail = requireNotNull(database.orderInfoDetailDao().getById(detailId, expectedShopToken.shopId)) {
            "审核终态缺少明细 detailId=$detailId"
        }
        require(com.selvero.xyxpos.core.data.order.OrderApprovalStatus.fromValue(detail.approveStatus) == terminalStatus) {
            "审核终态与明细状态不一致 detail=$detail status=$terminalStatus"
        }
        return com.alibaba.fastjson.JSON.toJSONString(detail)
    }

    /** The outbox event id of the audit request of a detail, e.g. order_audit_request_7_123. */
    fun orderAuditRequestEventId(shopId: Long, detailId: Long): String = "order_audit_request_${shopId}_$detailId"

    /**
     * Retires the outbox audit request of detailId once its approval is terminal (or the detail is
     * gone), so it is no longer relayed; with an orderId, only the request of that order.
     */
    internal fun retireStaleOrderAuditRequestRelay(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        shopId: Long,
        detailId: Long,
        orderId: Long?,
    ) {
        ShopDataScope.requireUnchanged(expectedShopToken)
        val eventId = orderAuditRequestEventId(shopId, detailId)
        val event = database.syncLedgerDao().getOutbox(eventId)
            ?.takeIf { it.shopId == shopId && it.eventType == "ORDER_AUDIT_REQUEST" }
            ?: return
        if (orderId != null && event.aggregateId != orderId.toString()) return
        SyncEventLedger.retireOutgoingSuperseded(database, expectedShopToken, eventId, shopId, event.eventType, event.aggregateId)
    }

    /** Order tasks sent to peers that wait for their import ACK. */
    val orderTaskImportAckRegistry = OrderTaskImportAckRegistry()

    /**
     * Runs a payment backend request (its "operation" says which) where order mutations are
     * applied: on this device when it is the serving master, else on the master as PAYMENT_BACKEND.
     */
    internal suspend fun paymentControl(
        database: CoreRoomDatabase,
        payload: JSONObject,
        expectedShopToken: ShopDataScopeToken,
    ): JSONObject = OrderMutationSyncHandler.paymentBackend(database, expectedShopToken, payload)

    /** Releases the payment session sessionId of orderId on the master; true when the master accepted. */
    suspend fun releaseOrderPaymentSession(
        orderId: Long,
        sessionId: String,
        scopeToken: ShopDataScopeToken,
        database: CoreRoomDatabase = CoreDatabaseManager.database,
    ): Boolean = ReleaseOrderPaymentSession(database, scopeToken)(orderId, sessionId)

    /** How long a granted payment session lease runs (not told anywhere; chosen). */
    private const val PAYMENT_SESSION_LEASE_MILLIS = 300_000L

    /**
     * Asks the order authority (this device or the serving master) for the payment session lease
     * sessionId on orderId, pinned to request. A missing or changed master is answered as
     * AUTHORITY_UNAVAILABLE or STATE_CHANGED.
     */
    suspend fun acquireOrderPaymentSession(
        orderId: Long,
        sessionId: String,
        request: com.selvero.xyxpos.core.data.payment.OrderPaymentSessionRequest,
        scopeToken: ShopDataScopeToken,
        database: CoreRoomDatabase,
    ): com.selvero.xyxpos.core.data.payment.OrderPaymentSessionAcquireResult {
        val response = try {
            paymentControl(
                database = database,
                payload = JSONObject()
                    .put("operation", "ACQUIRE")
                    .put("orderId", orderId)
                    .put("sessionId", sessionId)
                    .put("request", com.selvero.xyxpos.core.data.payment.encodePaymentRequest(request)),
                expectedShopToken = scopeToken,
            )
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            throw e
        } catch (e: RuntimeException) {
            val failure = when (e.message) {
                "MASTER_UNAVAILABLE" -> com.selvero.xyxpos.core.data.payment.OrderPaymentSessionAcquireFailure.AUTHORITY_UNAVAILABLE
                "MASTER_CHANGED" -> com.selvero.xyxpos.core.data.payment.OrderPaymentSessionAcquireFailure.STATE_CHANGED
                else -> throw e
            }
            return com.selvero.xyxpos.core.data.payment.OrderPaymentSessionAcquireResult(granted = false, failure = failure)
        }
        val granted = response.getBoolean("granted")
        return com.selvero.xyxpos.core.data.payment.OrderPaymentSessionAcquireResult(
            granted = granted,
            holderSn = response.optString("holderSn").takeIf(String::isNotBlank),
            expiresAtMillis = if (response.has("expiresAtMillis")) response.getLong("expiresAtMillis") else null,
            failure = if (granted) {
                null
            } else {
                com.selvero.xyxpos.core.data.payment.OrderPaymentSessionAcquireFailure.valueOf(response.getString("failure"))
            },
        )
    }

    /**
     * Runs a payment backend request on this device as the order authority for the device sourceSn:
     * ACQUIRE grants the payment session lease of an order unless another live lease or another
     * session's risk hold stands; RELEASE gives back the lease sourceSn holds.
     */
    internal suspend fun executePaymentBackend(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        sourceSn: String,
        request: JSONObject,
    ): JSONObject = kotlinx.coroutines.withContext(Dispatchers.IO) {
        ShopDataScope.requireUnchanged(token)
        val orderId = request.getLong("orderId")
        val sessionId = request.getString("sessionId")
        require(orderId > 0L && sessionId.isNotBlank() && sourceSn.isNotBlank()) { "支付租约请求无效" }
        when (val operation = request.getString("operation")) {
            "RELEASE" -> JSONObject().put(
                "accepted",
                paymentSessionLeaseRegistry.release(token.shopId, orderId, database, token, sessionId, sourceSn).accepted,
            )
            "ACQUIRE" -> {
                val paymentRequest = request.getJSONObject("request").decodePaymentRequest()
                database.runInTransaction(java.util.concurrent.Callable {
                    ShopDataScope.requireUnchanged(token)
                    val state = paymentSessionLeaseRegistry.load(token.shopId, orderId, database, token)
                    val now = System.currentTimeMillis()
                    val lease = state?.lease?.takeIf { it.expiresAtMillis > now }
                    val hold = state?.riskHold
                    val ownLease = lease == null || (lease.holderSn == sourceSn && lease.sessionId == sessionId)
                    val ownHold = hold == null || (hold.holderSn == sourceSn && hold.sessionId == sessionId)
                    if (!ownLease || !ownHold) {
                        val holder = JSONObject()
                            .put("granted", false)
                            .put("failure", com.selvero.xyxpos.core.data.payment.OrderPaymentSessionAcquireFailure.OCCUPIED.name)
                            .put("holderSn", hold?.holderSn ?: lease?.holderSn)
                        lease?.let { holder.put("expiresAtMillis", it.expiresAtMillis) }
                        return@Callable holder
                    }
                    val granted = com.selvero.xyxpos.sync.payment.OrderPaymentSessionLease(
                        token.shopId,
                        orderId,
                        sessionId,
                        sourceSn,
                        now + PAYMENT_SESSION_LEASE_MILLIS,
                    )
                    val next = state?.copy(
                        version = com.selvero.xyxpos.sync.payment.nextPaymentSessionStateVersion(state.version),
                        updatedAtMillis = now,
                        lease = granted,
                        lastReleaseReceipt = null,
                        paymentRequest = paymentRequest,
                    ) ?: com.selvero.xyxpos.sync.payment.OrderPaymentSessionLeaseState(
                        shopId = token.shopId,
                        orderId = orderId,
                        version = com.selvero.xyxpos.sync.payment.nextPaymentSessionStateVersion(0L),
                        updatedAtMillis = now,
                        lease = granted,
                        paymentRequest = paymentRequest,
                    )
                    if (OrderPaymentSessionReleaseQueue.persistIfNewer(database, token, next)) {
                        JSONObject()
                            .put("granted", true)
                            .put("holderSn", sourceSn)
                            .put("expiresAtMillis", granted.expiresAtMillis)
                    } else {
                        JSONObject()
                            .put("granted", false)
                            .put("failure", com.selvero.xyxpos.core.data.payment.OrderPaymentSessionAcquireFailure.STATE_CHANGED.name)
                    }
                })
            }
            else -> throw IllegalArgumentException("未知支付后台操作 operation=$operation")
        }
    }

    /** Fails when the coroutine of context was cancelled or request is no longer current. */
    internal fun ensureRequestActive(context: kotlin.coroutines.CoroutineContext, request: DeviceControlRequestContext) {
        context.ensureActive()
        request.requireCurrent()
    }

    /** Guards completedTaskResults. */
    val completedTaskResultLock = Any()

    /** Results of the incoming data tasks that completed, by task; dropped ten minutes after completion. */
    val completedTaskResults = LinkedHashMap<IncomingSyncTaskKey, CachedSyncTaskResult>()

    /** Until when (millis) the data tasks of a source device are refused as incompatible, by its sn. */
    val incompatibleTaskSourceUntilMillis = java.util.concurrent.ConcurrentHashMap<String, Long>()

    /** Where the scan of committed-mutation publications resumes, per database, shop and role ("" restarts). */
    val mutationPublicationCursors = java.util.concurrent.ConcurrentHashMap<CommittedMutationPublicationScanKey, String>()

    /** Logs a role recovery step that failed for peer sn. */
    fun logRoleRecoveryFailure(token: ShopDataScopeToken, sn: String, error: Throwable) {
        CoreLogger.e("OrderSyncTaskService", "角色恢复步骤失败 peer=$sn token=$token", error)
    }

    /** Fails with MASTER_CHANGED unless manager is still the service's manager and holds fence. */
    internal fun requireLeaderFence(manager: MasterSlaveSyncManager, fence: SyncLeaderFenceToken) {
        check(syncManager === manager && manager.currentRoleCoordinatorToken() == fence) { "MASTER_CHANGED fence=$fence" }
    }

    /**
     * The session of the authoritative copy this replica completed from the master sn it talks to,
     * on the runtime of context; null when it holds none from that master.
     */
    internal fun replicaSnapshotSessionForMaster(context: DeviceControlRequestContext, sn: String): String? =
        synchronized(masterCommunicationLock) {
            context.requireCurrent()
            completedAuthoritativeCopySession.takeIf { currentMasterCommunicationSn == sn }
        }

    /** Remembers the LAN address of each discovered peer that the shop knows, so later rounds can probe it directly. */
    fun recordDiscoveredPeers(context: Context, peers: List<SyncPeer>) {
        com.selvero.xyxpos.core.device.CoreDeviceOnlineStore.updatePeerAddresses(
            context,
            peers.associate { it.profile.sn to it.location.address },
        )
    }

    /** The sweep's discovery round: finds the peers on the LAN and records them while manager and token stay current. */
    suspend fun discoverPeers(manager: MasterSlaveSyncManager, token: ShopDataScopeToken, context: Context) {
        val peers = manager.discoverPeers()
        // Discovery blocks, so the runtime is checked again before the results are recorded.
        requireMembershipRuntime(manager, token)
        recordDiscoveredPeers(context, peers)
    }

    /** Probes peer sn directly on the current manager's transport; throws when it does not answer. */
    fun probeDirectLink(sn: String): SyncPeer =
        (syncManager ?: throw IllegalStateException("MASTER_UNAVAILABLE")).probeDevicePresence(sn)

    /** Sends an inventory configuration message (body, keyed by requestId) to the device targetSn alone. */
    internal suspend fun sendInventoryConfigurationMessage(
        type: BusinessMessageType,
        body: String,
        targetSn: String,
        requestId: String,
        requestContext: DeviceControlRequestContext,
        database: CoreRoomDatabase,
    ) {
        dispatchBusinessMessage(
            type = type,
            payload = body,
            businessKey = requestId,
            targetSns = setOf(targetSn),
            shopId = requestContext.token.shopId,
            scopeToken = requestContext.token,
            requestContext = requestContext,
            database = database,
        )
    }

    /** Switches this device to the sync type of backend device type targetDeviceType and applies the changed config. */
    suspend fun switchLocalDeviceType(context: Context, targetDeviceType: String): SyncRuntimeSnapshot =
        com.selvero.xyxpos.sync.pickup.PickupSyncInitialize13.applyDeviceType(context, targetDeviceType)

    /** Stores a KDS state a peer sent, in one transaction; true when it was newer than the stored state. */
    fun importKdsStateSnapshot(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        snapshot: com.selvero.xyxpos.core.data.order.KdsStateSnapshot,
    ): Boolean = database.runInTransaction(java.util.concurrent.Callable {
        com.selvero.xyxpos.core.data.order.KdsStateStore.saveInTransaction(database, snapshot, token) != null
    })

    /**
     * Applies the absolute inventory snapshots that the serving master published (INVENTORY_CHANGED),
     * as the inventory configuration reply is applied; the sender must stay the serving master.
     */
    internal suspend fun handleInventoryChanged(message: BusinessMessage) {
        val token = requireNotNull(message.receivedShopScopeToken)
        val database = requireNotNull(message.receivedDatabase)
        val manager = requireNotNull(message.receivedSyncManager)
        require(message.shopId == token.shopId) { "INVENTORY_MESSAGE_SHOP_MISMATCH" }
        val fence = requireNotNull(manager.currentRoleCoordinatorToken()) { "MASTER_UNAVAILABLE" }
        val authority = manager.requireValidatedRoleCoordinatorAuthority(fence, message.sourceSn)
        val payload = com.selvero.xyxpos.core.data.goods.GoodsInventoryChangedSyncPayload.decode(message.body)
        require(payload.shopId == token.shopId) { "INVENTORY_MESSAGE_SHOP_MISMATCH" }
        com.selvero.xyxpos.core.data.goods.GoodsInventoryManager.applyRemoteSnapshots(
            database,
            token,
            message.masterDataVersion,
            payload.items,
            payload.schemaVersion,
            authority,
        ) {
            requireMembershipRuntime(manager, token)
            manager.requireValidatedRoleCoordinatorAuthority(fence, message.sourceSn)
        }
    }

    /** Manual store sync requests waiting for the master's MANUAL_STORE_SYNC_RESULT, by request. */
    val manualStoreReceipts = java.util.concurrent.ConcurrentHashMap<ManualStoreReceiptKey, ManualStoreReceipt>()

    /**
     * Fails with RoleDataConvergenceObsoleteException once context is stale or this device's role
     * (the replica of master sn under roleKey) has changed, as the other role checks do.
     */
    internal fun requireReplicaRecoveryCurrent(context: DeviceControlRequestContext, roleKey: String, masterSn: String) {
        context.requireCurrent()
        val currentKey = context.manager.latestRoleDecision?.let(::roleDataConvergenceKey)
        if (syncManager !== context.manager || currentKey != roleKey) {
            throw RoleDataConvergenceObsoleteException("副机恢复角色已变化 master=$masterSn role=$roleKey token=${context.token}")
        }
    }

    /** A dispatch result that reached nobody (no manager or no current runtime to send on). */
    fun emptyBusinessMessageDispatchResult(): BusinessMessageDispatchResult =
        BusinessMessageDispatchResult("", emptyList(), emptyList(), emptyList())

    /** The sns this device's manager saw present within the last 45 s (none without a manager). */
    fun directlyReachableDevices(): Set<String> = syncManager?.directlyReachableDeviceSns().orEmpty()

    /** The host's online set for the heartbeats of each sweep round. */
    val devicePresenceSnapshotPublisher = DevicePresenceSnapshotPublisher()

    /** Master-data transfers waiting for their ACK: the timeout job and the target key, by task id. */
    val masterDataAckTimeoutJobs = java.util.concurrent.ConcurrentHashMap<String, Job>()

    val pendingMasterDataTaskTargets = java.util.concurrent.ConcurrentHashMap<String, MasterDataTransferKey>()

    /** Peers that acknowledged their initial master data; a failed or timed-out ACK removes them. */
    val initializedMasterDataPeerSns: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    /** Routes an ORDER_PAYMENT_RESULT to the pending payment session it resolves. */
    internal suspend fun receivePaymentResult(
        message: BusinessMessage,
        context: kotlin.coroutines.CoroutineContext,
        manager: MasterSlaveSyncManager,
        token: ShopDataScopeToken,
        database: CoreRoomDatabase,
    ) = RecompositionRunnerCoroutine().handleOrderPaymentResult(context, manager, token, message, database)

    /** A payment result that resolves the pending session: persisted before the ACK, then published. */
    internal suspend fun handleMatched(
        session: com.selvero.xyxpos.core.data.payment.QrisPendingSession,
        orderId: Long,
        paymentId: Long?,
        transactionId: String?,
        result: com.selvero.xyxpos.core.data.payment.QrisPaymentTerminalResult,
        message: BusinessMessage,
        context: kotlin.coroutines.CoroutineContext,
        manager: MasterSlaveSyncManager,
        token: ShopDataScopeToken,
    ) = persistPendingPaymentResult(context, manager, token, session, orderId, paymentId, transactionId, message, result)

    /** The pending wakeup of the order sync-required marker recovery (one at a time). */
    private val orderRequiredMarkerWakeup = java.util.concurrent.atomic.AtomicReference<Job?>(null)

    /**
     * Schedules one marker recovery round after delayMillis under the published device-control
     * request; a wakeup already pending covers this one.
     */
    fun scheduleOrderRequiredMarkerWakeup(database: CoreRoomDatabase, delayMillis: Long) {
        val pending = orderRequiredMarkerWakeup.get()
        if (pending != null && pending.isActive) return
        val wakeup = scope.launch(start = kotlinx.coroutines.CoroutineStart.LAZY) {
            kotlinx.coroutines.delay(delayMillis)
            val requestContext = publishedDeviceControlRequest() ?: return@launch
            recoverOrderSyncRequiredMarkers(database, requestContext, null)
        }
        if (orderRequiredMarkerWakeup.compareAndSet(pending, wakeup)) wakeup.start() else wakeup.cancel()
    }

    /**
     * Sends on the committed order mutation stored under key (`order_mutation_publication:<shop>:
     * <command>`, its envelope bare or under "envelope"): on the serving master the mutated order's
     * snapshot is frozen into the order outbox for the business peers and sent, then the row is
     * deleted (only while unchanged). Runs in the background under the recovery pass chain.
     */
    internal fun scheduleCommittedMutationPublicationKey(chain: NodeChain, key: String) {
        scope.launch {
            try {
                chain.validate()
                val database = chain.database
                val token = chain.tail
                val manager = chain.context.manager
                val config = localConfig ?: return@launch
                if (chain.originalRole.localProfile.isHost != true) return@launch
                val row = kotlinx.coroutines.withContext(Dispatchers.IO) {
                    database.coreKeyValueDao().getByKey(key)
                } ?: return@launch
                val stored = com.alibaba.fastjson.JSON.parseObject(row.value)
                val envelope = stored.getString("envelope")?.let(com.alibaba.fastjson.JSON::parseObject) ?: stored
                require(envelope.getLongValue("shopId") == token.shopId) { "订单命令发布不属于当前店铺 key=$key" }
                val orderId = envelope.getJSONObject("request").getLongValue("orderId")
                require(orderId > 0L) { "订单命令发布缺少订单 key=$key" }
                val targets = manager.getBusinessPeers().map { it.profile.sn }.filter { it != config.sn }.distinct()
                val plan = kotlinx.coroutines.withContext(Dispatchers.IO) {
                    val bundle = com.selvero.xyxpos.core.data.order.LocalTableOrderRepository({ database })
                        .loadOrderSyncBundle(orderId)
                    val prepared = bundle?.let {
                        prepareOrderSyncPlan(database, token, manager, config, orderId, targets, it, chain::validate)
                    }
                    database.coreKeyValueDao().deleteByKeyAndValue(key, row.value)
                    prepared
                } ?: return@launch
                sendOrderByDeviceRole(database, manager, orderId, token, plan)
            } catch (e: kotlin.coroutines.cancellation.CancellationException) {
                throw e
            } catch (e: Exception) {
                CoreLogger.e("OrderSyncTaskService", "订单命令发布失败 key=$key", e)
            }
        }
    }

    /**
     * Replicates the orders marked sync-required (`order_sync_required:<shop>:<order>` = revision)
     * while this device is the order authority: each order's snapshot is frozen into the order
     * outbox for the business peers, its marker cleared when still at that revision, and the plan
     * sent. A failing order goes to handleError (logged when there is none) and the next one is
     * taken.
     */
    internal suspend fun recoverOrderSyncRequiredMarkers(
        database: CoreRoomDatabase,
        requestContext: DeviceControlRequestContext,
        handleError: ((Throwable) -> Unit)?,
    ) {
        requestContext.requireCurrent()
        val manager = requestContext.manager
        val token = requestContext.token
        val config = localConfig ?: return
        if (resolveOrderMutationAuthority(token) != OrderMutationAuthorityMode.LOCAL_AUTHORITY) return
        val scan = kotlinx.coroutines.withContext(Dispatchers.IO) {
            com.selvero.xyxpos.core.data.order.OrderSyncRequiredMarkerStore.scan(database, token, requestContext::requireCurrent)
        }
        scan.corruptions.forEach { corruption ->
            CoreLogger.w("OrderSyncTaskService", "订单同步标记损坏 key=${corruption.key} value=${corruption.rawValue}")
        }
        val targets = manager.getBusinessPeers().map { it.profile.sn }.filter { it != config.sn }.distinct()
        val repository = com.selvero.xyxpos.core.data.order.LocalTableOrderRepository({ database })
        for (marker in scan.markers) {
            try {
                requestContext.requireCurrent()
                val markerKey = "order_sync_required:${marker.shopId}:${marker.orderId}"
                val plan = kotlinx.coroutines.withContext(Dispatchers.IO) {
                    val bundle = repository.loadOrderSyncBundle(marker.orderId)
                    val prepared = bundle?.let {
                        prepareOrderSyncPlan(database, token, manager, config, marker.orderId, targets, it, requestContext::requireCurrent)
                    }
                    // The outbox holds the order now (or it no longer exists): the marker is done
                    // unless the order moved on meanwhile.
                    database.coreKeyValueDao().deleteByKeyAndValue(markerKey, marker.revision.toString())
                    prepared
                } ?: continue
                sendOrderByDeviceRole(database, manager, marker.orderId, token, plan)
            } catch (e: kotlin.coroutines.cancellation.CancellationException) {
                throw e
            } catch (e: Exception) {
                handleError?.invoke(e)
                    ?: CoreLogger.e("OrderSyncTaskService", "订单同步标记恢复失败 orderId=${marker.orderId} token=$token", e)
            }
        }
    }

    /**
     * MASTER_DATA_SYNC_REQUEST from a peer: a serving master answers by synchronizing that peer
     * (shop sync credentials and the role recovery, from which the replica pulls the master's
     * database); any other device leaves it to the master.
     */
    internal suspend fun handleMasterDataSyncRequest(message: BusinessMessage) {
        val manager = message.receivedSyncManager ?: syncManager ?: return
        val token = message.receivedShopScopeToken ?: ShopDataScope.captureToken()
        require(message.shopId == token.shopId) { "主数据请求店铺不匹配 message=$message" }
        val context = requireControlRequestContext(manager, token)
        if (context.readPublishedRole()?.localProfile?.isHost != true) {
            CoreLogger.i("OrderSyncTaskService", "非主机忽略主数据请求 source=${message.sourceSn}")
            return
        }
        check(manager.hasPeer(message.sourceSn)) { "主数据请求来源不在线 source=${message.sourceSn}" }
        scheduleConfirmedPeerSynchronization(context, message.sourceSn, false)
    }

    /**
     * A payment result no pending session of this device resolves: the session lives elsewhere or
     * has ended, so nothing is persisted here; the order's terminal status is refreshed from its
     * authority instead.
     */
    internal suspend fun handleUnmatched(
        message: BusinessMessage,
        database: CoreRoomDatabase,
        orderId: Long,
        token: ShopDataScopeToken,
        paymentId: Long?,
        context: kotlin.coroutines.CoroutineContext,
        manager: MasterSlaveSyncManager,
    ) {
        context.ensureActive()
        requireMembershipRuntime(manager, token)
        CoreLogger.w(
            "OrderSyncTaskService",
            "支付终态没有本机未决会话 orderId=$orderId paymentId=$paymentId source=${message.sourceSn}",
        )
        com.selvero.xyxpos.core.data.order.OrderOperationFailureRecovery.capture(
            database = database,
            orderId = orderId,
            token = token,
            operation = "PAYMENT_RESULT_UNMATCHED",
            paymentId = paymentId,
        )(IllegalStateException("PAYMENT_RESULT_PENDING_SESSION_MISSING orderId=$orderId paymentId=$paymentId"))
    }

    /**
     * Retries, in the background, the payment-session releases still queued for token's shop
     * (OrderPaymentSessionReleaseQueue) while manager stays the runtime of that shop.
     */
    fun schedulePaymentSessionReleases(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        manager: MasterSlaveSyncManager,
    ) {
        scope.launch {
            try {
                OrderPaymentSessionReleaseQueue.recover(
                    database,
                    token,
                    currentLocalSn(),
                    { requireMembershipRuntime(manager, token) },
                ) { orderId, sessionId -> releaseOrderPaymentSession(orderId, sessionId, token, database) }
            } catch (e: kotlin.coroutines.cancellation.CancellationException) {
                throw e
            } catch (e: Exception) {
                CoreLogger.e("PaymentSessionRelease", "支付释放待办恢复失败 token=$token", e)
            }
        }
    }

    /**
     * MANUAL_STORE_SYNC_RESULT from the master (requestId, rolePermissions or null,
     * diningQueueConfig when sent): each receipt waiting for that requestId from that master on
     * this runtime and shop is completed once its origin is confirmed; the role item (task null)
     * succeeds when the reply carries the role permissions, a task item when it carries its data
     * (the dining-queue configuration), otherwise it fails. A result nobody waits for is logged.
     */
    internal fun handleManualStoreResult(message: BusinessMessage) {
        val manager = message.receivedSyncManager ?: syncManager ?: return
        val token = message.receivedShopScopeToken ?: ShopDataScope.captureToken()
        require(message.shopId == token.shopId) { "手动同步结果店铺不匹配 message=$message" }
        val body = JSONObject(message.body)
        val requestId = body.getString("requestId")
        require(requestId.isNotBlank()) { "手动同步结果缺少 requestId" }
        val waiting = manualStoreReceipts.filterKeys {
            it.requestId == requestId && it.masterSn == message.sourceSn && it.shop == token &&
                it.runtimeId == manager.runtimeInstanceId
        }
        if (waiting.isEmpty()) {
            CoreLogger.w("OrderSyncTaskService", "手动同步结果没有等待中的请求 source=${message.sourceSn} requestId=$requestId")
            return
        }
        waiting.forEach { (key, receipt) ->
            receipt.validateOrigin(message.sourceSn)
            val payloadKey = if (receipt.task == null) "rolePermissions" else "diningQueueConfig"
            if (body.has(payloadKey) && !body.isNull(payloadKey)) {
                receipt.complete.complete(Unit)
            } else {
                receipt.complete.completeExceptionally(
                    IllegalStateException("MANUAL_STORE_ITEM_FAILED requestId=$requestId master=${key.masterSn}"),
                )
            }
        }
    }

    /** Peers whose first heartbeat round trip has been logged. */
    val measuredHeartbeatPeerSns: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    /**
     * Records which master this replica talks to and whether it is connected, on the runtime of
     * context; a different master drops the readiness of the authoritative copy.
     */
    internal fun updateMasterCommunicationState(context: DeviceControlRequestContext, sn: String, connected: Boolean) {
        synchronized(masterCommunicationLock) {
            context.requireCurrent()
            if (currentMasterCommunicationSn != sn) {
                currentMasterSnapshotReady = false
                completedAuthoritativeCopyScope = null
                completedAuthoritativeCopySession = null
            }
            currentMasterCommunicationSn = sn
            currentMasterCommunicationConnected = connected
        }
    }

    /** The sync device type a backend device type code stands for; null for codes LAN sync does not serve. */
    fun toSyncDeviceTypeOrNull(backendDeviceType: String?): SyncDeviceType? =
        listOf(
            SyncDeviceType.CASHIER,
            SyncDeviceType.KDS,
            SyncDeviceType.SERVER,
            SyncDeviceType.ORDER_KIOSK,
            SyncDeviceType.AD,
            SyncDeviceType.DINING_QUEUE,
        ).firstOrNull { it.toBackendDeviceType() == backendDeviceType }

    /** Whether this device is the host; null until its role decision is ready. */
    fun currentLocalIsHost(): Boolean? = currentLocalRuntimeState()?.takeIf { it.roleReady }?.isHost

    /** The device type this device is configured for; null before its sync config is loaded. */
    fun currentLocalDeviceType(): SyncDeviceType? = localConfig?.deviceType

    /** The name this device shows to its peers; empty before its sync config is loaded. */
    fun currentLocalDisplayName(): String = localConfig?.displayName.orEmpty()

    /** This device's SN as its peers know it. */
    fun currentLocalSn(): String = syncManager?.localConfig?.localProfile?.sn ?: localConfig?.sn.orEmpty()

    /** Whether sn is the master the current manager has selected. */
    fun isCurrentMasterDevice(sn: String): Boolean {
        val manager = syncManager ?: return false
        if (controlRequestContext(manager) == null) return false
        return sn.isNotBlank() && manager.latestRoleDecision?.selectedMasterPeer?.profile?.sn == sn
    }

    /** A control request context on the published manager of the current binding, or null. */
    internal fun publishedDeviceControlRequest(): DeviceControlRequestContext? = syncManager?.let(::controlRequestContext)

    /**
     * A read context for the runtime of token: its checks fail once the shop binding changed or
     * the manager running when it was captured has been replaced.
     */
    fun captureRuntimeReadContext(token: ShopDataScopeToken): SyncRuntimeReadContext {
        ShopDataScope.requireUnchanged(token)
        val manager = syncManager?.takeIf {
            syncManagerShopId == token.shopId && syncManagerBindingGeneration == token.generation
        }
        return SyncRuntimeReadContext(token) {
            ShopDataScope.requireUnchanged(token)
            check(syncManager === manager) { "SYNC_RUNTIME_REPLACED token=$token" }
        }
    }

    /** The leader fence the published manager holds for the device directory, or null. */
    fun deviceDirectoryLeader(): SyncLeaderFenceToken? = publishedDeviceControlRequest()?.readMasterFence()

    /** The saved local device config is exactly config; throws before a runtime uses an unsaved one. */
    fun requireCommittedRuntimeConfig(prefs: SyncLocalConfigPrefs, config: SyncLocalDeviceConfig) {
        check(prefs.hasSavedConfig() && prefs.load(config.sn) == config) { "LOCAL_CONFIG_NOT_COMMITTED config=$config" }
    }

    /**
     * Stops every sync runtime (manager, standalone responder, replay, sweep and presence loops)
     * while the binding generation is still expectedBindingGeneration, so device cleanup can delete
     * shop data; onDrained runs under the same check.
     */
    suspend fun drainAllRuntimesForCleanup(context: Context, expectedBindingGeneration: Long, onDrained: () -> Unit) {
        initMutex.withLock {
            ShopDataScope.withActiveBindingGeneration(expectedBindingGeneration) {
                listOf(businessOutboxReplayJob, businessRecoverySweepJob, peerPresenceRefreshJob).forEach { it?.cancel() }
                businessOutboxReplayJob = null
                businessRecoverySweepJob = null
                peerPresenceRefreshJob = null
                releaseManagerLocked()
                closeStandaloneDiscoveryResponderLocked()
                synchronized(masterCommunicationLock) {
                    currentMasterCommunicationSn = null
                    currentMasterCommunicationConnected = false
                }
                onDrained()
            }
        }
    }

    /** Stores config as the saved local device config when asked to; fails when the write fails. */
    fun persistLocalConfig(context: Context, persistConfig: Boolean, config: SyncLocalDeviceConfig) {
        if (!persistConfig) return
        check(SyncLocalConfigPrefs(context).saveCommitted(config)) { "LOCAL_CONFIG_PERSIST_FAILED config=$config" }
    }

    /** Closes the standalone discovery responder, which the manager's own transport replaces. Called under initMutex. */
    fun closeStandaloneDiscoveryResponderLocked() {
        val responder = standaloneDiscoveryResponder ?: return
        standaloneDiscoveryResponder = null
        standaloneDiscoveryConfig = null
        standaloneDiscoveryShopToken = null
        responder.close()
    }

    /** Unpublishes the current manager and closes its transport. Called under initMutex. */
    fun releaseManagerLocked() {
        val manager = syncManager ?: return
        synchronized(peerBackendIdentityLock) {
            syncManager = null
            syncManagerShopId = null
            syncManagerBindingGeneration = null
            peerBackendDeviceIdentityBySn.clear()
        }
        manager.close()
        CoreDeviceDirectory.notifyChanged()
    }

    /**
     * Builds a manager for config under shopToken (UDP discovery on lanBroadcastPort, TCP on
     * lanTcpPort), binds an OrderSyncTaskListener to it and runs discovery and the master election
     * (autoInitialize); preservedPeers are the previous manager's peers of the same binding.
     */
    fun createInitializedManager(
        context: Context,
        config: SyncLocalDeviceConfig,
        shopToken: ShopDataScopeToken,
        preservedPeers: List<SyncPeer>,
    ): MasterSlaveSyncManager {
        val lanConfig = LanSyncConfig(config.lanBroadcastPort, config.lanTcpPort)
        val validate: () -> Unit = { ShopDataScope.requireUnchanged(shopToken) }
        val manager = MasterSlaveSyncManager(
            LanSyncLocator(lanConfig, {
                (syncManager?.getKnownPeers().orEmpty() + preservedPeers).map { it.location.address }.distinct()
            }, allowSubnetProbe = { lanConfig.broadcastAddress == "255.255.255.255" }),
            LanSyncTransport(lanConfig),
            LanMessageCodec,
            { shopId ->
                require(shopId == shopToken.shopId)
                val credentials = ShopSyncCredentialsStore.current(shopToken, validate)
                BusinessDataTransportSecurity(keyId = credentials?.keyId.orEmpty(), hmacKey = credentials?.bytes())
            },
            { shopId ->
                require(shopId == shopToken.shopId)
                val credentials = ShopSyncCredentialsStore.currentForDeviceControl(shopToken, validate)
                BusinessDataTransportSecurity(keyId = credentials?.keyId.orEmpty(), hmacKey = credentials?.bytes())
            },
        )
        val lanAddress = CoreConnectivityMonitor.readLanAddresses().firstOrNull()
        val location = SyncDeviceLocation(
            address = lanAddress?.address.orEmpty(),
            channel = "lan",
            port = config.lanTcpPort,
            extras = lanAddress?.let {
                mapOf(
                    "interface" to it.interfaceName,
                    "networkType" to if (it.transport == CoreNetworkTransport.ETHERNET) "ethernet" else "wifi",
                )
            }.orEmpty(),
        )
        val request = SyncAutoInitRequest(
            sn = config.sn,
            shopId = shopToken.shopId,
            displayName = config.displayName,
            deviceType = config.deviceType,
            channelType = config.channelType,
            localLocation = location,
            kdsWorkResponsibilities = resolveLocalKdsResponsibilities(context, config),
            kdsBoundStallIds = resolveLocalKdsBoundStallIds(context, config),
            capabilities = SyncDeviceCapability.entries.toSet(),
            businessHmacKeyId = ShopSyncCredentialsStore.current(shopToken, validate)?.keyId.orEmpty(),
            persistedMasterState = SyncLocalConfigPrefs(context).loadMasterState(shopToken.shopId),
            appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty(),
        )
        validate()
        manager.autoInitialize(request, OrderSyncTaskListener(manager), preservedPeers)
        return manager
    }

    /** Publishes manager as the service's manager for config under shopToken. Called under initMutex. */
    fun publishInitializedManager(
        context: Context,
        manager: MasterSlaveSyncManager,
        config: SyncLocalDeviceConfig,
        shopToken: ShopDataScopeToken,
    ) {
        ShopDataScope.requireUnchanged(shopToken)
        applicationContext = context.applicationContext
        synchronized(peerBackendIdentityLock) {
            localConfig = config
            syncManagerShopId = shopToken.shopId
            syncManagerBindingGeneration = shopToken.generation
            syncManager = manager
        }
        CoreDeviceDirectory.notifyChanged()
    }

    /** The KDS steps this device works on; only a kitchen display (SUB_DEVICE) has any. */
    fun resolveLocalKdsResponsibilities(context: Context, config: SyncLocalDeviceConfig): Set<KdsWorkResponsibility> =
        if (config.deviceType == SyncDeviceType.SUB_DEVICE) KdsStationSettingsStore.read(context).workResponsibilities else emptySet()

    /** The stalls a kitchen display is bound to; empty when it serves all stalls or is no kitchen display. */
    fun resolveLocalKdsBoundStallIds(context: Context, config: SyncLocalDeviceConfig): Set<String> {
        if (config.deviceType != SyncDeviceType.SUB_DEVICE) return emptySet()
        val settings = KdsStationSettingsStore.read(context)
        return if (settings.stallBindingMode == KdsStallBindingMode.ALL) emptySet() else settings.boundStallIds.map { it.toString() }.toSet()
    }

    /** Runs role recovery for the decision manager reached at initialization, once it is published. */
    fun scheduleInitializedRoleRecovery(manager: MasterSlaveSyncManager) {
        val context = controlRequestContext(manager) ?: return
        scope.launch {
            try {
                InitializedRoleDecisionRecoveryTask(context, manager).invoke()
            } catch (exception: Exception) {
                if (exception is kotlinx.coroutines.CancellationException) throw exception
                CoreLogger.e("OrderSyncTaskService", "isHost recovery failed token=${context.token}", exception)
            }
        }
    }

    /** Converges business data after a role change; completed steps are kept per role key. */
    val roleDataConvergenceRecovery = RoleDataConvergenceRecovery()

    /**
     * Recoveries of committed-mutation publications, one per publication key and chain; failed
     * steps resume when a peer's communication is confirmed again.
     */
    val mutationPublicationRecoveries = java.util.concurrent.ConcurrentHashMap<Any, RoleDataConvergenceRecovery>()

    /** Recovery steps a replica runs after a heartbeat from its master; reset when the master changes. */
    val replicaHeartbeatRecovery = RoleDataConvergenceRecovery()

    /** Recovery steps of the serving master's role. */
    val servingRoleRecovery = RoleDataConvergenceRecovery()

    /** Identifies a role: the local device and its master state, and the master it follows. */
    fun roleDataConvergenceKey(decision: SyncRoleDecision): String {
        val local = decision.localProfile
        val master = decision.selectedMasterPeer?.profile
        return "${local.environment}:${local.shopId}:${local.sn}:${local.isHost}:${local.masterSinceMillis}:" +
            "${master?.sn}:${master?.masterSinceMillis}"
    }

    /**
     * Recovers the order outbox and the order sync-required markers for the role decision reached
     * by manager, detached on [scope]; a step that failed runs again when the same role is
     * scheduled again, and a changed role makes the running attempt obsolete.
     */
    fun scheduleRoleRecovery(manager: MasterSlaveSyncManager, decision: SyncRoleDecision) {
        val context = controlRequestContext(manager) ?: return
        val key = roleDataConvergenceKey(decision)
        val requireCurrent = RoleConvergenceCheck(context, manager, key, context.token, decision, 0)
        scope.launch {
            try {
                val database = CoreDatabaseManager.database
                roleDataConvergenceRecovery.recover(
                    "${context.token.shopId}:${context.token.generation}|$key",
                    listOf(
                        "orderTaskOutbox" to suspend { recoverOrderTaskOutboxAfterRoleChange(database, context) },
                        "orderSyncMarkers" to suspend { recoverOrderSyncMarkersAfterRoleChange(database, context) },
                    ),
                    requireCurrent,
                ) { step, error ->
                    CoreLogger.e("OrderSyncTaskService", "角色恢复步骤失败 step=$step role=$key token=${context.token}", error)
                }
            } catch (exception: Exception) {
                if (exception is kotlinx.coroutines.CancellationException) throw exception
                CoreLogger.e("OrderSyncTaskService", "角色恢复失败 role=$key token=${context.token}", exception)
            }
        }
    }

    /**
     * Runs steps one after the other, detached on [scope], while manager and shopToken stay the
     * service's current runtime; with a roleKey, only while the manager's role still has that key.
     * A failing step is logged and the next one still runs.
     */
    fun scheduleRecoverySteps(
        manager: MasterSlaveSyncManager,
        shopToken: ShopDataScopeToken,
        steps: Array<Pair<String, suspend () -> Unit>>,
        roleKey: String?,
    ) {
        scope.launch {
            for ((name, step) in steps) {
                try {
                    requireMembershipRuntime(manager, shopToken)
                    if (roleKey != null && manager.latestRoleDecision?.let(::roleDataConvergenceKey) != roleKey) {
                        CoreLogger.i("OrderSyncTaskService", "恢复步骤角色已变化 step=$name role=$roleKey")
                        return@launch
                    }
                    step()
                } catch (exception: Exception) {
                    if (exception is kotlinx.coroutines.CancellationException) throw exception
                    CoreLogger.e("OrderSyncTaskService", "恢复步骤失败 step=$name token=$shopToken", exception)
                }
            }
        }
    }

    /** Removes staff sessions whose device purpose no longer allows them (after a rebuild). */
    suspend fun staffPurposeRemovalStep(database: CoreRoomDatabase, shopToken: ShopDataScopeToken) {
        EnsureManagerRecoveryLambda(database, shopToken, 0).invoke()
    }

    /** Probes every peer the manager sees, so the directory shows who is reachable now. */
    suspend fun devicePresenceStep(manager: MasterSlaveSyncManager) {
        RefreshPeerPresence(manager).run()
    }

    /** Announces this device to the peers registered in the shop's device directory. */
    suspend fun deviceMembershipStep(
        manager: MasterSlaveSyncManager,
        config: SyncLocalDeviceConfig,
        shopToken: ShopDataScopeToken,
    ) {
        AnnounceLocalDevice(manager, config, shopToken).run()
    }

    /**
     * Sends a pos_control_v1 request (action with payload) to the peer sn on the runtime of
     * requestContext and returns the peer's reply body. An explicit timeout always wins; otherwise
     * chunks get 30 s, meta, master switch and DB refresh get 300 s, and all other actions 15 s.
     */
    internal suspend fun requestDeviceControl(
        sn: String,
        action: String,
        payload: JSONObject,
        requestContext: DeviceControlRequestContext,
        timeoutMs: Long? = null,
    ): JSONObject {
        val effectiveTimeout = timeoutMs ?: when (action) {
            "RESOURCE_CHUNK", "APP_UPDATE_CHUNK" -> 30_000L
            "SET_LOCAL_MASTER",
            "RESOURCE_META",
            "REFRESH_DB",
            "APP_UPDATE_META" -> 300_000L
            else -> 15_000L
        }
        return LanControlRequests.request(
            requestContext.manager,
            sn,
            action,
            payload,
            requestContext::requireCurrent,
            effectiveTimeout
        )
    }

    /** A context on the current manager for token, or for the current binding when token is null. */
    internal fun captureDeviceControlRequest(token: ShopDataScopeToken?): DeviceControlRequestContext {
        val manager = syncManager ?: throw IllegalStateException("MASTER_UNAVAILABLE")
        return requireControlRequestContext(manager, token ?: ShopDataScope.captureToken())
    }

    /**
     * What applying a synced order task produced: the committed mutation (null when the task made
     * none), whether a new approval must be announced, and the committed order snapshot.
     */
    data class AppliedTaskResult(
        val mutationCommit: OrderMutationCommitResult? = null,
        val notifyNewApproval: Boolean = false,
        val committedSnapshot: OrderSyncBundle? = null,
    )

    data class OrderOutboxDeliveryState(
        val targetSns: Set<String>,
        val acknowledgedSns: Set<String>,
        val rejectedSns: Set<String>
    )

    data class CompletedMasterDataTransfer(
        val intent: MasterDataTransferIntent,
        val queuedLatest: MasterDataTransferIntent?
    )

    data class ManualStoreReceiptKey(
        val runtimeId: String,
        val shop: ShopDataScopeToken,
        val masterSn: String,
        val requestId: String
    )

    data class ManualStoreReceipt(
        val task: RealDataSyncTask?,
        val complete: CompletableDeferred<Unit>,
        val validateOrigin: (String) -> Unit
    )

    class MasterDataTransferReservation(
        val shouldStart: Boolean
    ) {
        /**
         * Equality depends only on shouldStart, so any two reservations with the same flag are
         * equal. Keep this in step with hashCode below.
         */
        override fun equals(other: Any?): Boolean = this === other || (other is MasterDataTransferReservation && shouldStart == other.shouldStart)

        // A reservation is always accepted, so "accepted" is folded in as a constant true.
        override fun hashCode(): Int = true.hashCode() * 31 + shouldStart.hashCode()
        /**
         * This always reports accepted=true, which matches the constant folded into hashCode.
         */
        override fun toString(): String = "MasterDataTransferReservation(accepted=true, shouldStart=$shouldStart)"
    }

    /**
     * If only completed and retryable are set, message is empty and awaitingRecipient is false.
     */
    data class OrderSyncAttemptResult(
        val completed: Boolean,
        val retryable: Boolean,
        val message: String = "",
        val awaitingRecipient: Boolean = false
    )

    /**
     * Every field takes part in data-class equality. The same orderId under a different database,
     * runtime, role or shop gives a separate key.
     */
    data class OrderSnapshotCoalesceKey(
        val database: CoreRoomDatabase,
        val runtimeInstanceId: String,
        val roleKey: String?,
        val shopToken: ShopDataScopeToken,
        val orderId: Long
    )

    data class FrozenOrderSyncIntent(
        val orderId: Long,
        val envelope: OrderSyncEnvelope,
        val payloadJson: String?
    )

    data class OrderTaskFailure(
        val retryable: Boolean,
        val errorCode: String,
        val message: String
    )

    data class IncomingSyncTaskKey(
        val shopToken: ShopDataScopeToken,
        val shopId: Long,
        val sourceSn: String,
        val taskId: String
    )

    data class PeerBackendDeviceIdentity(
        val backendDeviceId: Long,
        val deviceSn: String,
        val remainingMemory: Long,
        val manager: MasterSlaveSyncManager,
        val shopToken: ShopDataScopeToken
    ) {
        /** Stores this identity under its sn while its manager and shop binding are current. */
        fun save(): Any? = com.selvero.xyxpos.sync.core.LanSyncLocatorLambda2(this, 7).invoke()
    }

    /** The backend identity peer sn reported under manager and token; null when none or stale. */
    fun loadPeerBackendDeviceIdentity(
        token: ShopDataScopeToken,
        sn: String,
        manager: MasterSlaveSyncManager,
    ): PeerBackendDeviceIdentity? = PeerBindingAction(manager, token, sn).invoke() as PeerBackendDeviceIdentity?


    data class PreparedOrderSyncPlan(
        val orderId: Long,
        val plan: com.selvero.xyxpos.sync.task.SyncDataTaskPlan,
        val coordinator: SyncLeaderFenceToken,
        val outboxEventId: String?,
        val outboxPayloadJson: String?,
    )

    internal data class PreparedOrderMutationPlan(
        val frozenEnvelope: OrderMutationEnvelope,
        val signedEnvelope: OrderMutationEnvelope,
        val plan: com.selvero.xyxpos.sync.task.SyncDataTaskPlan,
    )

    internal suspend fun confirmFirstMasterSwitch(
        context: DeviceControlRequestContext,
        fence: SyncLeaderFenceToken,
    ) {
        val callerContext = coroutineContext
        val requested = SyncMasterState(fence.shopId, fence.leaderSn, fence.epoch)
        val preferencesContext = checkNotNull(applicationContext).applicationContext
        val sharedPreferences = preferencesContext.applicationContext
            .getSharedPreferences("sync_local_device_config", Context.MODE_PRIVATE)
        /**
         * Fails when another proposal has replaced the stored master or its epoch, and nothing is
         * removed in that case.
         */
        check(
            sharedPreferences.getString(SyncLocalConfigPrefs.masterSnKey(fence.shopId), null) == fence.leaderSn &&
                sharedPreferences.getLong(SyncLocalConfigPrefs.masterSinceKey(fence.shopId), 0L) == fence.epoch
        ) {
            "MASTER_PROPOSAL_SUPERSEDED state=$requested"
        }
        // Dropping the pending marker confirms the stored master; it is only committed
        // while this request still holds the same fence.
        val editor = sharedPreferences.edit().remove(SyncLocalConfigPrefs.pendingKey(fence.shopId))
        /**
         * Cancellation, a lost request and a moved fence are all checked after the edit is built
         * and before commit, so none of them clears the pending marker.
         */
        callerContext.ensureActive()
        context.requireCurrent()
        check(context.readMasterFence() == fence)
        check(editor.commit()) {
            "MASTER_CONFIRMATION_PERSIST_FAILED fence=$fence"
        }
    }

    internal suspend fun abandonFirstMasterSwitch(
        context: DeviceControlRequestContext,
        fence: SyncLeaderFenceToken,
    ) {
        context.requireCurrent()
        val prefs = SyncLocalConfigPrefs(checkNotNull(applicationContext))
        val requested = SyncMasterState(fence.shopId, fence.leaderSn, fence.epoch)
        // Does nothing when the pending proposal belongs to a different fence, so a newer proposal
        // is never abandoned here.
        if (prefs.pendingMatches(fence.shopId, fence.epoch, fence.leaderSn)) {
            try {
                context.manager.abandonUnconfirmedMaster(
                    fence = fence,
                    validateBeforeApply = context::requireCurrent,
                )
            } finally {
                // Runs even when the manager call throws; a false result fails the check.
                check(prefs.abandonFirstMasterProposal(requested) { context.requireCurrent() })
            }
        }
    }

    /**
     * Order patch types whose recipients are followed up after dispatch: an order whose patch a
     * recipient did not confirm is marked for a full order sync.
     */
    val RELIABLE_ORDER_PATCH_TYPES: Set<BusinessMessageType> = setOf(
        BusinessMessageType.ORDER_REMARK_CHANGED,
        BusinessMessageType.ORDERGO,
    )

    /** How long recipients get to confirm a reliable order patch before its order is re-synced. */
    private const val RELIABLE_ORDER_PATCH_ACK_WAIT_MILLIS = 10_000L

    /**
     * Sends a message that already stands in the outbox. A failed send is logged and left to the
     * outbox replay, which is woken for it.
     */
    internal suspend fun publishDurableMessage(
        token: ShopDataScopeToken,
        request: DeviceControlRequestContext?,
        message: BusinessMessage,
        database: CoreRoomDatabase?,
    ) {
        try {
            ShopDataScope.requireUnchanged(token)
            kotlinx.coroutines.withContext(Dispatchers.IO) {
                dispatchWithPeerRefresh(message, token, database, request?.forBackgroundPublication())
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            CoreLogger.e(
                "OrderSyncTaskService",
                "持久业务消息发送失败，留待 Outbox 重放 messageId=${message.messageId} type=${message.type} token=$token",
                e,
            )
            businessOutboxReplayWakeup.wake()
        }
    }

    /**
     * Dispatches message; recipients that could not be reached are probed directly on the current
     * manager (which refreshes their address) and those that answer get the message once more.
     */
    internal fun dispatchWithPeerRefresh(
        message: BusinessMessage,
        shopToken: ShopDataScopeToken?,
        database: CoreRoomDatabase? = null,
        sourceRequest: DeviceControlRequestContext? = null,
    ): BusinessMessageDispatchResult {
        val manager = businessMessageManager
        val first = if (database != null) {
            manager.dispatch(message, shopToken, sourceRequest, database)
        } else {
            manager.dispatch(message, shopToken, sourceRequest)
        }
        val syncManager = syncManager ?: return first
        if (first.failedSns.isEmpty()) return first
        val refreshed = first.failedSns.filter { sn ->
            try {
                sourceRequest?.requireCurrent()
                syncManager.probeDevicePresence(sn)
                true
            } catch (e: Exception) {
                false
            }
        }
        if (refreshed.isEmpty()) return first
        val retryMessage = message.copy(targetSns = refreshed.toSet())
        val retry = if (database != null) {
            manager.dispatch(retryMessage, shopToken, sourceRequest, database)
        } else {
            manager.dispatch(retryMessage, shopToken, sourceRequest)
        }
        val delivered = retry.successSns.toSet()
        return first.copy(
            successSns = (first.successSns + retry.successSns).distinct(),
            failedSns = first.failedSns.filterNot { it in delivered },
        )
    }

    /** The request a background order-patch recovery runs under (without the caller's execution check). */
    internal fun captureOrderRecoveryRequest(request: DeviceControlRequestContext): DeviceControlRequestContext =
        request.forBackgroundPublication()

    /**
     * Waits for the recipients of a reliable order patch to confirm it; when any of them has not,
     * the order is marked sync-required so the marker recovery sends the whole order again.
     */
    internal suspend fun recoverReliableOrderPatch(
        targetSns: List<String>,
        orderId: Long,
        messageId: String,
        database: CoreRoomDatabase,
        request: DeviceControlRequestContext,
        token: ShopDataScopeToken,
    ) {
        try {
            kotlinx.coroutines.delay(RELIABLE_ORDER_PATCH_ACK_WAIT_MILLIS)
            request.requireCurrent()
            ShopDataScope.requireUnchanged(token)
            val unconfirmed = kotlinx.coroutines.withContext(Dispatchers.IO) {
                targetSns.filter { sn ->
                    SyncEventLedger.hasPendingMessageAcknowledgement(database, token, messageId, sn)
                }
            }
            if (unconfirmed.isEmpty()) return
            kotlinx.coroutines.withContext(Dispatchers.IO) {
                database.runInTransaction {
                    ShopDataScope.requireUnchanged(token)
                    database.orderInfoDao().getByIdForShop(orderId, token.shopId)
                        ?.let { database.orderInfoDao().markSyncRequired(it) }
                }
            }
            CoreLogger.w(
                "OrderSyncTaskService",
                "订单补丁未获确认，已标记整单同步 orderId=$orderId messageId=$messageId peers=$unconfirmed",
            )
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            CoreLogger.e("OrderSyncTaskService", "订单补丁确认跟进失败 orderId=$orderId messageId=$messageId", e)
        }
    }

    /**
     * Stores hold as the payment risk hold of its order on this device's payment-session lease
     * state (holder and session taken from the current lease). False when the order has no leased
     * session or a newer state was stored meanwhile; true when the same hold already stands.
     */
    suspend fun upsertOrderPaymentRiskHold(
        hold: com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHold,
        token: ShopDataScopeToken,
    ): Boolean = kotlinx.coroutines.withContext(Dispatchers.IO) {
        ShopDataScope.requireUnchanged(token)
        require(hold.shopId == token.shopId) { "支付风险锁店铺作用域不匹配" }
        val database = CoreDatabaseManager.getDatabase()
        database.runInTransaction(java.util.concurrent.Callable {
            ShopDataScope.requireUnchanged(token)
            val state = paymentSessionLeaseRegistry.load(token.shopId, hold.orderId, database, token)
                ?: return@Callable false
            val lease = state.lease ?: return@Callable false
            val riskHold = com.selvero.xyxpos.sync.payment.OrderPaymentCreationRiskHold(
                hold.shopId,
                hold.orderId,
                hold.clientRequestId,
                hold.orderRevision,
                hold.amount,
                hold.source,
                hold.purpose,
                hold.requestFingerprint,
                hold.phase,
                hold.remotePaymentId,
                lease.holderSn,
                lease.sessionId,
            )
            if (state.riskHold == riskHold) return@Callable true
            OrderPaymentSessionReleaseQueue.persistIfNewer(
                database,
                token,
                state.copy(
                    version = com.selvero.xyxpos.sync.payment.nextPaymentSessionStateVersion(state.version),
                    updatedAtMillis = System.currentTimeMillis(),
                    riskHold = riskHold,
                    lastRiskHoldClearReceipt = null,
                ),
            )
        })
    }

    /**
     * Applies the staff-session removals a device-purpose change left behind
     * (`staff_purpose_removal:<shop>:<session>`): each matching session leaves the login registry,
     * then its record is deleted.
     */
    suspend fun recoverStaffPurposeRemovals(database: CoreRoomDatabase, shopToken: ShopDataScopeToken) {
        kotlinx.coroutines.withContext(Dispatchers.IO) {
            ShopDataScope.requireUnchanged(shopToken)
            database.coreKeyValueDao()
                .getByKeyPrefix("staff_purpose_removal:${shopToken.shopId}:")
                .forEach { entry ->
                    val record = com.alibaba.fastjson.JSON.parseObject(entry.value)
                    val payload = com.selvero.xyxpos.core.data.staff.StaffSessionRemovePayload(
                        staffId = record.getLongValue("staffId"),
                        sessionId = record.getString("sessionId").orEmpty(),
                        sn = record.getString("sn").orEmpty(),
                        reason = record.getString("reason").orEmpty(),
                        removedAtMillis = record.getLongValue("removedAtMillis"),
                    )
                    com.selvero.xyxpos.core.data.staff.StaffLoginSessionRegistry
                        .removeForDevicePurpose(database, shopToken, payload)
                    com.selvero.xyxpos.core.data.staff.UserState.complete(entry, database, shopToken, null)
                }
        }
    }

    /**
     * Clears the payment risk hold of orderId on this device's lease state when it belongs to the
     * clearance's client request, leaving a clear receipt (held by the hold's holder). True when
     * cleared, or when the last clear receipt already matches this clearance; false when another
     * request's hold stands, nothing is stored or a newer state was stored meanwhile.
     */
    suspend fun clearOrderPaymentRiskHold(
        orderId: Long,
        clearance: com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHoldClearance,
        token: ShopDataScopeToken,
    ): Boolean = kotlinx.coroutines.withContext(Dispatchers.IO) {
        if (orderId <= 0L) return@withContext false
        ShopDataScope.requireUnchanged(token)
        val database = CoreDatabaseManager.getDatabase()
        database.runInTransaction(java.util.concurrent.Callable {
            ShopDataScope.requireUnchanged(token)
            val state = paymentSessionLeaseRegistry.load(token.shopId, orderId, database, token)
                ?: return@Callable false
            val hold = state.riskHold
            if (hold == null) {
                val receipt = state.lastRiskHoldClearReceipt
                return@Callable receipt != null && receipt.clientRequestId == clearance.clientRequestId &&
                    receipt.reason == clearance.reason && receipt.remotePaymentId == clearance.remotePaymentId &&
                    receipt.evidenceReference == clearance.evidenceReference
            }
            if (hold.clientRequestId != clearance.clientRequestId) return@Callable false
            val now = System.currentTimeMillis()
            OrderPaymentSessionReleaseQueue.persistIfNewer(
                database,
                token,
                state.copy(
                    version = com.selvero.xyxpos.sync.payment.nextPaymentSessionStateVersion(state.version),
                    updatedAtMillis = now,
                    riskHold = null,
                    lastRiskHoldClearReceipt = com.selvero.xyxpos.sync.payment.OrderPaymentRiskHoldClearReceipt(
                        clearance.clientRequestId,
                        clearance.reason,
                        clearance.remotePaymentId,
                        clearance.evidenceReference,
                        hold.holderSn,
                        hold.sessionId,
                        false,
                        now,
                    ),
                ),
            )
        })
    }

    /**
     * After the device purpose is set to deviceType: a display purpose (ad screens) has no
     * operator, so the staff session signed in here is released. The removal is recorded
     * (`staff_purpose_removal:<shop>:<session>`) in the same transaction that deletes the stored
     * session, while the purpose is still deviceType, and then applied to the login registry.
     */
    suspend fun releaseStaffSessionForDevicePurpose(deviceType: SyncDeviceType, shopToken: ShopDataScopeToken) {
        if (deviceType != SyncDeviceType.AD_DISPLAY && deviceType != SyncDeviceType.AD &&
            deviceType != SyncDeviceType.ADVERTISEMENT
        ) return
        val staff = com.selvero.xyxpos.core.data.staff.PosStaffSession
        val session = staff.peekCurrentLoginSession()?.takeIf { it.shopId == shopToken.shopId } ?: return
        val database = CoreDatabaseManager.getDatabase()
        kotlinx.coroutines.withContext(Dispatchers.IO) {
            database.runInTransaction {
                ShopDataScope.requireUnchanged(shopToken)
                check(currentLocalDeviceType() == deviceType) { "用途已再次变化，不清理新的员工身份 token=$shopToken" }
                database.coreKeyValueDao().insertOrReplace(
                    com.selvero.xyxpos.core.data.db.CoreKeyValueEntity(
                        "staff_purpose_removal:${shopToken.shopId}:${session.sessionId}",
                        com.alibaba.fastjson.JSONObject().apply {
                            put("staffId", session.staffId)
                            put("sessionId", session.sessionId)
                            put("sn", session.sn)
                            put("reason", "DEVICE_PURPOSE_CHANGED")
                            put("removedAtMillis", System.currentTimeMillis())
                        }.toJSONString(),
                    ),
                )
                database.coreKeyValueDao().deleteByKeys(staff.toPersistenceEntities(session).map { it.key })
            }
        }
        staff.clearCurrentLoginSessionCache()
        recoverStaffPurposeRemovals(database, shopToken)
    }

    /**
     * Tells the peers this device knows (its registered directory) that it is here: a
     * DEVICE_LIST_CHANGED notice with its sn, type and name over the LAN membership lane.
     */
    suspend fun announceLocalDeviceToRegisteredPeers(
        manager: MasterSlaveSyncManager,
        config: SyncLocalDeviceConfig,
        token: ShopDataScopeToken,
    ) {
        requireMembershipRuntime(manager, token)
        val body = JSONObject()
            .put("sn", config.sn)
            .put("deviceType", config.deviceType.name)
            .put("displayName", config.displayName)
            .put("channelType", "LAN")
        val message = businessMessageManager.buildMessage(
            BusinessMessageType.DEVICE_LIST_CHANGED,
            body = body.toString(),
            expectedShopId = token.shopId,
        )
        val payload = com.selvero.xyxpos.sync.model.SyncPayload(
            com.selvero.xyxpos.sync.model.SyncPayloadType.DATA,
            com.selvero.xyxpos.sync.message.BusinessMessageCodec.encode(message),
        )
        val targets = manager.getKnownPeers().map { it.profile.sn }.filter { it != config.sn }.distinct()
        kotlinx.coroutines.withContext(Dispatchers.IO) {
            targets.forEach { sn ->
                requireMembershipRuntime(manager, token)
                manager.sendDeviceMembership(sn, payload)
            }
        }
    }

    /**
     * A peer that missed consecutiveMisses heartbeats in a row is taken off the manager's visible
     * peers; its heartbeat state is dropped, order tasks waiting for its import ACK fail as
     * offline, and the device directory is told.
     */
    fun markPeerOffline(
        requestContext: DeviceControlRequestContext,
        context: Context,
        sn: String,
        consecutiveMisses: Int,
    ) {
        requestContext.requireCurrent()
        val removed = requestContext.manager.markPeerOffline(sn)
        synchronized(deviceHeartbeatTracker.lock) {
            deviceHeartbeatTracker.peerStates.remove(sn)
        }
        orderTaskImportAckRegistry.failTarget(sn)
        if (removed) CoreDeviceDirectory.notifyChanged()
        CoreLogger.w(
            "OrderSyncTaskService",
            "设备心跳连续未应答，标记离线 sn=$sn misses=$consecutiveMisses removed=$removed " +
                "context=${context.packageName}",
        )
    }

    /**
     * Registers one peer in the KDS work registry when it is a kitchen display (SUB_DEVICE) of the
     * current shop, with its current responsibilities and bound stalls.
     */
    fun registerKdsPeerWork(context: Context, peer: SyncPeer) {
        val profile = peer.profile
        if (profile.deviceType != SyncDeviceType.SUB_DEVICE || profile.shopId != ShopDataScope.requireCurrentShopId()) return
        com.selvero.xyxpos.core.kds.KdsNotice.upsertDevice(
            context,
            profile.sn,
            profile.displayName,
            profile.kdsWorkResponsibilities,
            profile.kdsBoundStallIds.mapNotNull { it.toLongOrNull() }.toSet(),
        ) {}
    }

    /** The master-data revision a transfer of the current shop's data carries now. */
    fun currentMasterDataTransferRevision(): Long =
        MasterDataVersionStore.requestVersion(CoreDatabaseManager.database, ShopDataScope.captureToken())

    /**
     * Registers the shop's kitchen displays (SUB_DEVICE) among peers and this device in the KDS
     * work registry with their current responsibilities and bound stalls.
     */
    fun refreshKdsWorkRegistry(context: Context, config: SyncLocalDeviceConfig, peers: List<SyncPeer>) {
        val shopId = ShopDataScope.requireCurrentShopId()
        val local = syncManager?.localConfig?.localProfile?.takeIf { it.sn == config.sn }
        (peers.map { it.profile } + listOfNotNull(local))
            .filter { it.deviceType == SyncDeviceType.SUB_DEVICE && it.shopId == shopId }
            .distinctBy { it.sn }
            .forEach { profile ->
                com.selvero.xyxpos.core.kds.KdsNotice.upsertDevice(
                    context,
                    profile.sn,
                    profile.displayName,
                    profile.kdsWorkResponsibilities,
                    profile.kdsBoundStallIds.mapNotNull { it.toLongOrNull() }.toSet(),
                ) {}
            }
    }

    /**
     * Puts the shop's current confirmed sync credentials (their key id) into the local profile the
     * manager announces, so business messages are signed and checked with them.
     */
    fun refreshBusinessDataSecurity(context: DeviceControlRequestContext) {
        context.requireCurrent()
        val credentials = ShopSyncCredentialsStore.current(context.token, context::requireCurrent) ?: return
        context.requireCurrent()
        context.manager.updateLocalBusinessDataSecurity(credentials.keyId)
    }

    /**
     * Brings the business credentials in line after reason (e.g. a manual refresh): the local
     * profile takes the current key, and as master this device hands the confirmed credentials to
     * each target device.
     */
    fun reconcileLatestBusinessDataSecurity(
        manager: MasterSlaveSyncManager,
        targetDeviceIds: List<String>,
        reason: String,
        context: DeviceControlRequestContext,
    ) {
        check(context.manager === manager) { "SYNC_RUNTIME_REPLACED" }
        refreshBusinessDataSecurity(context)
        if (manager.latestRoleDecision?.localProfile?.isHost != true) return
        targetDeviceIds.filter { it.isNotBlank() }.distinct().forEach { sn ->
            val result = sendShopSyncCredentialsToPeer(context, sn)
            CoreLogger.i(
                "OrderSyncTaskService",
                "业务凭据下发 reason=$reason target=$sn messageId=${result?.messageId.orEmpty()}",
            )
        }
    }

    /** The sweep's reset cleanup: clears the local queues the shop's last committed reset left. */
    suspend fun runResetCleanup(token: ShopDataScopeToken) {
        com.selvero.xyxpos.core.data.reset.BusinessDataResetManager.runPendingCleanup(token)
    }

    /** The sweep's reset publication: publishes the pending reset notice of the shop. */
    suspend fun publishResetState(token: ShopDataScopeToken) {
        com.selvero.xyxpos.sync.recovery.publishPendingResetNotice(token)
    }

    /**
     * Runs the confirmed business publications (the publication recovery steps) once, under
     * [replicaResetMutex], which the caller took with tryLock and which is released here. A step
     * left incomplete stays for the next sweep round.
     */
    suspend fun beginConfirmedPublicationScanOrQueue() {
        try {
            val token = ShopDataScope.captureTokenOrNull() ?: return
            val deviceType = syncManager?.latestRoleDecision?.localProfile?.deviceType ?: return
            for ((name, step) in BusinessPublicationRecovery.steps(token, deviceType)) {
                try {
                    step()
                } catch (e: RoleRecoveryDeferredException) {
                    // Still pending: the next sweep round runs it again.
                } catch (e: kotlinx.coroutines.CancellationException) {
                    throw e
                } catch (e: Exception) {
                    CoreLogger.e("OrderSyncTaskService", "已确认业务发布扫描失败 step=$name token=$token", e)
                }
            }
        } finally {
            replicaResetMutex.unlock()
        }
    }

    /**
     * Asks the master for the shop's current desk statuses: a TABLE_STATUS_SYNC_REQUEST (routed to
     * host peers); the answer arrives as table-status messages.
     */
    suspend fun requestLatestDeskDataFromMaster(): BusinessMessageDispatchResult {
        val token = ShopDataScope.captureToken()
        return dispatchBusinessMessage(
            BusinessMessageType.TABLE_STATUS_SYNC_REQUEST,
            JSONObject().put("shopId", token.shopId).toString(),
            shopId = token.shopId,
            scopeToken = token,
        )
    }

    /**
     * The app came to the foreground: the sync runtime is brought up if it is not, the role
     * recovery of the current manager runs and the business outbox replay is woken.
     */
    suspend fun onApplicationForeground() {
        val manager = ensureManager() ?: return
        scheduleInitializedRoleRecovery(manager)
        businessOutboxReplayWakeup.wake()
    }

    /**
     * Forgets how to reach the removed device sn: its preferred route on the current manager and
     * its stored LAN address and presence.
     */
    fun removeDeviceMemberRoutesBySn(context: Context, scopeToken: ShopDataScopeToken, sn: String) {
        if (sn.isBlank()) return
        ShopDataScope.requireUnchanged(scopeToken)
        syncManager?.takeIf { syncManagerShopId == scopeToken.shopId }?.let { manager ->
            synchronized(manager.peerConnectionRoutes) {
                manager.peerConnectionRoutes.map.remove(sn)
            }
        }
        ShopDataScope.withUnchanged(scopeToken) {
            com.selvero.xyxpos.core.device.CoreDeviceOnlineStore.removeKnownDevice(context, sn)
        }
    }

    /** Loads the staff login registry of the current shop unless it is loaded already. */
    suspend fun ensureStaffSessionRegistryReady() {
        val registry = com.selvero.xyxpos.core.data.staff.StaffLoginSessionRegistry
        if (!registry.isInitialized()) registry.initialize()
    }

    /**
     * A member recharge fact published by the current master: stored as the shop's recharge record
     * (a record already stored under its id stays the source of truth).
     */
    suspend fun handleMemberRechargeChanged(message: BusinessMessage) {
        val token = requireNotNull(message.receivedShopScopeToken) { "会员充值消息缺少接收时门店代际" }
        require(message.shopId == token.shopId) { "会员充值消息门店不匹配" }
        require(isCurrentMasterDevice(message.sourceSn)) { "会员充值事实必须来自主 POS" }
        val payload = com.selvero.xyxpos.core.data.member.Trace.decode(message.body)
        require(payload.shopId == token.shopId) { "会员充值消息门店不匹配" }
        val database = message.receivedDatabase ?: CoreDatabaseManager.getDatabase()
        val record = com.selvero.xyxpos.core.data.member.MemberRechargeRecordEntity(
            payload.id,
            payload.shopId,
            payload.memberId,
            payload.staffId,
            payload.staffName,
            payload.amount,
            payload.payTypeCode,
            payload.payTypeName,
            payload.paymentMethodId,
            payload.payChannelId,
            payload.payNo,
            payload.createTime,
            payload.handoverId,
        )
        kotlinx.coroutines.withContext(Dispatchers.IO) {
            database.runInTransaction {
                ShopDataScope.requireUnchanged(token)
                database.insertRechargeFact(record, token)
            }
        }
    }

    /**
     * Commits a desk cleaning command on this device, which holds the shop's order authority: the
     * desk goes back to empty and its record closes, while the caller's coroutine and the shop
     * scope stay current.
     */
    suspend fun executeDeskCleaning(
        database: CoreRoomDatabase,
        command: com.selvero.xyxpos.core.data.order.DeskCleaningCommand,
        token: ShopDataScopeToken,
    ) {
        ShopDataScope.requireUnchanged(token)
        val execution = coroutineContext
        kotlinx.coroutines.withContext(Dispatchers.IO) {
            com.selvero.xyxpos.core.util.DeskCleaningCommandExecution(
                command,
                token,
                System.nanoTime(),
                execution,
                { ShopDataScope.requireUnchanged(token) },
                database,
            )()
        }
    }

    /**
     * A DEVICE_LIST_CHANGED notice of a peer of this shop (see
     * [announceLocalDeviceToRegisteredPeers]): the sender is recorded as an online known device
     * under its name and the device directory is told.
     */
    suspend fun handleDeviceListChanged(
        message: BusinessMessage,
        manager: MasterSlaveSyncManager,
        token: ShopDataScopeToken,
    ) {
        requireMembershipRuntime(manager, token)
        require(message.shopId == token.shopId) { "设备成员通知门店不匹配" }
        val body = JSONObject(message.body)
        val sn = body.getString("sn")
        require(sn == message.sourceSn && sn.isNotBlank()) { "设备成员通知来源不一致" }
        require(body.getString("channelType") == "LAN")
        val context = applicationContext ?: return
        kotlinx.coroutines.withContext(Dispatchers.IO) {
            ShopDataScope.withUnchanged(token) {
                com.selvero.xyxpos.core.device.CoreDeviceOnlineStore.markOnline(
                    context,
                    sn,
                    null,
                    body.optString("displayName"),
                )
            }
        }
        CoreDeviceDirectory.notifyChanged()
    }

    /**
     * A staff-session removal sent by the current master: the matching sessions leave the login
     * registry of this device. A malformed body is dropped.
     */
    suspend fun handleStaffSessionRemove(message: BusinessMessage) {
        val token = requireNotNull(message.receivedShopScopeToken) { "员工会话移除消息缺少接收时门店代际" }
        require(message.shopId == token.shopId) { "员工会话移除消息门店不匹配" }
        require(isCurrentMasterDevice(message.sourceSn)) { "员工会话移除必须来自主 POS" }
        val payload = com.selvero.xyxpos.core.data.staff.StaffLoginMessageCodec.decodeRemove(message.body) ?: return
        val database = message.receivedDatabase ?: CoreDatabaseManager.getDatabase()
        kotlinx.coroutines.withContext(Dispatchers.IO) {
            com.selvero.xyxpos.core.data.staff.StaffLoginSessionRegistry.removeForDevicePurpose(database, token, payload)
        }
    }

    /**
     * Business data with the confirmed peer: its LAN address is recorded; as master this device
     * hands the peer the shop's sync credentials and registers its kitchen displays; then the role
     * recovery of the manager runs, which recovers every business peer's data.
     */
    suspend fun synchronizeConfirmedPeer(
        requestContext: DeviceControlRequestContext,
        peer: SyncPeer,
        context: Context,
        resumeRecoveries: Boolean,
    ) {
        requestContext.requireCurrent()
        val manager = requestContext.manager
        val localProfile = manager.latestRoleDecision?.localProfile ?: return
        recordDiscoveredPeers(context, listOf(peer))
        if (localProfile.isHost == true) {
            kotlinx.coroutines.withContext(Dispatchers.IO) {
                sendShopSyncCredentialsToPeer(requestContext, peer.profile.sn)
            }
            localConfig?.let { config -> refreshKdsWorkRegistry(context, config, manager.peers) }
        }
        requestContext.requireCurrent()
        if (resumeRecoveries) roleDataConvergenceRecovery.resumeFailedSteps()
        scheduleInitializedRoleRecovery(manager)
    }

    /** Manual store transfers run one at a time, off the main thread. */
    val manualStoreTransferDispatcher: kotlinx.coroutines.CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1)

    /**
     * The duties of a device serving as master under role: the shop's sync credentials exist and
     * sign its business data, every business peer holds them, and the outbox replay is woken. Any
     * change of the role decision stops the recovery.
     */
    suspend fun recoverServingMaster(role: SyncRoleDecision) {
        if (role.localProfile.isHost != true) return
        val manager = syncManager ?: return
        val token = ShopDataScope.captureTokenOrNull() ?: return
        val context = requireControlRequestContext(manager, token)
        val roleKey = roleDataConvergenceKey(role)
        val validate: () -> Unit = {
            context.requireCurrent()
            check(manager.latestRoleDecision?.let(::roleDataConvergenceKey) == roleKey) { "ROLE_CHANGED" }
        }
        validate()
        kotlinx.coroutines.withContext(Dispatchers.IO) {
            ShopSyncCredentialsStore.ensureForMaster(token) { validate() }
        }
        refreshBusinessDataSecurity(context)
        kotlinx.coroutines.withContext(Dispatchers.IO) {
            manager.businessPeers.forEach { peer ->
                validate()
                sendShopSyncCredentialsToPeer(context, peer.profile.sn)
            }
        }
        businessOutboxReplayWakeup.wake()
    }

    /** One order-outbox recovery session (cursor and lock) per shop binding and role. */
    internal val orderOutboxRecoverySessions =
        java.util.concurrent.ConcurrentHashMap<Pair<ShopDataScopeToken, String>, OrderOutboxRecoverySession>()

    /**
     * One round of the order task outbox replay under requestContext: resumes after the session's
     * cursor (from the start after a reconnection) within the round's event and scan budgets.
     */
    suspend fun recoverOrderTaskOutbox(
        database: CoreRoomDatabase,
        requestContext: DeviceControlRequestContext,
        connectionRecovered: Boolean,
    ) {
        requestContext.requireCurrent()
        val manager = requestContext.manager
        val config = localConfig ?: return
        val roleKey = manager.latestRoleDecision?.let(::roleDataConvergenceKey) ?: return
        val session = orderOutboxRecoverySessions.getOrPut(requestContext.token to roleKey) {
            OrderOutboxRecoverySession(requestContext, roleKey)
        }
        val outcome = kotlin.jvm.internal.Ref.ObjectRef<String?>()
        com.selvero.xyxpos.sync.order.recoverOrderTaskOutbox(
            session,
            requestContext,
            null,
            requestContext,
            connectionRecovered,
            LinkedHashSet(),
            kotlin.jvm.internal.Ref.IntRef(),
            database,
            outcome,
            manager,
            config,
            manager.currentRoleCoordinatorToken(),
        )
        CoreLogger.i("OrderSyncTaskService", "订单 Outbox 恢复轮次 outcome=${outcome.element} token=${requestContext.token}")
    }

    /**
     * On deactivation, while the binding generation is still expectedBindingGeneration: the
     * pending order-sync retries are dropped (retry windows, import ACK waits, master-data ACK
     * timeouts and task targets, committed-mutation publication recoveries).
     */
    fun clearPendingRetryTasksForDeactivationBlocking(context: Context, expectedBindingGeneration: Long) {
        ShopDataScope.withActiveBindingGeneration(expectedBindingGeneration) {
            synchronized(orderRetryWindow) { orderRetryWindow.map.clear() }
            orderTaskImportAckRegistry.clear()
            masterDataAckTimeoutJobs.values.forEach { it.cancel() }
            masterDataAckTimeoutJobs.clear()
            pendingMasterDataTaskTargets.clear()
            mutationPublicationRecoveries.values.forEach { (it as? RoleDataConvergenceRecovery)?.reset() }
            mutationPublicationRecoveries.clear()
        }
        CoreLogger.i(
            "OrderSyncTaskService",
            "停用设备，清除待重试的同步任务 generation=$expectedBindingGeneration package=${context.packageName}",
        )
    }

    /**
     * A heartbeat proved the peer of identity alive: it is recorded as an online known device of
     * the shop under its backend device id, while manager and binding are still current.
     */
    suspend fun syncPeerDeviceOnlineShopCacheOnRelease(
        manager: MasterSlaveSyncManager,
        token: ShopDataScopeToken,
        context: Context,
        heartbeat: com.selvero.xyxpos.sync.presence.DeviceHeartbeatPayload,
        identity: PeerBackendDeviceIdentity,
    ) {
        requireMembershipRuntime(manager, token)
        require(heartbeat.sn == identity.deviceSn && heartbeat.shopId == token.shopId)
        kotlinx.coroutines.withContext(Dispatchers.IO) {
            ShopDataScope.withUnchanged(token) {
                com.selvero.xyxpos.core.device.CoreDeviceOnlineStore.markOnline(context, identity.deviceSn, identity.backendDeviceId)
            }
        }
    }

    /** As serving master, tells the device directory that the peer of identity is online. */
    fun notifyPeerDeviceOnlineIfServingMaster(identity: PeerBackendDeviceIdentity) {
        val manager = syncManager ?: return
        if (manager !== identity.manager || manager.latestRoleDecision?.localProfile?.isHost != true) return
        com.selvero.xyxpos.core.device.CoreOfflineDeviceNotices.connected(identity.deviceSn)
        CoreDeviceDirectory.notifyChanged()
    }
}
