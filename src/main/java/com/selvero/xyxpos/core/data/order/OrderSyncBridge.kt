/*
 * Gives the data layer one process-wide hub for reaching order-sync services that are installed at
 * runtime, and broadcasts committed data changes to listeners in the same process. Other modules
 * put providers, dispatchers and coordinators into volatile fields. Each method that uses one
 * reads the field once and, when nothing is installed, returns a rejected, empty or false result
 * or throws. A change notice first bumps an atomic revision counter, then runs a copy of the
 * listener set, logs each listener failure and often reports whether every listener succeeded.
 * Most entry points take a shop scope token and check it again between steps, so shop-bound work
 * stops once that check fails.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.alibaba.fastjson.JSONArray

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.handover.HandoverDataChangeSource
import com.selvero.xyxpos.core.data.handover.HandoverDataChangeStore
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionAcquireResult
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionRequest
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHold
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHoldClearance
import com.selvero.xyxpos.core.data.payment.RemoteConfirmedPaymentProjectionCoordinator
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopRuntimeConfigManager
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreDevicePurposeLifecycle
import com.selvero.xyxpos.core.device.CoreMasterConnection
import com.selvero.xyxpos.core.device.CoreOfflineDeviceNotices
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.data.realdata.StoreConfigurationSyncProgress

import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicLong

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object OrderSyncBridge {
    /**
     * Read by currentLocalSn, which trims the result and gives an empty string when no provider is
     * installed.
     */
    @Volatile
    var localSnProvider: (() -> String)? = null

    /**
     * Read by currentLocalDeviceInfoJson; a missing provider and a null result both become an
     * empty string after trimming.
     */
    @Volatile
    var localDeviceInfoJsonProvider: (() -> String?)? = null

    @Volatile
    var servingMasterConflictListener: (() -> Unit)? = null

    @Volatile
    var localServingMasterChangedListener: (suspend (Boolean) -> Unit)? = null

    @Volatile
    var peerDeviceOnlineListener: ((PeerDeviceOnlineStatus) -> Unit)? = null

    /**
     * Called by notifyLocalRoleChanged only when the host flag differs from the stored one, with a
     * null flag passed as false.
     */
    @Volatile
    var localHostChangedListener: ((Boolean) -> Unit)? = null

    @Volatile
    var isHostProvider: (() -> Boolean)? = null

    /**
     * Receives each committed order id from dispatchCommittedOrdersToSync; when it is null, every
     * order in the batch counts as not dispatched and the missing registration is logged.
     */
    @Volatile
    var dispatcher: OrderSyncDispatcher? = null

    @Volatile
    var approvalPublicationDispatcher: ApprovalPublicationDispatcher? = null

    @Volatile
    var businessMessageDispatcher: BusinessMessageDispatcher? = null

    @Volatile
    var masterDataSyncCommandDispatcher: MasterDataSyncCommandDispatcher? = null

    /**
     * Given a shop token it returns an origin callback; captureMutationOrigin runs that callback
     * once at once and then hands it back.
     */
    @Volatile
    var captureMutationExecutionOrigin: ((ShopDataScopeToken) -> () -> Unit)? = null

    /**
     * When null, submitOrderMutation answers with a Rejected result instead of throwing.
     */
    @Volatile
    var orderMutationCommandCoordinator: OrderMutationCommandCoordinator? = null

    @Volatile
    var orderMutationAuthorityProvider: ((ShopDataScopeToken) -> OrderMutationAuthorityMode)? = null

    /**
     * resolveTableStatusSnapshotAuthority accepts its answer only when the answer names the
     * token's shop and reports itself valid.
     */
    @Volatile
    var tableStatusSnapshotAuthorityProvider: ((ShopDataScopeToken) -> TableStatusSnapshotAuthority?)? = null

    /**
     * Null until a role is published, and null again after clearLocalRoleState; otherwise it holds
     * the last isHost passed to notifyLocalRoleChanged.
     */
    private val _localHostState = MutableStateFlow<Boolean?>(null)
    val localHostState: StateFlow<Boolean?> = _localHostState.asStateFlow()

    /**
     * Holds the master-link flag only while the device is published as a non-host; it is null for
     * every other role.
     */
    private val _masterCommunicationConnectedState = MutableStateFlow<Boolean?>(null)
    val masterCommunicationConnectedState: StateFlow<Boolean?> =
        _masterCommunicationConnectedState.asStateFlow()

    /**
     * Copy-on-write, so notifyLocalRoleChanged can iterate it without a lock while listeners are
     * added or removed.
     */
    val localRolePublishedListeners = CopyOnWriteArraySet<() -> Unit>()

    /**
     * Port for leasing payment sessions. acquirePaymentSession and releasePaymentSession check
     * their arguments and the scope before calling it, and acquire runs on the IO dispatcher.
     */
    interface PaymentSessionCoordinator {
        suspend fun acquire(
            orderId: Long,
            sessionId: String,
            request: OrderPaymentSessionRequest,
            scopeToken: ShopDataScopeToken,
            database: CoreRoomDatabase,
        ): OrderPaymentSessionAcquireResult

        suspend fun release(orderId: Long, sessionId: String, scopeToken: ShopDataScopeToken): Boolean
    }

    @Volatile
    var paymentSessionCoordinator: PaymentSessionCoordinator? = null

    @Volatile
    var paymentCreationRiskHoldCoordinator: PaymentCreationRiskHoldCoordinator? = null

    /**
     * Read by captureBackendOrderRecoverySource, which throws when it is not installed.
     */
    @Volatile
    internal var backendOrderRecoverySourceProvider: ((ShopDataScopeToken) -> BackendOrderRecoverySource)? = null

    /**
     * Synchronized sets: each notifier copies a set under its lock and calls the listeners outside
     * the lock, so a listener that adds or removes itself does not disturb the running loop.
     */
    val remoteOrderImportedListeners = Collections.synchronizedSet(linkedSetOf<(Long?) -> Unit>())

    val remoteDeskStatusChangedListeners = Collections.synchronizedSet(linkedSetOf<() -> Unit>())

    val remoteHandoverChangedListeners = Collections.synchronizedSet(linkedSetOf<() -> Unit>())

    val masterDataImportedListeners = Collections.synchronizedSet(linkedSetOf<() -> Unit>())

    val settlementConfigChangedListeners = Collections.synchronizedSet(linkedSetOf<() -> Unit>())

    val inventoryChangedListeners = Collections.synchronizedSet(linkedSetOf<() -> Unit>())

    /** The master-data and settlement-config revisions live beside the caches they invalidate. */
    internal val masterDataRevision: AtomicLong get() = ShopRuntimeConfigManager.masterDataRevision

    internal val settlementConfigRevision: AtomicLong get() = ShopRuntimeConfigManager.settlementConfigRevision

    fun currentMasterDataRevision(): Long = masterDataRevision.get()

    /**
     * Bumped by notifyInventoryChanged before its listeners run.
     */
    private val inventoryRevision = AtomicLong(0L)

    /**
     * Counter shared by advanceOrderRevision and publishCommittedDeskProjection; both increment it
     * only while holding the object's monitor, so each value is logged and published in numeric
     * order.
     */
    internal val orderRevision = AtomicLong(0L)

    /**
     * Records which shop token and order ids each revision covered; clearLocalRoleState empties
     * it.
     */
    private val orderChanges = OrderRevisionLog()

    /**
     * Mirrors orderRevision for collectors; it is written only inside the same lock as the
     * increment, with the new value, so it never moves backwards.
     */
    private val _orderRevisionState = MutableStateFlow(0L)

    val approvalResultListeners = Collections.synchronizedSet(linkedSetOf<(Long, Boolean, Long, ShopDataScopeToken) -> Unit>())

    val orderRevisionState: StateFlow<Long> = _orderRevisionState.asStateFlow()

    /**
     * Drops the recorded order changes and both role flags, then reports the master link with an
     * empty string and null where notifyLocalRoleChanged passes version and master name. The
     * connecting flag is raised only when a shop is active and the device purpose is not AD.
     */
    fun clearLocalRoleState() {
        synchronized(orderChanges) {
            orderChanges.clear()
        }
        _localHostState.value = null
        _masterCommunicationConnectedState.value = null
        val connecting = ShopDataScope.currentShopIdOrNull() != null &&
            CoreDevicePurposeLifecycle.current()?.type != BackendDeviceType.AD
        CoreMasterConnection.update(
            connecting,
            CoreMasterConnection.state.value.isPos,
            "",
            null,
            false,
        )
    }

    /**
     * Publishes a new local role in a fixed order: offline notices are cleared for a published
     * client, the host flag is stored and its listener told of a change, the master-link flag is
     * set, role listeners run, and the connection indicator is updated last. A failing listener is
     * logged and does not stop the steps after it.
     */
    fun notifyLocalRoleChanged(
        isHost: Boolean?,
        isPos: Boolean,
        masterConnected: Boolean?,
        localVersion: String,
        masterName: String?,
        published: Boolean,
        masterConflict: Boolean,
    ) {
        // Only a published non-host role tracks the connection to the master.
        val publishedAsClient = published && isHost == false
        if (publishedAsClient) {
            CoreOfflineDeviceNotices.clear()
        }
        // Compared before the new value is stored, so a first publish from null to false counts as
        // a change and the listener gets false.
        val hostChanged = _localHostState.value != isHost
        _localHostState.value = isHost
        // A change of the local role is handed on; a null isHost counts as not host.
        if (hostChanged) {
            try {
                localHostChangedListener?.invoke(isHost == true)
            } catch (failure: Exception) {
                CoreLogger.e(TAG, "本机角色变化回调失败", failure)
            }
        }
        // Set before the role listeners run so they read the state of this publish.
        _masterCommunicationConnectedState.value = if (publishedAsClient) masterConnected else null
        for (listener in localRolePublishedListeners) {
            try {
                listener()
            } catch (failure: Exception) {
                CoreLogger.e(TAG, "本机角色发布回调失败", failure)
            }
        }
        // Connecting is shown only for a published client whose link is not confirmed. Example:
        // masterConnected null is not true, so such a client shows as connecting. Any other role
        // gets no master name.
        CoreMasterConnection.update(
            publishedAsClient && masterConnected != true,
            isPos,
            localVersion,
            if (publishedAsClient) masterName else null,
            masterConflict,
        )
    }

    fun currentLocalDeviceInfoJson(): String = localDeviceInfoJsonProvider?.invoke().orEmpty().trim()

    fun currentLocalSn(): String = localSnProvider?.invoke().orEmpty().trim()

    /**
     * Issues the next order revision and records which shop owned it. The owner token is kept only
     * when a token can be captured and its shop equals shopId. With shopId 7 and active shop 7 the
     * revision is tagged with that token; shopId 9, a null shopId or a failed capture leaves it
     * untagged. Increment, record and state update share one lock.
     */
    internal fun advanceOrderRevision(orderIds: Collection<Long>?, shopId: Long?): Long {
        val ownerToken = runCatching { ShopDataScope.captureToken() }.getOrNull()
            ?.takeIf { token -> shopId != null && token.shopId == shopId }
        return synchronized(this) {
            val revision = orderRevision.incrementAndGet()
            orderChanges.record(revision, ownerToken, orderIds)
            _orderRevisionState.value = revision
            revision
        }
    }

    /**
     * Logs a listener failure with the active shop, the order and the listener's class name, so
     * the failing registration can be traced; it never rethrows.
     */
    private fun logListenerFailure(
        event: String,
        listener: Function<*>,
        failure: Throwable,
        orderId: Long? = null,
    ) {
        val activeShopId = ShopDataScope.currentShopIdOrNull()
        val listenerIdentity = listener.javaClass.name
        CoreLogger.e(
            TAG,
            "sync listener failed event=$event activeShopId=$activeShopId orderId=$orderId listener=$listenerIdentity",
            failure,
        )
    }

    /**
     * Hands out the backend recovery source only after four checks: the scope is unchanged, the
     * provider is installed, the source it builds carries the same token, and it passes its own
     * current-state check. Any failed check throws instead of returning a source.
     */
    internal fun captureBackendOrderRecoverySource(
        token: ShopDataScopeToken,
    ): BackendOrderRecoverySource {
        ShopDataScope.requireUnchanged(token)
        val source = checkNotNull(backendOrderRecoverySourceProvider) {
            "后台订单恢复来源端口尚未装配 token=$token"
        }.invoke(token)
        check(source.identity.token == token) {
            "后台订单恢复来源店铺不匹配 expected=$token actual=${source.identity}"
        }
        source.requireCurrent()
        return source
    }

    /**
     * Throws when no origin capture is installed. Otherwise the callback it returns has already
     * run once without throwing.
     */
    fun captureMutationOrigin(token: ShopDataScopeToken): () -> Unit =
        checkNotNull(captureMutationExecutionOrigin) {
            "订单执行来源尚未装配 token=$token"
        }.invoke(token).also { origin ->
            origin()
        }

    /**
     * The mode comes from the provider OrderSyncTaskService wires. With no provider the result is
     * UNAVAILABLE.
     */
    fun resolveOrderMutationAuthority(expectedShopToken: ShopDataScopeToken): OrderMutationAuthorityMode {
        // The scope is checked before the provider is read, so a stale token throws even where the
        // answer would be UNAVAILABLE.
        ShopDataScope.requireUnchanged(expectedShopToken)
        val provider = orderMutationAuthorityProvider ?: return OrderMutationAuthorityMode.UNAVAILABLE
        return provider(expectedShopToken)
    }

    /**
     * Returns null when no provider is installed, when the provider gives no authority, or when
     * that authority is for another shop or not valid; a changed scope throws instead.
     */
    fun resolveTableStatusSnapshotAuthority(expectedShopToken: ShopDataScopeToken): TableStatusSnapshotAuthority? {
        ShopDataScope.requireUnchanged(expectedShopToken)
        val provider = tableStatusSnapshotAuthorityProvider ?: return null
        ShopDataScope.requireUnchanged(expectedShopToken)
        // The provider reads the sync manager's leader fence
        // (OrderSyncTaskService.currentTableStatusSnapshotAuthority).
        val authority = provider(expectedShopToken)
        return authority?.takeIf { it.shopId == expectedShopToken.shopId && it.isValid }
    }

    /** The check submitOrderMutation repeats at each step; it also backs the callers that run one of its steps. */
    internal fun submitOrderMutationValidate(
        shopToken: ShopDataScopeToken,
        executionContext: CoroutineContext,
        validateExecution: () -> Unit,
    ) {
        // Order matters: coroutine cancellation is seen first, then the caller's own check, then
        // the shop scope.
        executionContext.ensureActive()
        validateExecution()
        ShopDataScope.requireUnchanged(shopToken)
    }

    /**
     * Submits one explicitly scoped order command to the active order-sync
     * coordinator.
     */
    suspend fun submitOrderMutation(
        database: CoreRoomDatabase,
        request: OrderMutationRequest,
        shopToken: ShopDataScopeToken,
        validateExecution: () -> Unit,
    ): OrderMutationSubmitResult {
        // Captured here so that every later check, including the one inside the IO block and the
        // coordinator's execution callback, tests the caller's job.
        val executionContext = currentCoroutineContext()
        fun validate() = submitOrderMutationValidate(shopToken, executionContext, validateExecution)
        validate()
        // The returned callable is invoked later for a Rejected result or a thrown exception, with
        // the request type's name as the operation.
        val failureLog = OrderOperationFailureRecovery.capture(
            database = database,
            orderId = request.orderId,
            token = shopToken,
            operation = request.type.name,
        )
        require(request.orderId > 0L) { "订单命令缺少有效订单 ID" }
        ShopDataScope.requireUnchanged(shopToken)
        // A missing coordinator yields Rejected with a code rather than an exception, and this
        // path does not call the failure log.
        val coordinator = orderMutationCommandCoordinator
            ?: return OrderMutationSubmitResult.Rejected(
                null,
                "ORDER_MUTATION_COORDINATOR_UNAVAILABLE",
            )
        // The staff lookup runs only when both operator fields are null; if either is set, the
        // request goes through as given. The lookup runs on the IO dispatcher because it reads the
        // database.
        val submissionRequest = if (
            request.processOperatorId != null || request.processOperatorName != null
        ) {
            request
        } else {
            withContext(Dispatchers.IO) {
                syncOrderMutationProcessor(
                    request = request,
                    database = database,
                    shopToken = shopToken,
                    executionContext = executionContext,
                    validateExecution = validateExecution,
                )
            }?.let { processor ->
                request.copy(
                    processOperatorId = processor.first,
                    processOperatorName = processor.second,
                )
            } ?: request
        }
        ShopDataScope.requireUnchanged(shopToken)
        validate()
        // Any exception from submit, cancellation included, is passed to the failure log and then
        // rethrown unchanged.
        return try {
            coordinator
                .submit(
                    database = database,
                    request = submissionRequest,
                    shopToken = shopToken,
                    execution = { validate() },
                )
                .also { result ->
                    if (result is OrderMutationSubmitResult.Rejected) {
                        failureLog(
                            IllegalStateException("订单操作被拒绝 result=$result"),
                        )
                    }
                }
        } catch (failure: Exception) {
            failureLog(failure)
            throw failure
        }
    }

    /**
     * Loads the signed-in staff identity for the token's shop and returns it as an id and name
     * pair.
     */
    private suspend fun syncOrderMutationProcessor(
        request: OrderMutationRequest,
        database: CoreRoomDatabase,
        shopToken: ShopDataScopeToken,
        executionContext: kotlin.coroutines.CoroutineContext,
        validateExecution: () -> Unit,
    ): Pair<Long, String> {
        // Checks run both before and after the staff lookup because that call works on the
        // database.
        executionContext.ensureActive()
        validateExecution()
        ShopDataScope.requireUnchanged(shopToken)
        val currentUser = PosStaffSession.loadCurrentStaffIdentitySnapshot(database, shopToken)
        executionContext.ensureActive()
        validateExecution()
        ShopDataScope.requireUnchanged(shopToken)
        // Without a signed-in staff member of this shop the command fails.
        val currentUserId = checkNotNull(currentUser?.first) {
            "操作员不属于当前门店 orderId=${request.orderId} type=${request.type}"
        }
        // The name falls back to empty when the staff name is not stored.
        return currentUserId to currentUser?.second.orEmpty()
    }

    /**
     * Throws when no master-data dispatcher is installed. The caller's context is captured before
     * the switch to the IO dispatcher and passed with the progress callback.
     */
    suspend fun syncStoreConfiguration(
        tasks: Set<RealDataSyncTask?>,
        onProgress: suspend (StoreConfigurationSyncProgress) -> Unit,
    ) {
        val dispatcher = checkNotNull(masterDataSyncCommandDispatcher) {
            "店铺资料同步分发器尚未初始化"
        }
        val callerContext = currentCoroutineContext()
        withContext(Dispatchers.IO) {
            dispatcher.syncStoreConfiguration(tasks, callerContext, onProgress)
        }
    }

    /**
     * Throws when no dispatcher is installed; otherwise it returns the dispatcher's host
     * advertisement list as given, which may be null.
     */
    suspend fun requestLatestAdvertisementData(): List<String>? {
        val dispatcher = checkNotNull(masterDataSyncCommandDispatcher) {
            "广告同步分发器尚未初始化"
        }
        val tasks = listOf(RealDataSyncTask.AD_SETTING)
        require(tasks == listOf(RealDataSyncTask.AD_SETTING)) {
            "独立广告屏只请求广告资料 tasks=$tasks"
        }
        return dispatcher.requestHostAdvertisements()
    }

    /**
     * This and the next two commands return a result built from an empty string and three empty
     * lists when no dispatcher is installed.
     */
    suspend fun switchMasterDevice(reason: String): CoreBusinessMessageDispatchResult =
        masterDataSyncCommandDispatcher?.switchMasterDevice(reason)
            ?: CoreBusinessMessageDispatchResult("", emptyList(), emptyList(), emptyList())

    suspend fun updateLocalDeviceDisplayName(
        displayName: String,
        scopeToken: ShopDataScopeToken,
        reason: String,
    ): CoreBusinessMessageDispatchResult =
        masterDataSyncCommandDispatcher?.updateLocalDeviceDisplayName(displayName, scopeToken, reason)
            ?: CoreBusinessMessageDispatchResult("", emptyList(), emptyList(), emptyList())

    suspend fun switchLocalDeviceType(
        deviceTypeValue: String,
        scopeToken: ShopDataScopeToken,
        reason: String,
    ): CoreBusinessMessageDispatchResult =
        masterDataSyncCommandDispatcher?.switchLocalDeviceType(deviceTypeValue, scopeToken, reason)
            ?: CoreBusinessMessageDispatchResult("", emptyList(), emptyList(), emptyList())

    /**
     * The hold must carry the token's shop id, or require throws; with no coordinator installed
     * the call returns false.
     */
    suspend fun upsertPaymentCreationRiskHold(
        hold: PaymentCreationRiskHold,
        shopToken: ShopDataScopeToken,
    ): Boolean {
        ShopDataScope.requireUnchanged(shopToken)
        require(hold.shopId == shopToken.shopId) { "支付风险锁店铺作用域不匹配" }
        val coordinator = paymentCreationRiskHoldCoordinator ?: return false
        return coordinator.upsert(hold, shopToken)
    }

    suspend fun clearPaymentCreationRiskHold(
        orderId: Long,
        clearance: PaymentCreationRiskHoldClearance,
        shopToken: ShopDataScopeToken,
    ): Boolean {
        // A non-positive order id returns false before the scope is checked, so that input never
        // throws.
        if (orderId <= 0L) return false
        ShopDataScope.requireUnchanged(shopToken)
        val coordinator = paymentCreationRiskHoldCoordinator ?: return false
        return coordinator.clear(orderId, clearance, shopToken)
    }

    /**
     * Runs the caller's check first. Only when a token is given must it match shopId and the
     * current scope; a null token skips both checks. The default database is fetched on each call.
     * A missing dispatcher and a null answer from it both yield the empty result.
     */
    suspend fun dispatchBusinessMessage(
        type: BusinessMessageType,
        payload: String,
        orderId: Long? = null,
        tableId: Long? = null,
        businessKey: String? = null,
        shopId: Long,
        scopeToken: ShopDataScopeToken?,
        database: CoreRoomDatabase = CoreDatabaseManager.getDatabase(),
        validateExecution: (() -> Unit)? = null,
    ): CoreBusinessMessageDispatchResult {
        validateExecution?.invoke()
        scopeToken?.let { token ->
            require(token.shopId == shopId) { "业务消息店铺参数与代际令牌不一致" }
            ShopDataScope.requireUnchanged(token)
        }
        val dispatcher = businessMessageDispatcher
            ?: return CoreBusinessMessageDispatchResult("", emptyList(), emptyList(), emptyList())
        return dispatcher.dispatchBusinessMessage(
            type,
            payload,
            orderId,
            tableId,
            businessKey,
            shopId,
            scopeToken,
            database,
            validateExecution,
        ) ?: CoreBusinessMessageDispatchResult("", emptyList(), emptyList(), emptyList())
    }

    suspend fun requestLatestDeskDataFromMaster(): CoreBusinessMessageDispatchResult {
        return masterDataSyncCommandDispatcher?.requestLatestDeskDataFromMaster()
            ?: CoreBusinessMessageDispatchResult("", emptyList(), emptyList(), emptyList())
    }

    suspend fun acquirePaymentSession(
        orderId: Long,
        sessionId: String,
        request: OrderPaymentSessionRequest,
        scopeToken: ShopDataScopeToken,
    ): OrderPaymentSessionAcquireResult {
        // Bad arguments throw here, while releasePaymentSession returns false for the same input.
        // A missing coordinator means the lease is not granted. The database is obtained on the
        // calling thread, and acquire then runs on the IO dispatcher.
        require(orderId > 0L) { "支付租约缺少有效订单 ID" }
        require(sessionId.isNotBlank()) { "支付租约缺少会话 ID" }
        ShopDataScope.requireUnchanged(scopeToken)
        val coordinator = paymentSessionCoordinator
            ?: return OrderPaymentSessionAcquireResult(granted = false)
        val database = CoreDatabaseManager.getDatabase()
        return withContext(Dispatchers.IO) {
            coordinator.acquire(orderId, sessionId, request, scopeToken, database)
        }
    }

    suspend fun releasePaymentSession(
        orderId: Long,
        sessionId: String,
        scopeToken: ShopDataScopeToken,
    ): Boolean {
        if (orderId <= 0L || sessionId.isBlank()) return false
        ShopDataScope.requireUnchanged(scopeToken)
        // The coordinator releases through OrderSyncTaskService.
        val coordinator = paymentSessionCoordinator ?: return false
        return coordinator.release(orderId, sessionId, scopeToken)
    }

    /**
     * Runs every listener on a copy of the set and returns true only if all succeeded. The
     * caller's check runs before each listener inside the same runCatching, so a failed check
     * counts as a failed listener and the loop goes on; the check after the loop is outside it and
     * throws. Example: with three listeners where the second throws, all three are called and the
     * result is false.
     */
    fun notifyCommittedOrderProjectionListeners(
        orderId: Long?,
        validateBeforeMarkingChanged: () -> Unit,
    ): Boolean {
        val listeners = synchronized(remoteOrderImportedListeners) {
            remoteOrderImportedListeners.toList()
        }
        return listeners.fold(initial = true) { delivered, listener ->
            runCatching {
                validateBeforeMarkingChanged()
                listener(orderId)
            }.fold(
                onSuccess = { delivered },
                onFailure = {
                    logListenerFailure("remote-order", listener, it, orderId)
                    false
                },
            )
        }.also { validateBeforeMarkingChanged() }
    }

    /**
     * advanceDeskRevision runs before every binding check. A new order revision is then recorded
     * with the token and no order ids while the published binding holds. Desk listeners and order
     * listeners are both notified even when the first group fails, because both results are
     * computed before they are combined.
     */
    internal fun publishCommittedDeskProjection(
        token: ShopDataScopeToken,
        advanceDeskRevision: () -> Unit,
    ): Boolean {
        advanceDeskRevision()
        ShopDataScope.requirePublishedBinding(token)
        // Taken outside the binding block so this increment cannot interleave with
        // advanceOrderRevision, which uses the same monitor.
        synchronized(this) {
            ShopDataScope.withPublishedBinding(token) {
                val revision = orderRevision.incrementAndGet()
                orderChanges.record(revision, token, null)
                _orderRevisionState.value = revision
            }
        }
        val deskDelivered = notifyRemoteDeskStatusChangedResult {
            advanceDeskRevision()
            ShopDataScope.requirePublishedBinding(token)
        }
        val orderDelivered = notifyCommittedOrderProjectionListeners(null) {
            advanceDeskRevision()
            ShopDataScope.requirePublishedBinding(token)
        }
        advanceDeskRevision()
        ShopDataScope.requirePublishedBinding(token)
        return deskDelivered && orderDelivered
    }

    /**
     * Records one order revision with no order ids under the scope check, then notifies
     * master-data, desk and order listeners in that order, each behind the scope check. The result
     * is true only if all three groups were fully delivered.
     */
    internal fun publishRecoveredLocalProjection(
        token: ShopDataScopeToken,
    ): Boolean {
        ShopDataScope.withUnchanged(token) {
            advanceOrderRevision(null, token.shopId)
        }
        val basepointDelivered = notifyMasterDataImportedResult {
            ShopDataScope.requireUnchanged(token)
        }
        val deskDelivered = notifyRemoteDeskStatusChangedResult {
            ShopDataScope.requireUnchanged(token)
        }
        val orderDelivered = notifyCommittedOrderProjectionListeners(
            orderId = null,
        ) {
            ShopDataScope.requireUnchanged(token)
        }
        ShopDataScope.requireUnchanged(token)
        return basepointDelivered && deskDelivered && orderDelivered
    }

    /**
     * A null or non-positive shop id is ignored without error.
     */
    fun notifyCommittedOrderPaymentDataChanged(shopId: Long?) {
        shopId?.takeIf { it > 0L }?.let { validShopId ->
            // Only a change of the active shop advances the handover ledger.
            val activeShopId = ShopDataScope.currentShopIdOrNull()
            if (activeShopId == validShopId) {
                HandoverDataChangeStore.ledger.advanceCommittedChange(
                    validShopId,
                    HandoverDataChangeSource.ORDER_PAYMENT,
                )
            }
        }
    }

    /**
     * Advances the order revision for the one given order, or with no ids when orderId is null,
     * then notifies listeners with the default no-op check.
     */
    fun notifyRemoteOrderImported(orderId: Long? = null, shopId: Long?) {
        val orderIds = orderId?.let { listOf(it) }
        advanceOrderRevision(orderIds, shopId)
        notifyRemoteOrderImportedListenersOnly(orderId = orderId)
    }

    /**
     * Starts background finishing of payment sessions for the active shop, then notifies order
     * listeners. The background step is skipped, with a log entry where a capture fails, when no
     * shop is active, the token cannot be captured or the database is unavailable. return@run
     * leaves only that block, so listeners are still notified, and the launched work is not
     * awaited.
     */
    fun notifyRemoteOrderImportedListenersOnly(
        orderId: Long? = null,
        validateBeforeMarkingChanged: () -> Unit = {},
    ): Boolean {
        validateBeforeMarkingChanged()
        // Remote-confirmed payments of the active shop are projected in the background.
        run {
            val token = try {
                if (ShopDataScope.currentShopIdOrNull() == null) return@run
                ShopDataScope.captureToken()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // The log call is wrapped so a failing logger cannot stop the listener
                // notification below.
                runCatching {
                    CoreLogger.e("mPayment", "后台订单支付通知作用域不可用 orderId=$orderId", error)
                }
                return@run
            }
            val database = try {
                CoreDatabaseManager.getDatabase()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                runCatching {
                    CoreLogger.e("mPayment", "后台订单支付通知数据库不可用 orderId=$orderId token=$token", error)
                }
                return@run
            }
            RemoteConfirmedPaymentProjectionCoordinator.scope.launch {
                com.selvero.xyxpos.core.data.goods.finishPaymentSessions(token, orderId, database)
            }
        }
        return notifyCommittedOrderProjectionListeners(orderId, validateBeforeMarkingChanged)
    }

    /**
     * Runs the handover listeners on a copy; each failure is logged, the rest still run, and no
     * result is reported.
     */
    fun notifyRemoteHandoverChanged() {
        val listeners = synchronized(remoteHandoverChangedListeners) {
            remoteHandoverChangedListeners.toList()
        }
        listeners.forEach { listener ->
            runCatching {
                listener()
            }.onFailure { error ->
                logListenerFailure("handover", listener, error)
            }
        }
    }

    fun notifySettlementConfigChanged() {
        // Incremented before the listeners run, so any listener that reads the revision sees the
        // new value.
        settlementConfigRevision.incrementAndGet()
        val listeners = synchronized(settlementConfigChangedListeners) {
            settlementConfigChangedListeners.toList()
        }
        listeners.forEach { listener ->
            runCatching {
                listener()
            }.onFailure { error ->
                logListenerFailure("settlement_config", listener, error)
            }
        }
    }

    /**
     * Same pattern as settlement config: revision first, then a copy of the listeners, with
     * failures only logged.
     */
    fun notifyInventoryChanged() {
        inventoryRevision.incrementAndGet()
        val listeners = synchronized(inventoryChangedListeners) {
            inventoryChangedListeners.toList()
        }
        listeners.forEach { listener ->
            runCatching {
                listener()
            }.onFailure { error ->
                logListenerFailure("inventory", listener, error)
            }
        }
    }

    /**
     * Fire-and-forget form that discards the delivery result.
     */
    fun notifyMasterDataImported() {
        notifyMasterDataImportedResult()
    }

    /**
     * Check, revision bump, then listeners on a copy. Unlike the order-listener loop, a
     * cancellation thrown by a listener or by the check is rethrown and ends the loop. Any other
     * failure is logged and makes the result false.
     */
    fun notifyMasterDataImportedResult(
        validateBeforeMarkingChanged: () -> Unit = {},
    ): Boolean {
        validateBeforeMarkingChanged()
        masterDataRevision.incrementAndGet()
        val listeners = synchronized(masterDataImportedListeners) {
            masterDataImportedListeners.toList()
        }
        return listeners.fold(initial = true) { delivered, listener ->
            runCatching {
                validateBeforeMarkingChanged()
                listener()
            }.fold(
                onSuccess = { delivered },
                onFailure = { failure ->
                    if (failure is CancellationException)
                        throw failure
                    logListenerFailure("master_data", listener, failure)
                    false
                },
            )
        }.also { validateBeforeMarkingChanged() }
    }

    /**
     * Same contract for desk listeners. A throwable that is not an Exception is wrapped in
     * RuntimeException only so it can be passed to the sync-failure log.
     */
    internal fun notifyRemoteDeskStatusChangedResult(
        validateBeforeMarkingChanged: () -> Unit,
    ): Boolean {
        validateBeforeMarkingChanged()
        val listeners = synchronized(remoteDeskStatusChangedListeners) {
            remoteDeskStatusChangedListeners.toList()
        }
        return listeners.fold(initial = true) { delivered, listener ->
            runCatching {
                validateBeforeMarkingChanged()
                listener()
            }.fold(
                onSuccess = { delivered },
                onFailure = { error ->
                    when (error) {
                        is CancellationException -> throw error
                        else -> {
                            Toaster.logSyncFailure(
                                tag = TAG,
                                context = "本机桌态投影监听失败",
                                detail = "listener=${listener.javaClass.name}",
                                failure = error as? Exception ?: RuntimeException(error),
                            )
                            false
                        }
                    }
                },
            )
        }.also { validateBeforeMarkingChanged() }
    }

    fun notifyOrderChanged(
        database: CoreRoomDatabase,
        shopToken: ShopDataScopeToken,
        orderId: Long?,
        validateExecution: () -> Unit = {},
    ): Boolean {
        // Only a positive order id is passed on; a null, zero or negative id returns false with no
        // revision and no dispatch.
        val normalizedOrderId = orderId?.takeIf { it > 0L }
        return normalizedOrderId?.let {
            notifyOrdersChangedInternal(
                database = database,
                shopToken = shopToken,
                orderIds = listOf(it),
                validateExecution = validateExecution,
            )
        } ?: false
    }

    /**
     * Records inside the flush transaction that the offline requests up to [sequence] reached the
     * backend: every order they reported is marked reported.
     */
    internal fun markSynced(
        database: CoreRoomDatabase,
        shopToken: ShopDataScopeToken,
        sequence: Long,
        requests: JSONArray,
    ) {
        // The caller must already be inside a transaction, so the reported flags commit with the
        // rest of the flush; the sequence must be positive.
        check(database.inTransaction())
        require(sequence > 0L)
        ShopDataScope.requireUnchanged(shopToken)
        // Only JSONObject entries of kind ORDER count, and getLongValue gives 0 for a missing id,
        // which the positive filter drops. Example: two ORDER entries for order 5, one entry of
        // another kind and one ORDER entry without an id lead to a single updateReported call for
        // 5.
        requests.filterIsInstance<com.alibaba.fastjson.JSONObject>()
            .filter { it.getString("kind") == "ORDER" }
            .map { it.getLongValue("orderId") }
            .filter { it > 0L }
            .distinct()
            .forEach { orderId -> database.orderInfoDao().updateReported(orderId, shopToken.shopId) }
    }

    /**
     * Cleans the id list, bumps the revision under the scope check and dispatches each order.
     * Example: [3, 0, 3, -1, 8] becomes [3, 8]; an empty list returns false with no revision.
     * Cancellation is rethrown; any other failure is logged and returns false.
     */
    internal fun notifyOrdersChangedInternal(
        database: CoreRoomDatabase,
        shopToken: ShopDataScopeToken,
        orderIds: List<Long>,
        validateExecution: () -> Unit,
    ): Boolean {
        val normalizedOrderIds = orderIds.asSequence()
            .filter { it > 0L }
            .distinct()
            .toList()
        if (normalizedOrderIds.isEmpty()) return false
        return try {
            validateExecution()
            ShopDataScope.withUnchanged(shopToken) {
                advanceOrderRevision(normalizedOrderIds, shopToken.shopId)
            }
            dispatchCommittedOrdersToSync(
                database = database,
                shopToken = shopToken,
                orderIds = normalizedOrderIds,
                validateExecution = validateExecution,
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Toaster.logSyncFailure(
                tag = TAG,
                context = "订单提交后通知未完成，原发送责任保留",
                detail = "orderIds=$normalizedOrderIds token=$shopToken database=${System.identityHashCode(database)}",
                failure = error,
            )
            false
        }
    }

    /**
     * Returns true only when a dispatcher is installed and it accepts every order. Each order is
     * tried even after an earlier one fails. A false answer, an exception or a missing dispatcher
     * marks the batch as not dispatched. Example: order 3 accepted and order 8 refused gives
     * false.
     */
    private fun dispatchCommittedOrdersToSync(
        database: CoreRoomDatabase,
        shopToken: ShopDataScopeToken,
        orderIds: List<Long>,
        validateExecution: () -> Unit,
    ): Boolean {
        validateExecution()
        val activeDispatcher = dispatcher
        // Logging is wrapped so that a logger failure cannot stop the dispatch loop.
        runCatching {
            CoreLogger.i(
                TAG,
                "order sync dispatch " +
                    "orderIds=${orderIds.joinToString()} registered=${activeDispatcher != null}",
            )
            if (activeDispatcher == null) {
                CoreLogger.e(
                    TAG,
                    "order sync dispatcher missing orderIds=${orderIds.joinToString()}",
                    null,
                )
            }
        }
        var dispatched = activeDispatcher != null
        for (orderId in orderIds) {
            try {
                validateExecution()
                ShopDataScope.requireUnchanged(shopToken)
                if (activeDispatcher != null &&
                    activeDispatcher.onOrderChanged(orderId, database, shopToken)
                ) continue
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Toaster.logSyncFailure(
                    tag = TAG,
                    context = "订单提交后分发本次失败",
                    detail = "orderId=$orderId token=$shopToken database=${System.identityHashCode(database)}",
                    failure = error,
                )
            }
            dispatched = false
        }
        // This check after the loop throws, instead of returning a result, once it fails.
        validateExecution()
        return dispatched
    }

}

/**
 * Tag shared by this file's log calls and the sync-failure reports.
 */
private const val TAG = "OrderSyncBridge"
