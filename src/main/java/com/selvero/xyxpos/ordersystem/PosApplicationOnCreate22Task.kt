/*
 * Runs startup coroutine bodies: one opens the data channel once the device is verified, and one
 * sends an inventory configuration request and waits for its reply. startupDataChannel captures a
 * shop scope token before the activation check and checks it again afterwards, so a result that
 * belongs to an older binding is dropped instead of acted on. Every early exit either returns
 * quietly, calls blockStartup on the main dispatcher, or calls leaveAuthoritativelyBlockedDevice.
 * Host reporting and master data recovery run only once a cached binding, offline permission and a
 * device type are all present. Each runCatching rethrows CancellationException, so cancelling the
 * caller stops the whole sequence.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.sync.order.NodeChain
import androidx.room.InvalidationTracker
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.serializer.SerializeConfig
import com.selvero.xyxpos.core.app.CoreFirstFrameGate
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.app.CorePageTransitionGate
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.OrderMutationCommitResult
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncEventLedger
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.preference.CorePreferenceCache
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.ordersystem.activation.ActivationCheckResult
import com.selvero.xyxpos.ordersystem.activation.ActivationRepository
import com.selvero.xyxpos.ordersystem.device.DeviceAuthoritativeUnboundException
import com.selvero.xyxpos.ordersystem.device.DeviceBackendHostReporter
import com.selvero.xyxpos.ordersystem.device.DeviceBindingStore
import com.selvero.xyxpos.ordersystem.device.DeviceContractViolationException
import com.selvero.xyxpos.ordersystem.device.DeviceShopBindingReconciler
import com.selvero.xyxpos.ordersystem.device.DeviceShopBindingRefreshResult
import com.selvero.xyxpos.ordersystem.realdata.MasterDataRefreshOrigin
import com.selvero.xyxpos.sync.order.InventoryConfigurationOrigin
import com.selvero.xyxpos.sync.order.InventoryConfigurationSync
import com.selvero.xyxpos.sync.order.OrderMutationEnvelope
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

/**
 * 启动数据通道、排队页数据监听、库存配置请求和订单变更提交补偿所用的协程体。
 */
internal object PosApplicationOnCreate22Task {

    /**
     * Each stage below can end the sequence early, so a later stage runs only if every earlier
     * check passed.
     */
    suspend fun startupDataChannel(application: PosApplication) {
        CoreFirstFrameGate.awaitStartupDestinationFrame()
        // 首帧后再等待初始化
        delay(2_000L)

        // A failed database wait is only logged and startup goes on; cancellation is rethrown so
        // exceptionOrNull holds only real errors.
        val dbInitFailure = runCatching {
            withContext(Dispatchers.IO) {
                PislSurfaceStartupRuntime.awaitDbInitializationCompletedOrTimeout()
            }
        }.onFailure { err ->
            if (err is CancellationException) throw err
        }.exceptionOrNull()
        if (dbInitFailure != null) {
            CoreLogger.w("AppStartupTrace", "data channel: db init wait failed ${dbInitFailure.message}")
        }

        val appContext = application.applicationContext
        DeviceIdentifierUtils.awaitDeviceSn(appContext)
        // 绑定代次或分配版本变化后取当前店铺令牌
        val shopTokenBeforeBootstrap = ShopDataScope.bindingGenerationState
            .combine(DeviceBindingStore.assignmentRevision) { _, _ -> Unit }
            .mapNotNull { ShopDataScope.captureTokenOrNull() }
            .first()

        // Read before the check runs; it later decides whether an Inactive result blocks a device
        // that was active before or lets a first-run device continue unbound.
        val hasLoggedInBefore = CorePreferenceCache.getCachedActivationActive(application)
        // Any non-cancellation exception becomes a null result, which the null branch of the when
        // below handles.
        val activationResult = runCatching {
            withContext(Dispatchers.IO) {
                ActivationRepository.checkActivation(application)
            }
        }.onFailure { err ->
            if (err is CancellationException) throw err
            CoreLogger.w("AppStartupTrace", "startup binding check exception: ${err.message}")
        }.getOrNull()

        // requireUnchanged throws when the scope moved on, so success means no rebinding happened
        // while the activation check was running.
        val tokenUnchanged = runCatching { ShopDataScope.requireUnchanged(shopTokenBeforeBootstrap) }
            .onFailure { err -> if (err is CancellationException) throw err }
            .isSuccess
        if (!tokenUnchanged) {
            // 店铺令牌已过期：仅当激活结果带来的新绑定仍是当前绑定时才离开启动流程
            val staleRefresh = (activationResult as? ActivationCheckResult.Active)?.bindingRefresh
            // Example: the token went stale and the check returned Active with shopBindingChanged;
            // if that refresh's own token is still current, its new binding is the live one and
            // startup goes back to activation, otherwise a later change superseded it and this run
            // just exits.
            if (staleRefresh != null && staleRefresh.shopBindingChanged) {
                val refreshedTokenUnchanged = runCatching { ShopDataScope.requireUnchanged(staleRefresh.shopToken) }
                    .onFailure { err -> if (err is CancellationException) throw err }
                    .isSuccess
                if (refreshedTokenUnchanged) {
                    withContext(Dispatchers.Main.immediate) { application.blockStartup() }
                }
            }
            CoreLogger.i("AppStartupTrace", "skip stale startup activation result")
            return
        }

        // Maps the four activation outcomes to an optional refreshed assignment, or returns early
        // when the device must be blocked or left.
        val refreshedAssignment: DeviceShopBindingRefreshResult? = when (activationResult) {
            is ActivationCheckResult.Active -> {
                // A refresh already produced by the activation check is reused; only when it is
                // absent is the reconciler asked to refresh from the verified binding.
                val refreshResult = runCatching {
                    activationResult.bindingRefresh
                        ?: DeviceShopBindingReconciler.refreshCurrentBinding(
                            application,
                            activationResult.verifiedBinding,
                        )
                }.onFailure { err ->
                    if (err is CancellationException) throw err
                }
                val refreshFailure = refreshResult.exceptionOrNull()
                if (refreshFailure != null) {
                    // A refresh that failed because the scope changed concurrently is ignored
                    // rather than treated as a device problem.
                    val staleFailure = runCatching { ShopDataScope.requireUnchanged(shopTokenBeforeBootstrap) }
                        .onFailure { err -> if (err is CancellationException) throw err }
                        .isFailure
                    if (staleFailure) {
                        CoreLogger.i("AppStartupTrace", "skip stale startup binding failure")
                        return
                    }
                    CoreLogger.w("AppStartupTrace", "startup binding refresh failed: ${refreshFailure.message}")
                    // Contract violations and authoritative unbinding always leave the device; any
                    // other failure leaves only when offline use is not allowed, and otherwise
                    // falls through with a null assignment.
                    if (refreshFailure is DeviceContractViolationException ||
                        refreshFailure is DeviceAuthoritativeUnboundException ||
                        !ActivationRepository.canContinueOffline(application)
                    ) {
                        // Passes whether the device was reported unbound, plus the binding
                        // generation captured before the check, not the current one.
                        application.leaveAuthoritativelyBlockedDevice(
                            refreshFailure is DeviceAuthoritativeUnboundException,
                            shopTokenBeforeBootstrap.generation,
                        )
                        return
                    }
                }
                refreshResult.getOrNull()
            }
            is ActivationCheckResult.Inactive -> {
                CoreLogger.w("AppStartupTrace", "startup binding check: INACTIVE")
                // A device that was active before and is now reported inactive is treated as
                // unbound; a device that was never active continues with no assignment.
                if (hasLoggedInBefore) {
                    application.leaveAuthoritativelyBlockedDevice(
                        true,
                        activationResult.bindingGeneration,
                    )
                    return
                } else {
                    null
                }
            }
            is ActivationCheckResult.Failed -> {
                CoreLogger.w("AppStartupTrace", "startup binding check failed, keep cached binding: ${activationResult.message}")
                // A failed check keeps the cached binding only when offline continuation is
                // permitted; otherwise startup is blocked.
                if (!ActivationRepository.canContinueOffline(application)) {
                    withContext(Dispatchers.Main.immediate) { application.blockStartup() }
                    return
                }
                null
            }
            null -> {
                // Reached when the check threw; handled the same way as Failed.
                if (!ActivationRepository.canContinueOffline(application)) {
                    withContext(Dispatchers.Main.immediate) { application.blockStartup() }
                    return
                }
                null
            }
        }
        val cachedBinding = DeviceBindingStore.load(application)
        // A changed shop whose token differs from the captured one means the authoritative
        // assignment moved, so startup returns to activation instead of opening the channel for
        // the old shop.
        if (
            refreshedAssignment != null &&
            refreshedAssignment.shopBindingChanged &&
            refreshedAssignment.shopToken != shopTokenBeforeBootstrap
        ) {
            CoreLogger.i(
                "AppStartupTrace",
                "data channel: authoritative assignment changed " +
                    "shopChanged=${refreshedAssignment.shopBindingChanged} " +
                    "oldShopId=${refreshedAssignment.oldShopId} " +
                    "newShopId=${refreshedAssignment.newShopId}, return to activation"
            )
            withContext(Dispatchers.Main.immediate) { application.blockStartup() }
            return
        }
        // Even after a successful check, opening the channel needs a cached binding and offline
        // permission.
        if (cachedBinding == null || !ActivationRepository.canContinueOffline(application)) {
            CoreLogger.w("AppStartupTrace", "data channel: blocked by incomplete current-device identity")
            withContext(Dispatchers.Main.immediate) { application.blockStartup() }
            return
        }
        // With no cached device type the sequence ends without blocking startup.
        val deviceType = OrderSyncTaskService.currentLocalDeviceType()
        if (deviceType == null) {
            CoreLogger.i("AppStartupTrace", "data channel: skip — no device type cached")
            return
        }
        val runtimeSnapshot = OrderSyncTaskService.loadRuntimeSnapshot(application)

        // 读取当前已发布的原角色，但不替角色发布者判定主/副
        val masterDataRefreshOrigin = runCatching {
            val currentPublishedRequest = OrderSyncTaskService.publishedDeviceControlRequest()
            val currentRoleDecision = currentPublishedRequest?.readPublishedRole()
            // An origin is built only when a role is already published, ready and has a known host
            // flag; this code never picks the role itself.
            if (
                currentPublishedRequest != null &&
                currentRoleDecision != null &&
                currentRoleDecision.ready &&
                currentRoleDecision.localProfile.isHost != null
            ) {
                // Captures the calling coroutine's context together with the published request and
                // role, then validates them.
                MasterDataRefreshOrigin(
                    currentPublishedRequest,
                    currentRoleDecision,
                    coroutineContext,
                ).also { it.validate() }
            } else {
                null
            }
        }.onFailure { error ->
            if (error is CancellationException) throw error
            CoreLogger.e("AppStartupTrace", "启动主数据原角色尚未发布", error)
        }.getOrNull()

        // 启动时主动上报一次后台主机名
        val isHostAfterResolve = runtimeSnapshot.roleDecision?.localProfile?.isHost
        // Scheduled whatever the role state is; the isHost value is used only in the log line
        // below.
        DeviceBackendHostReporter.schedule(
            application,
            "startup_role_resolved",
        )
        CoreLogger.i(
            "AppStartupTrace",
            "data channel: deviceType=$deviceType isHost=$isHostAfterResolve " +
                "roleReady=${runtimeSnapshot.roleDecision?.ready} " +
                "shopChanged=${refreshedAssignment?.shopBindingChanged} " +
                "shopNameChanged=${refreshedAssignment?.shopNameChanged}",
        )

        // Recovery waits again for the first frame and for page transitions to go idle, so it does
        // not compete with the visible startup.
        masterDataRefreshOrigin?.let { refreshOrigin ->
            // 等首帧和页面切换空闲后再恢复启动主数据
            CoreFirstFrameGate.awaitStartupDestinationFrame()
            CorePageTransitionGate.awaitTransitionIdle()
            application.recoverStartupMasterData(refreshOrigin)
        }
    }

    // The queue page's data watch moved to the dining-queue page's package
    // (pos/diningqueue).

    suspend fun sendInventoryConfigureRequest(
        send: suspend (BusinessMessageType, String, String?, String) -> Unit,
        origin: InventoryConfigurationOrigin,
        requestId: String,
        awaiting: InventoryConfigurationSync.Awaiting,
        token: ShopDataScopeToken,
        clearOnly: Boolean,
        requests: List<*>,
    ): Any? {
        // The payload carries the request id and the shop id of the given token, so the reply can
        // be matched to this request and this scope.
        val payload = JSONObject()
        payload.put("requestId", requestId)
        payload.put("shopId", token.shopId)
        payload.put("clearOnly", clearOnly)
        // The request list is converted with fastjson's global serialize configuration before the
        // whole payload becomes one JSON string.
        payload.put("requests", JSON.toJSON(requests, SerializeConfig.globalInstance))
        val body = payload.toJSONString()
        // Sent to the leader serial of the origin's authority, with the request id passed again as
        // the last argument.
        send(BusinessMessageType.INVENTORY_CONFIGURE_REQUEST, body, origin.authority.leaderSn, requestId)
        // Suspends until the awaiting result is completed and has no timeout of its own, so a
        // caller that needs a bound must apply one.
        return awaiting.result.await()
    }
}
