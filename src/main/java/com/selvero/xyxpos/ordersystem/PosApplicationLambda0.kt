/*
 * Runs one of many startup and bridge routines, picked by an integer id fixed at construction, so
 * one Function0 type can serve as many separate callbacks. Most branches fill process-wide holders
 * such as OrderSyncBridge, OrderSyncTaskService, PickupSync, DiningQueueSync and
 * LanLinkHealthMetrics with providers, handlers and listeners, or launch coroutines on application
 * or module scopes. Ids 6, 8 and 11 return a value (a token or a JSON string), and every other
 * branch returns Unit. Branch 14 stores instances of this same class with ids 10 and 11 in
 * OrderSyncBridge, so those ids run later, when the bridge calls them. Several branches guard
 * against repeated setup with flags, null checks, identity checks or compareAndSet.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.diningqueue.persist
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotAuthority
import com.selvero.xyxpos.core.diningqueue.DiningQueueChange
import com.selvero.xyxpos.sync.order.coordinator
import android.content.Intent
import android.content.SharedPreferences
import android.os.SystemClock

import com.selvero.xyxpos.core.data.order.HandlerCompat
import com.selvero.xyxpos.core.util.TableInfoKt
import com.selvero.xyxpos.core.coroutine.Trace

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.util.XLog
import com.selvero.xyxpos.ad.ui.AdMainActivityOnResume1
import com.selvero.xyxpos.core.base.BaseActivityExternalSyntheticLambda5
import com.selvero.xyxpos.core.base.BaseActivityLambda9
import com.selvero.xyxpos.core.data.businesstime.BusinessTimeCommands
import com.selvero.xyxpos.core.data.goods.GoodsStatusCommands
import com.selvero.xyxpos.core.data.handover.ShiftBusinessCommands
import com.selvero.xyxpos.core.data.member.MemberBusinessCommands
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.PeerDeviceOnlineStatus
import com.selvero.xyxpos.core.data.order.OrderTerminalStateSweepRunScheduled2
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.order.OrderApprovalCommands
import com.selvero.xyxpos.sync.order.OrderSyncApprovalActions
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopEraseRule
import com.selvero.xyxpos.core.device.CoreDeviceOnlineStore
import com.selvero.xyxpos.core.device.ServerConnectionProvider
import com.selvero.xyxpos.core.log.CoreFlowTraceRun2
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.BaseApiService
import com.selvero.xyxpos.core.network.CoreAccessTokenConfirmation
import com.selvero.xyxpos.core.network.CoreAccessTokenStore
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.pickup.PickupRuntime
import com.selvero.xyxpos.core.speech.AruzeSpeechManager
import com.selvero.xyxpos.core.storage.CoreStorageSpaceMonitor
import com.selvero.xyxpos.core.ui.card.AppCardBackgroundLevel
import com.selvero.xyxpos.core.ui.card.AppCardBackgroundStore
import com.selvero.xyxpos.core.ui.font.AppFontScaleLevel
import com.selvero.xyxpos.core.ui.font.AppFontScaleStore
import com.selvero.xyxpos.core.update.CoreAppInstallConfirmationAuthority
import com.selvero.xyxpos.core.update.CoreAppUpdateMonitor
import com.selvero.xyxpos.core.update.CoreAppUpdateMonitorStart5
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.core.util.OrderUtilDispatchAction
import com.selvero.xyxpos.ordersystem.activation.ActivationActivity
import com.selvero.xyxpos.ordersystem.activation.ActivationRepository
import com.selvero.xyxpos.ordersystem.activation.parseActivationResponse
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.ordersystem.device.DeviceBackendHostReporter
import com.selvero.xyxpos.ordersystem.device.DeviceBindingStore
import com.selvero.xyxpos.ordersystem.device.DeviceLocalUploadManager
import com.selvero.xyxpos.ordersystem.device.toBackendDeviceType
import com.selvero.xyxpos.ordersystem.device.toJsonObject
import com.selvero.xyxpos.pos.diningqueue.DiningQueueActivityRefreshRemote2
import com.selvero.xyxpos.setting.SettingActivityLambda0
import com.selvero.xyxpos.setting.SettingActivityLoadKdsStalls1
import com.selvero.xyxpos.setting.SettingScreenLambda9
import com.selvero.xyxpos.sync.core.LanSyncTransportLambda0
import com.selvero.xyxpos.sync.diningqueue.DiningQueueSync
import com.selvero.xyxpos.sync.diningqueue.DiningQueueSyncLambda4
import com.selvero.xyxpos.sync.diningqueue.DiningQueueSyncInitialize2
import com.selvero.xyxpos.sync.metrics.LanLinkHealthMetrics
import com.selvero.xyxpos.sync.metrics.LanLinkHealthMetricsLambda1
import com.selvero.xyxpos.sync.metrics.LanLinkHealthMetricsLambda2
import com.selvero.xyxpos.sync.order.OrderPaymentResultDurabilityPolicy
import com.selvero.xyxpos.sync.order.OrderSyncCodecLambda0
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.order.captureTerminalOrderRefresh
import com.selvero.xyxpos.sync.order.OrderSyncTaskService9
import com.selvero.xyxpos.sync.order.OrderSyncTaskServiceInitialize10
import com.selvero.xyxpos.sync.order.CaptureBusinessExecutionOrigin
import com.selvero.xyxpos.sync.order.OrderSyncTaskServiceInitialize19
import com.selvero.xyxpos.sync.order.OrderSyncTaskServiceInitialize23
import com.selvero.xyxpos.sync.order.OrderSyncTaskServiceInitialize30
import com.selvero.xyxpos.sync.order.OrderSyncTaskServiceInitialize4
import com.selvero.xyxpos.sync.order.OrderSyncTaskServiceLoadRuntimeSnapshot2
import com.selvero.xyxpos.sync.order.OrderSyncTaskServiceStartBusinessOutboxReplayIfNeeded1
import com.selvero.xyxpos.sync.pickup.PickupSync
import com.selvero.xyxpos.sync.pickup.PickupSyncHandler
import com.selvero.xyxpos.sync.pickup.PickupSyncInitialize11
import com.selvero.xyxpos.sync.pickup.PickupSyncInitialize12
import com.selvero.xyxpos.sync.pickup.PickupSyncInitialize13
import com.selvero.xyxpos.sync.pickup.PickupSyncInitialize14
import com.selvero.xyxpos.sync.pickup.PickupSyncInitialize5
import com.selvero.xyxpos.sync.pickup.PickupSyncInitialize9
import com.selvero.xyxpos.sync.task.SyncDataTaskReceiverLambda0
import com.hjq.toast.Toaster

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import com.selvero.xyxpos.core.diningqueue.CollectionsKt__IterablesKt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking


import com.selvero.xyxpos.ad.data.Okio

/* Startup and bridge callbacks of PosApplication, selected by id. */
class PosApplicationLambda0(val application: PosApplication, val id: Int) : Function0<Any?> {
    /**
     * Each branch runs only for its side effects. The three value-producing ids return early, and
     * every other path reaches the final return Unit.
     */
    override fun invoke(): Any? {
        // Ids 0 to 17 each have a branch. Any other id, including a negative one, falls to else
        // and starts ActivationActivity with NEW_TASK and CLEAR_TASK. NEW_TASK is needed because
        // the application context is not an Activity, and CLEAR_TASK removes whatever task was
        // already on screen.
        when (id) {
            // Nothing here checks for an earlier registration, so running id 0 twice would
            // register a second tracker.
            0 -> application.registerActivityLifecycleCallbacks(
                ForegroundActivityTracker(application)
            )
            1 -> DeviceBindingStore.initializeBoundShopIdSnapshot(application)
            // Runs on Dispatchers.IO in applicationScope through Trace.launchIsolated rather than
            // a plain launch.
            2 -> Trace.launchIsolated(application.applicationScope, Dispatchers.IO, PickupSyncInitialize11(2, null, 15))
            3 -> {
                // Only the caller that flips started from false to true configures the
                // install-confirmation authority and starts the monitor coroutines. Every call to
                // id 3, including later ones, still runs the four applicationScope launches after
                // this block.
                if (CoreAppUpdateMonitor.started.compareAndSet(false, true)) {
                    @Suppress("UNCHECKED_CAST")
                    val scopeProvider = OrderUtilDispatchAction(20) as () -> String?
                    val sourceProvider = SettingScreenLambda9(12)
                    // All three authority fields are assigned before refresh() is called, so
                    // refresh runs with this application's context and these providers.
                    CoreAppInstallConfirmationAuthority.application = application.applicationContext
                    CoreAppInstallConfirmationAuthority.sourceProvider = sourceProvider
                    CoreAppInstallConfirmationAuthority.scopeProvider = scopeProvider
                    CoreAppInstallConfirmationAuthority.refresh()
                    // This listener sits inside the compareAndSet guard, so it is added only on
                    // the call that wins the flag and is not appended again by later id 3 calls.
                    OrderSyncBridge.localRolePublishedListeners.add(OrderUtilDispatchAction(21) as () -> Unit)
                    val monitorScope = CoreAppUpdateMonitor.scope
                    // These three coroutines run in the monitor's own scope, separate from
                    // applicationScope.
                    Trace.launchIsolated(monitorScope, null, PickupSyncInitialize11(2, null, 13))
                    Trace.launchIsolated(monitorScope, null, CoreAppUpdateMonitorStart5(application, null, 0))
                    Trace.launchIsolated(monitorScope, null, CoreAppUpdateMonitorStart5(application, null, 1))
                }
                // No dispatcher is passed to these four launches, so they run in
                // applicationScope's own context, unlike the IO launches used by ids 4, 5 and 7.
                val applicationScope = application.applicationScope
                applicationScope.launch(block = PosApplicationOnCreate141(application, null, 0))
                applicationScope.launch(block = PickupSyncInitialize9(2, null, 6))
                applicationScope.launch(block = PickupSyncInitialize11(2, null, 14))
                applicationScope.launch(block = PosApplicationOnCreate141(application, null, 1))
            }
            4 -> application.applicationScope.launch(Dispatchers.IO, block = CoreFlowTraceRun2(application, null))
            5 -> application.applicationScope.launch(Dispatchers.IO, block = PosApplicationOnCreate221(application, null, 0))
            // Returns whatever the store holds for this application, which may be null. Nothing is
            // refreshed here.
            6 -> return CoreAccessTokenStore.getAccessToken(application)
            7 -> application.applicationScope.launch(Dispatchers.IO, block = PosApplicationOnCreate241(application, null, 0))
            8 -> {
                // Stays null unless every step below succeeds. Any non-cancellation failure is
                // logged and also yields null.
                var refreshedToken: String? = null
                try {
                    // The shop scope token is captured before any network work so that
                    // withUnchanged below can tie the result to the same shop scope.
                    val token = ShopDataScope.captureToken()
                    // The base URL is captured before the request and compared again after
                    // parsing. If the default endpoint switched in the meantime, the throw is
                    // caught below and the method returns null, so nothing is persisted.
                    val defaultBaseUrl = CoreNetwork.defaultConfig.defaultBaseUrl
                    val deviceSn = DeviceIdentifierUtils.awaitDeviceSn(application)
                    // Taken before the request, so the time handed to the confirmation marks the
                    // moment just before the network round trip.
                    val elapsedRealtime = SystemClock.elapsedRealtime()
                    // blockingFirst blocks the calling thread until the status call emits. An
                    // error from the call is thrown here and handled by the catch.
                    val activeStatus: JSONObject = CoreNetwork.createService(BaseApiService::class.java, defaultBaseUrl)
                        .checkDeviceActiveStatus(deviceSn)
                        .blockingFirst()
                    // The localized failure text is passed to the parser together with the raw
                    // JSON and the serial.
                    val failedMessage = application.getString(R.string.activation_fetch_failed_message)
                    val response = parseActivationResponse(activeStatus, failedMessage, deviceSn)
                    // Only an active device with a non-blank token yields a token.
                    val accessToken = if (!response.active || response.accessToken.isBlank()) null else response.accessToken
                    // For example, active=true with an accessToken of three spaces gives null
                    // here, so nothing is persisted and the method returns null.
                    if (accessToken != null) {
                        // Guards against a token fetched from one endpoint being stored after the
                        // default endpoint has changed.
                        if (CoreNetwork.defaultConfig.defaultBaseUrl != defaultBaseUrl) {
                            throw IllegalStateException("TOKEN_ENDPOINT_CHANGED")
                        }
                        // runBlocking waits on IO for this block to finish before the confirmation
                        // is built, so the steps below start only after it completes.
                        runBlocking(Dispatchers.IO, SettingActivityLoadKdsStalls1(application, response, token, null, 4))
                        // The cast fails with ClassCastException if withUnchanged returns anything
                        // else. That exception lands in the catch, and the result is null.
                        val confirmation = ShopDataScope.withUnchanged(
                            token,
                            LanSyncTransportLambda0(deviceSn, defaultBaseUrl, accessToken, response, elapsedRealtime)
                        ) as CoreAccessTokenConfirmation
                        // The description string includes the scope token and the serial for
                        // tracing, and the lambda runs PosApplicationScopeLambda with the same
                        // pair.
                        CoreAccessTokenStore.persistInBackground(
                            application,
                            confirmation,
                            "refresh token=$token sn=$deviceSn",
                            { PosApplicationScopeLambda(token, deviceSn, 0).invoke() }
                        )
                        // Set only after the confirmation has been handed to persistInBackground
                        // without throwing.
                        refreshedToken = accessToken
                    }
                } catch (e: Exception) {
                    // Cancellation is rethrown so a cancelled caller stops instead of having the
                    // cancellation logged as a refresh failure. On the JVM this is the same
                    // exception type that coroutines use.
                    if (e is CancellationException) {
                        throw e
                    }
                    CoreLogger.e("AppStartupTrace", "refreshAccessToken failed", e)
                }
                return refreshedToken
            }
            9 -> {
                // The null check makes the load happen once. Later calls keep whatever level is
                // already in the flow.
                if (AppFontScaleStore.sharedPreferences == null) {
                    val sharedPreferences: SharedPreferences = application.applicationContext
                        .getSharedPreferences("app_font_scale_prefs", 0)
                    AppFontScaleStore.sharedPreferences = sharedPreferences
                    val storedValue = sharedPreferences.getString("font_scale_level", null)
                    // For example, a missing key gives null, and a stored value that matches no
                    // storageValue finds no entry; both cases fall back to DEFAULT below.
                    val level = AppFontScaleLevel.values().firstOrNull { it.storageValue == storedValue }
                    AppFontScaleStore._level.value = level ?: AppFontScaleLevel.DEFAULT
                }
            }
            // Reached through servingMasterConflictListener, which branch 14 sets, and reports the
            // reason string "serving_master_conflict".
            10 -> DeviceBackendHostReporter.schedule(application, "serving_master_conflict")
            11 -> {
                // Stored binding info is discarded when the repository does not allow offline
                // continuation, so the result becomes null even if a binding exists.
                var info = DeviceBindingStore.load(application)
                if (info != null && !ActivationRepository.canContinueOffline(application)) {
                    info = null
                }
                val displayName = OrderSyncTaskService.currentLocalDisplayName()
                val deviceType = OrderSyncTaskService.currentLocalDeviceType()
                var deviceInfoJson: String? = null
                if (info != null) {
                    val isHost = OrderSyncTaskService.currentLocalIsHost()
                    // A null local device type is sent as an empty string.
                    val backendDeviceType = deviceType?.toBackendDeviceType() ?: ""
                    // For example, a display name of two spaces keeps the stored info.name, while
                    // any non-blank name replaces it. The host flag comes from the current sync
                    // service.
                    val localInfo = info.copy(
                        name = if (displayName.isBlank()) info.name else displayName,
                        type = backendDeviceType,
                        host = isHost
                    )
                    // The free data bytes are read on each call, so every JSON string carries the
                    // storage figure at the time it was built.
                    deviceInfoJson = localInfo
                        .copy(remainingMemory = CoreStorageSpaceMonitor.availableDataBytes(application))
                        .toJsonObject()
                        .toJSONString()
                }
                // Null means there is no usable binding, either because none was stored or because
                // offline continuation was refused.
                return deviceInfoJson
            }
            12 -> {
                // Same load-once pattern as branch 9, but for the card background level, using
                // entries rather than values().
                if (AppCardBackgroundStore.sharedPreferences == null) {
                    val sharedPreferences: SharedPreferences = application.applicationContext
                        .getSharedPreferences("app_card_background_prefs", 0)
                    AppCardBackgroundStore.sharedPreferences = sharedPreferences
                    val storedValue = sharedPreferences.getString("card_background_level", null)
                    // A missing or unknown stored value matches no entry and falls back to
                    // DEFAULT.
                    val level = AppCardBackgroundLevel.entries.firstOrNull { it.storageValue == storedValue }
                    AppCardBackgroundStore._level.value = level ?: AppCardBackgroundLevel.DEFAULT
                }
            }
            13 -> Okio.appContext = application.applicationContext
            14 -> {
                // Each assignment replaces the bridge's previous callback, so running id 14 again
                // simply rebinds everything.
                OrderSyncBridge.dispatcher =
                    ViewCompositionStrategyDisposeOnDetachedFromWindowOrReleasedFromPoolLambda0(22)
                // businessMessageDispatcher gets the shared INSTANCE, while
                // paymentSessionCoordinator gets a fresh instance each time this branch runs.
                OrderSyncBridge.businessMessageDispatcher = PosApplicationOnCreate292.INSTANCE
                OrderSyncBridge.paymentSessionCoordinator = PosApplicationOnCreate292()
                OrderSyncBridge.masterDataSyncCommandDispatcher = PosApplicationOnCreate294(application)
                OrderSyncBridge.localSnProvider = SettingActivityLambda0(1) as () -> String
                OrderSyncBridge.localServingMasterChangedListener = AdMainActivityOnResume1(application, null)
                OrderSyncBridge.localHostChangedListener = BaseActivityExternalSyntheticLambda5(application, 18) as (Boolean) -> Unit
                // Id 10 is wrapped in a lambda, while id 11 below is cast directly, because its
                // invoke already returns the JSON string, or null, that the provider needs.
                OrderSyncBridge.servingMasterConflictListener = { PosApplicationLambda0(application, 10).invoke() }
                OrderSyncBridge.localDeviceInfoJsonProvider = PosApplicationLambda0(application, 11) as () -> String?
                OrderSyncBridge.peerDeviceOnlineListener = PosApplicationLambda18(2) as (PeerDeviceOnlineStatus) -> Unit
                // Online status reads go to a provider built on this application.
                CoreDeviceOnlineStore.provider = ServerConnectionProvider(application)
            }
            15 -> {
                // Id 15 wires the order sync service, pickup, dining queue, metrics, recovery jobs
                // and command submitters, in that order, all on the shared businessMessageManager.
                OrderSyncTaskService.deviceUnbindNoticeHandler = PosApplicationOnCreate30Handler(application)
                OrderSyncTaskService.hostAdvertisementReceiver = true
                OrderSyncTaskService.applicationContext = application.applicationContext

                val pickupManagerProvider = DiningQueueSyncLambda4(29)
                val businessMessageManager = OrderSyncTaskService.businessMessageManager
                // Locking on PickupSync and checking started means only the first caller registers
                // the four pickup handlers and launches the four pickup coroutines. Later calls
                // skip the whole block.
                synchronized(PickupSync) {
                    if (!PickupSync.started) {
                        PickupSync.started = true
                        PickupSync.managerProvider = pickupManagerProvider
                        PickupSync.messages = businessMessageManager
                        PickupSync.appContext = application.applicationContext
                        // Each pickup message type is mapped to its PickupSyncHandler entry before
                        // the pickup coroutines start.
                        businessMessageManager.registerHandler(BusinessMessageType.PICKUP_REQUEST, PickupSyncHandler.PICKUP_RESPONSE)
                        businessMessageManager.registerHandler(BusinessMessageType.PICKUP_RESPONSE, PickupSyncHandler.DISPLAY_REPLY)
                        businessMessageManager.registerHandler(BusinessMessageType.PICKUP_CALL, PickupSyncHandler.CALL_EVENT)
                        businessMessageManager.registerHandler(BusinessMessageType.PICKUP_FACT, PickupSyncHandler.SYNC_FACT)
                        PickupRuntime.refresh = PickupSyncInitialize5(1, null, 0)
                        PickupRuntime.saveScreens = PickupSyncInitialize9(2, null, 0)
                        PickupRuntime.saveAutoCallRule = PickupSyncInitialize9(2, null, 23)
                        // Branch 16 sets this same field again.
                        AruzeSpeechManager.appContext = application.applicationContext
                        val pickupScope = PickupSync.scope
                        Trace.launchIsolated(pickupScope, null, PickupSyncInitialize11(2, null, 0))
                        Trace.launchIsolated(pickupScope, null, PickupSyncInitialize12(pickupManagerProvider, null, 0))
                        Trace.launchIsolated(pickupScope, null, PickupSyncInitialize13(pickupManagerProvider, application, null, 0))
                        Trace.launchIsolated(pickupScope, null, PickupSyncInitialize14(pickupManagerProvider, application, null, 0))
                    }
                }

                val diningQueueSource = SyncDataTaskReceiverLambda0(1)
                synchronized(DiningQueueSync) {
                    // The check uses identity: setup is skipped while the same manager is
                    // installed and redone when a different manager instance appears, which also
                    // replaces the top-level persist function.
                    if (DiningQueueSync.installedBus !== businessMessageManager) {
                        DiningQueueSync.installedBus = businessMessageManager
                        persist = BaseActivityLambda9(businessMessageManager, 15) as (CoreRoomDatabase, ShopDataScopeToken, DiningQueueChange) -> Unit
                        businessMessageManager.registerHandler(
                            BusinessMessageType.DINING_QUEUE_CHANGED,
                            DiningQueueSyncInitialize2(diningQueueSource, 0)
                        )
                    }
                }
                // These five assignments are not guarded, so every id 15 call overwrites them.
                CollectionsKt__IterablesKt.remoteRead = PickupSyncInitialize9(2, null, 19)
                CollectionsKt__IterablesKt.remoteSubmit = OrderSyncTaskServiceInitialize4(3, null, 0)
                CollectionsKt__IterablesKt.readBoard = PickupSyncInitialize9(2, null, 20)
                CollectionsKt__IterablesKt.listScreens = PickupSyncInitialize9(2, null, 21)
                CollectionsKt__IterablesKt.saveScreens = OrderSyncTaskServiceInitialize4(3, null, 3)

                val metricsContext = application.applicationContext
                synchronized(LanLinkHealthMetrics) {
                    // The null directory doubles as the once-only flag. getExternalFilesDir
                    // returns null when external storage is unavailable, and the fallback is
                    // filesDir/diagnostics.
                    if (LanLinkHealthMetrics.diagnosticsDirectory == null) {
                        LanLinkHealthMetrics.diagnosticsDirectory = metricsContext.getExternalFilesDir("diagnostics")
                            ?: File(metricsContext.filesDir, "diagnostics")
                        val deviceSnChangedListener = LanLinkHealthMetrics.deviceSnChangedListener
                        // The serial-change listener is added only if the metrics object already
                        // has one.
                        if (deviceSnChangedListener != null) {
                            DeviceIdentifierUtils.deviceSnChangedListeners.add(deviceSnChangedListener)
                        }
                        val deviceSn = DeviceIdentifierUtils.getDeviceSn(metricsContext)
                        val writer = LanLinkHealthMetrics.writer
                        // One task is queued immediately with the current serial. The repeating
                        // task first runs after 5 minutes and then every 5 minutes, for example at
                        // 5, 10 and 15 minutes after setup.
                        writer.execute(LanLinkHealthMetricsLambda1(0, deviceSn))
                        writer.scheduleAtFixedRate(LanLinkHealthMetricsLambda2(0), 5L, 5L, TimeUnit.MINUTES)
                    }
                }

                val businessRecoverySweepJob = OrderSyncTaskService.businessRecoverySweepJob
                // A job is relaunched only when it is missing or no longer active, so repeated id
                // 15 calls do not start a second sweep while the first still runs. The same rule
                // holds for the two jobs below.
                if (businessRecoverySweepJob == null || !businessRecoverySweepJob.isActive) {
                    OrderSyncTaskService.businessRecoverySweepJob =
                        OrderSyncTaskService.scope.launch(block = DiningQueueActivityRefreshRemote2(2, null, 9))
                }
                val peerPresenceRefreshJob = OrderSyncTaskService.peerPresenceRefreshJob
                if (peerPresenceRefreshJob == null || !peerPresenceRefreshJob.isActive) {
                    OrderSyncTaskService.peerPresenceRefreshJob =
                        OrderSyncTaskService.scope.launch(block = OrderTerminalStateSweepRunScheduled2(2, null, 3))
                }
                val businessOutboxReplayJob = OrderSyncTaskService.businessOutboxReplayJob
                if (businessOutboxReplayJob == null || !businessOutboxReplayJob.isActive) {
                    OrderSyncTaskService.businessOutboxReplayJob =
                        OrderSyncTaskService.scope.launch(block = OrderSyncTaskServiceStartBusinessOutboxReplayIfNeeded1(2, null))
                }
                val serviceScope = OrderSyncTaskService.scope
                // These launches, like the one further down, are not guarded and start again on
                // each id 15 call.
                serviceScope.launch(block = PickupSyncInitialize11(2, null, 21))
                serviceScope.launch(block = PickupSyncInitialize11(2, null, 19))
                OrderSyncBridge.isHostProvider = SyncDataTaskReceiverLambda0(2) as () -> Boolean
                // XLog and the top-level coordinator each receive their own coordinator object
                // here.
                XLog.coordinator = OrderSyncTaskServiceInitialize10()
                coordinator = OrderPaymentResultDurabilityPolicy.TABLE_CLEAR_COORDINATOR
                businessMessageManager.registerHandler(
                    BusinessMessageType.HELD_ORDER_DELETED,
                    OrderSyncTaskService9.HELD_ORDER_DELETED_HANDLER
                )
                // Both authority providers take a shop scope token. The table-status one may
                // return null.
                OrderSyncBridge.orderMutationAuthorityProvider =
                    ViewCompositionStrategyDisposeOnDetachedFromWindowOrReleasedFromPoolLambda0(24) as (ShopDataScopeToken) -> OrderMutationAuthorityMode
                OrderSyncBridge.tableStatusSnapshotAuthorityProvider =
                    ViewCompositionStrategyDisposeOnDetachedFromWindowOrReleasedFromPoolLambda0(25) as (ShopDataScopeToken) -> TableStatusSnapshotAuthority?
                OrderSyncBridge.captureMutationExecutionOrigin = CaptureBusinessExecutionOrigin
                OrderSyncBridge.orderMutationCommandCoordinator =
                    OrderPaymentResultDurabilityPolicy.ORDER_MUTATION_COMMAND_COORDINATOR
                // From here the order, payment, approval, member, goods, erase, business-time and
                // shift command holders each receive a submit function backed by the sync service.
                TableInfoKt.submit = OrderSyncTaskServiceInitialize19(4, null, 0)
                PayStatus.submit = OrderSyncTaskServiceInitialize19(4, null, 1)
                OrderApprovalCommands.submit = OrderSyncApprovalActions::approveOrder
                HandlerCompat.captureTerminalRefresh = OrderSyncTaskService::captureTerminalOrderRefresh
                OrderSyncBridge.backendOrderRecoverySourceProvider = com.selvero.xyxpos.sync.order.OrderSyncTaskServiceCaptureReference as (ShopDataScopeToken) -> com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource
                MemberBusinessCommands.submit = OrderSyncTaskServiceInitialize23(3, null, 0)
                GoodsStatusCommands.submit = OrderSyncTaskServiceInitialize23(3, null, 1)
                ShopEraseRule.submit = OrderSyncTaskServiceInitialize23(3, null, 2)
                BusinessTimeCommands.submit = OrderSyncTaskServiceInitialize23(3, null, 3)
                // The same term function is shared by two holders, so both read the term through
                // one provider.
                val currentTerm = OrderSyncCodecLambda0(12) as (ShopDataScopeToken) -> String?
                HandlerCompat.currentTerm = currentTerm
                com.selvero.xyxpos.core.data.goods.Toaster.currentTerm = currentTerm
                ShiftBusinessCommands.submit = OrderSyncTaskServiceInitialize23(3, null, 4)
                ShiftBusinessCommands.captureExecutionOrigin = CaptureBusinessExecutionOrigin
                com.selvero.xyxpos.core.data.order.Toaster.submit = OrderSyncTaskServiceInitialize30(4, null)
                OrderSyncBridge.paymentCreationRiskHoldCoordinator = OrderPaymentResultDurabilityPolicy()
                serviceScope.launch(block = PickupSyncInitialize11(2, null, 18))

                // The !! throws NullPointerException if the application context is null, before
                // any upload work is scheduled.
                val uploadContext = application.applicationContext!!
                // Pending uploads are scheduled first, then a snapshot load starts in the upload
                // manager's scope, and finally an IO job starts on applicationScope.
                DeviceLocalUploadManager.schedulePendingLocalDeviceUpload(uploadContext)
                DeviceLocalUploadManager.uploadScope.launch(block = OrderSyncTaskServiceLoadRuntimeSnapshot2(uploadContext, null, 3))
                application.applicationScope.launch(Dispatchers.IO, block = PosApplicationOnCreate30Scope(application, 0))
            }
            16 -> {
                // Also set by branch 15. Here the device type provider is added and two more
                // message types are registered on the same manager.
                AruzeSpeechManager.appContext = application.applicationContext
                AruzeSpeechManager.deviceTypeProvider = SettingActivityLambda0(2)
                val deviceListChangedHandler = com.selvero.xyxpos.sync.order.DeviceListChangedHandler
                val businessMessageManager = OrderSyncTaskService.businessMessageManager
                // Device-list changes and business data resets are routed to their handlers.
                // Registering again is left to the manager's own rules.
                businessMessageManager.registerHandler(BusinessMessageType.DEVICE_LIST_CHANGED, deviceListChangedHandler)
                businessMessageManager.registerHandler(
                    BusinessMessageType.BUSINESS_DATA_RESET,
                    BusinessDataResetHandler
                )
            }
            17 -> {
                val showExtraName = application.showExtraName
                // The broadcast has no component or package, so any receiver with a filter
                // matching judgeNavigation can receive it. The extra is keyed by showExtraName and
                // carries hideExtra.
                val intent = Intent()
                intent.action = application.judgeNavigation
                intent.putExtra(showExtraName, application.hideExtra)
                application.sendBroadcast(intent)
            }
            else -> application.startActivity(
                Intent(application, ActivationActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
        }
        return Unit
    }
}
