/*
 * These suspend helpers are called from the app's coroutines for several jobs: recording a
 * device's backend type, loading printer options and resource images into Compose produce-state
 * scopes, renaming the device, sending LAN control requests, and creating, submitting and
 * releasing payments. Many methods guard against a changed shop scope or sync leader. They do this
 * by calling ShopDataScope.requireUnchanged, a validation lambda or a device context check before
 * or after their work. Cancellation is always rethrown, while other failures are logged, turned
 * into callbacks or rethrown. For manual store sync, refreshManualStoreForReplica launches
 * refreshManualStoreRole, which ends by calling reply.
 */
package androidx.compose.runtime

import com.selvero.xyxpos.ad.ui.requestFailureTextOrNull
import com.selvero.xyxpos.sync.payment.executePaymentCreationWithSessionCleanup
import com.selvero.xyxpos.sync.order.resolveRemotePayment
import android.content.Context
import android.content.res.Resources
import androidx.compose.ui.graphics.ImageBitmap
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.MasterBusinessHandoff
import com.selvero.xyxpos.core.data.payment.OnlinePaymentUnavailableException
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionRequest
import com.selvero.xyxpos.core.data.payment.PaymentCreationOperation
import com.selvero.xyxpos.core.data.payment.QrisPaymentTerminalResult
import com.selvero.xyxpos.core.data.payment.QrisPendingSession
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.payment.RemotePaymentResult
import com.selvero.xyxpos.core.data.permission.RolePermissionCommands
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreDeviceOnlineStore
import com.selvero.xyxpos.core.diningqueue.DiningQueueConfig
import com.selvero.xyxpos.core.diningqueue.DiningQueueReceiptShopInfo
import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreOperationException
import com.selvero.xyxpos.core.print.model.PrinterOutputType
import com.selvero.xyxpos.core.ui.background.AppBackgroundPreset
import com.selvero.xyxpos.core.ui.background.AppBackgroundStore
import com.selvero.xyxpos.core.ui.background.BackgroundImageTooLargeException
import com.selvero.xyxpos.core.ui.background.InvalidBackgroundImageException
import com.selvero.xyxpos.core.ui.image.ResourceImageCacheKey
import com.selvero.xyxpos.core.ui.image.loadResourceImage
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.ordersystem.device.DeviceRemoteInfo
import com.selvero.xyxpos.ordersystem.device.DeviceTypeUploadStore
import com.selvero.xyxpos.ordersystem.device.toBackendDeviceType
import com.selvero.xyxpos.setting.bean.printer.PrinterConnectionMethodOption
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.core.LanControlRequests
import com.selvero.xyxpos.sync.diningqueue.DiningQueueSync
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.order.ManualStoreItems
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.payment.OrderPaymentSessionReleaseQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref

/**
 * Project code the first commit merged into a class of the Compose runtime's package. The
 * authorized cash-drawer open stands in com.selvero.xyxpos.core.ui.authorization.RecompositionRunnerCoroutine,
 * the payment-result routing in com.selvero.xyxpos.sync.order.RecompositionRunnerCoroutine.
 */
internal class RecompositionRunnerCoroutine {
    /**
     * Checks that the activation response still matches the active device. It then builds a
     * fastjson body with the device's backend target type and passes it to
     * DeviceTypeUploadStore.record, together with a guard that the shop scope is unchanged.
     */
    internal suspend fun assignFixedDevicePurposeBinding(
        shopToken: ShopDataScopeToken,
        response: DeviceRemoteInfo,
        activeDevice: DeviceRemoteInfo,
        context: Context,
        config: SyncLocalDeviceConfig
    ) {
        // Throws IllegalStateException when the id, sn or department of the activation response
        // differs from the current device, so a binding from an outdated activation is never
        // recorded.
        check(
            response.id == activeDevice.id &&
                response.sn == activeDevice.sn &&
                response.deptId == activeDevice.deptId
        ) {
            "设备激活绑定已变化 shopToken=$shopToken activated=$response current=$activeDevice"
        }
        // The record is keyed by the local config's sn, while the body carries activeDevice.sn;
        // the two values are not checked against each other.
        val sn = config.sn
        val body = com.alibaba.fastjson.JSONObject()
        // A new random requestId is made on every call, so two calls for the same device give
        // different bodies.
        val requestId = UUID.randomUUID().toString()
        body["requestId"] = requestId
        body["shopId"] = shopToken.shopId
        // The check above passes when both ids are null, so a device with no id fails here
        // instead, with IllegalStateException.
        body["deviceId"] = checkNotNull(activeDevice.id)
        body["sn"] = activeDevice.sn
        body["targetType"] = config.deviceType.toBackendDeviceType()
        DeviceTypeUploadStore.record(context, shopToken, sn, body.toJSONString()) {
            ShopDataScope.requireUnchanged(shopToken)
        }
    }

    /**
     * Runs block through runExclusive on DeviceTypeUploadStore.writes, keyed by the shop id, and
     * returns the block's result unchanged.
     */
    internal suspend fun <T> readCleanCallback(
        shopToken: ShopDataScopeToken,
        block: suspend () -> T
    ): T {
        val currentRequests = DeviceTypeUploadStore.writes
        return currentRequests.runExclusive(shopToken.shopId) {
            block()
        }
    }

    // The queue page's ticket print step moved to the dining-queue page's
    // package (pos/diningqueue).

    internal suspend fun <T> rememberPrinterDeviceOptions(
        scope: ProduceStateScope<List<T>>,
        connectionMethod: PrinterConnectionMethodOption?,
        deviceType: PrinterOutputType,
        context: Context,
        queryOptions: suspend (Context, PrinterOutputType, PrinterConnectionMethodOption?) -> List<T>
    ) {
        // Clears the options first so that a list from an earlier device type or connection method
        // is not shown while the new query runs.
        scope.value = emptyList()
        // Waits one frame before querying the hardware.
        withFrameNanos { }
        // The hardware query runs on Dispatchers.IO. On failure the list stays empty, because only
        // a successful query overwrites it.
        try {
            val options = withContext(Dispatchers.IO) {
                queryOptions(context, deviceType, connectionMethod)
            }
            scope.value = options
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so the producer ends normally instead of being logged as a
            // hardware failure.
            throw cancelled
        } catch (e: Exception) {
            CoreLogger.e(
                tag = "PrinterDeviceOptions",
                message = "打印机硬件设备读取失败：type=$deviceType connection=$connectionMethod",
                throwable = e
            )
        }
    }

    /**
     * 提交设备改名并处理远端结果。
     */
    internal suspend fun submitDeviceName(
        deviceName: String,
        saving: MutableState<Boolean>,
        onSuccess: (String) -> Unit,
        onFailure: (Throwable) -> Unit,
        renameDevice: suspend (String) -> Unit
    ) {
        // The finally block clears the saving flag on every exit, including cancellation and
        // exceptions thrown by the callbacks.
        try {
            // The inner try turns the rename outcome into a Result, so only errors from
            // renameDevice reach onFailure, never errors from onSuccess.
            val result = try {
                withContext(Dispatchers.IO) {
                    renameDevice(deviceName)
                }
                Result.success(Unit)
            } catch (throwable: Throwable) {
                // Cancellation is not wrapped into a failure. It propagates, still passing through
                // the outer finally.
                if (throwable is CancellationException) throw throwable
                Result.failure<Unit>(throwable)
            }
            // onSuccess receives the name that was submitted, not a name read back from the remote
            // side.
            result.onSuccess { onSuccess(deviceName) }
            result.onFailure { throwable ->
                CoreLogger.e("SettingDeviceName", "设备改名失败", throwable)
                onFailure(throwable)
            }
        } finally {
            saving.value = false
        }
    }

    internal suspend fun diningQueueRequest(
        action: String,
        manager: MasterSlaveSyncManager,
        token: SyncLeaderFenceToken,
        body: JSONObject,
        validation: () -> Unit
    ): Any? {
        // Throws IllegalArgumentException for any action not listed in DiningQueueSync.actions,
        // before anything is sent.
        require(action in DiningQueueSync.actions)
        // org.json put returns the same object, so the caller's body gains the lease's leaseId.
        // The request goes to the leader's sn with the given validation and a 5 second timeout.
        return LanControlRequests.request(
            manager,
            token.leaderSn,
            action,
            body.put("leaseId", token.leaseId),
            validation,
            5_000L
        )
    }

    /**
     * Checks and prepares a payment command. ORDER creations must hold a valid payment session for
     * this device and go through executePaymentCreationWithSessionCleanup with createPayment,
     * while every other command runs executeCommand through MasterBusinessHandoff.
     */
    internal suspend fun executePaymentBackend(
        sn: String,
        body: JSONObject,
        database: CoreRoomDatabase,
        shopToken: ShopDataScopeToken,
        beforeExecute: () -> Unit,
        createPayment: suspend (JSONObject, OrderPaymentSessionRequest, ShopDataScopeToken, CoreRoomDatabase) -> JSONObject,
        executeCommand: suspend (JSONObject, OrderPaymentSessionRequest?, ShopDataScopeToken, CoreRoomDatabase) -> JSONObject
    ): JSONObject {
        // beforeExecute runs here and again after the lease lookup, so whatever it checks is
        // confirmed both before and after that lookup.
        beforeExecute()
        // getString throws JSONException when operation or paySource is missing. Recharge
        // creations are tagged with this device's sn as sourceSn.
        if (body.getString("operation") == "CREATE" &&
            body.getString("paySource") == "RECHARGE"
        ) {
            body.put("sourceSn", sn)
        }
        // Only creations for an ORDER need a session request, and every other command carries
        // null.
        val sessionRequest = if (body.getString("operation") == "CREATE" &&
            body.getString("paySource") == "ORDER"
        ) {
            // Throws IllegalArgumentException when the registry has no session state for this shop
            // and order.
            val state = requireNotNull(
                OrderSyncTaskService.paymentSessionLeaseRegistry.load(
                    shopToken.shopId,
                    body.getLong("orderId"),
                    database,
                    shopToken
                )
            )
            val sessionId = body.getString("sessionId")
            val lease = state.lease
            // A lease permits execution only if it is held by this sn for the same session and has
            // not expired. For example, a lease for sn "A", session "s1", expiring at 1000, allows
            // sn "A" and session "s1" at time 900 but not at 1000.
            val executionAllowed =
                lease != null &&
                    lease.holderSn == sn &&
                    lease.sessionId == sessionId &&
                    lease.expiresAtMillis > System.currentTimeMillis()
            val riskHold = state.riskHold
            // A risk hold by the same sn and session also permits execution, and no expiry time is
            // checked for it.
            val holdAllowed =
                riskHold != null &&
                    riskHold.holderSn == sn &&
                    riskHold.sessionId == sessionId
            // When neither the lease nor the hold matches, the call fails with
            // PAYMENT_SESSION_CHANGED before any payment is created.
            require(executionAllowed || holdAllowed) { "PAYMENT_SESSION_CHANGED" }
            // The stored payment request becomes the session request, and a missing one throws
            // IllegalArgumentException.
            requireNotNull(state.paymentRequest)
        } else {
            null
        }
        beforeExecute()
        // Recharge creations and all non-creation operations take this path and never touch the
        // session registry.
        if (sessionRequest == null) {
            return MasterBusinessHandoff.execution.execute {
                executeCommand(body, null, shopToken, database)
            }
        }
        // Order creation is wrapped with the order id, session id, this sn and the lease registry,
        // so the helper can manage the session around createPayment.
        return executePaymentCreationWithSessionCleanup(
            database,
            shopToken,
            body.getLong("orderId"),
            body.getString("sessionId"),
            sn,
            OrderSyncTaskService.paymentSessionLeaseRegistry
        ) {
            createPayment(body, sessionRequest, shopToken, database)
        }
    }

    internal suspend fun refreshManualStoreForReplica(
        peer: SyncPeer,
        currentItems: ManualStoreItems,
        manager: MasterSlaveSyncManager,
        shopToken: ShopDataScopeToken,
        scope: CoroutineScope,
        createValidation: (CoroutineContext, MasterSlaveSyncManager, ShopDataScopeToken, SyncLeaderFenceToken) -> () -> Unit,
        transferTasks: suspend (
            () -> Unit,
            ManualStoreItems,
            ShopDataScopeToken,
            MasterSlaveSyncManager,
            SyncPeer,
            DeviceControlRequestContext,
            SyncLeaderFenceToken
        ) -> Unit
    ) {
        // The caller's coroutine context is captured so the validation built from it can be tied
        // to this refresh.
        val refreshContext = currentCoroutineContext()
        // Throws IllegalArgumentException when the manager reports no local leader fence token.
        val refreshToken = requireNotNull(manager.currentLocalLeaderFenceToken())
        val validation = createValidation(refreshContext, manager, shopToken, refreshToken)
        // The control context carries the same validation, so requests sent with it are checked
        // against the same token.
        val controlContext = OrderSyncTaskService.requireControlRequestContext(manager, shopToken)
            .withExecutionValidation(validation)
        val requestId = currentItems.roleRequestId
        // The role refresh is launched in scope and not awaited. It runs alongside the task
        // transfer, and refreshManualStoreRole catches its own errors.
        if (requestId != null) {
            scope.launch(OrderSyncTaskService.manualStoreTransferDispatcher) {
                refreshManualStoreRole(shopToken, validation, requestId, peer, controlContext)
            }
        }
        // The task transfer is awaited on the same dispatcher and runs only when there are tasks.
        // With no requestId and no tasks, nothing is done.
        if (currentItems.tasks.isNotEmpty()) {
            withContext(OrderSyncTaskService.manualStoreTransferDispatcher) {
                transferTasks(validation, currentItems, shopToken, manager, peer, controlContext, refreshToken)
            }
        }
    }

    internal suspend fun refreshManualStoreRole(
        shopToken: ShopDataScopeToken,
        validation: () -> Unit,
        requestId: String,
        peer: SyncPeer,
        controlContext: DeviceControlRequestContext
    ) {
        // A failed permission read is logged and becomes null, so the peer still gets a reply.
        val payload = try {
            RolePermissionCommands.execute(
                JSONObject().put("refresh", true),
                shopToken,
                validation
            )
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            CoreLogger.e(
                "ManualStoreConfigurationSync",
                "手动同步角色权限后台读取失败 token=$shopToken requestId=$requestId",
                e
            )
            null
        }
        // A reply is always attempted. It carries the permissions only when the payload has
        // refreshSucceeded set to true, and otherwise carries null.
        try {
            reply(
                validation,
                peer,
                shopToken,
                controlContext,
                requestId,
                payload?.takeIf { it.optBoolean("refreshSucceeded") }
            )
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            CoreLogger.e(
                "ManualStoreConfigurationSync",
                "手动同步角色权限回传失败 token=$shopToken requestId=$requestId",
                e
            )
        }
    }

    /**
     * Sends the manual store sync result back to the requesting peer.
     */
    internal fun reply(
        validation: () -> Unit,
        peer: SyncPeer,
        shopToken: ShopDataScopeToken,
        controlContext: DeviceControlRequestContext,
        requestId: String,
        rolePermissions: JSONObject? = null,
        diningQueueConfig: JSONObject? = null
    ) {
        // Validation runs before the message is built, so a failed check stops the reply from
        // being sent.
        validation()
        // The rolePermissions key is always present, holding JSONObject.NULL when there are no
        // permissions. The diningQueueConfig key is added only when a config is given.
        val payload = JSONObject()
            .put("requestId", requestId)
            .put("rolePermissions", rolePermissions ?: JSONObject.NULL)
        if (diningQueueConfig != null) {
            payload.put("diningQueueConfig", diningQueueConfig)
        }
        // The message gets a random id and a key made from requestId, and it is addressed only to
        // the requesting peer's sn within this shop.
        val message = OrderSyncTaskService.businessMessageManager.buildMessage(
            BusinessMessageType.MANUAL_STORE_SYNC_RESULT,
            UUID.randomUUID().toString(),
            payload.toString(),
            null,
            null,
            "store_sync_result_$requestId",
            setOf(peer.profile.sn),
            shopToken.shopId
        )
        OrderSyncTaskService.dispatchWithPeerRefresh(message, shopToken, null, controlContext)
    }

    internal suspend fun releaseOrderPaymentSession(
        shopToken: ShopDataScopeToken,
        database: CoreRoomDatabase,
        row: CoreKeyValueEntity,
        localSn: String
    ): Boolean {
        // Checks the shop scope before trying the release.
        ShopDataScope.requireUnchanged(shopToken)
        // released stays false if attempt returns false or throws, including on cancellation, and
        // the finally block tests it.
        var released = false
        try {
            released = OrderPaymentSessionReleaseQueue.attempt(database, shopToken, row, localSn) { orderId, sessionId ->
                OrderSyncTaskService.releaseOrderPaymentSession(orderId, sessionId, shopToken, database)
            }
            return released
        } finally {
            // On failure, retries are scheduled through the current sync manager if there is one.
            // A scheduling error is logged and swallowed, so the original return value or
            // exception still reaches the caller.
            if (!released) {
                try {
                    OrderSyncTaskService.syncManager?.let { currentManager ->
                        OrderSyncTaskService.schedulePaymentSessionReleases(database, shopToken, currentManager)
                    }
                } catch (scheduleFailure: Exception) {
                    CoreLogger.e(
                        "OrderSyncTaskService",
                        "支付释放补发调度失败，原待办保留 token=$shopToken row=$row",
                        scheduleFailure
                    )
                }
            }
        }
    }

    internal suspend fun submitOnlinePayment(
        context: CoroutineContext,
        shopToken: ShopDataScopeToken,
        body: JSONObject,
        database: CoreRoomDatabase,
        emitUnavailableNotice: (Exception) -> Unit
    ): JSONObject {
        // Cancellation and the shop scope are checked both before and after submit, so a response
        // that arrives after cancellation or a shop change is not returned.
        context.ensureActive()
        ShopDataScope.requireUnchanged(shopToken)
        return try {
            // When no submit function is set, IllegalArgumentException with MASTER_UNAVAILABLE is
            // thrown. The catch below handles it like any other failure.
            val submit = requireNotNull(PayStatus.submit) { "MASTER_UNAVAILABLE" }
            val response = submit(database, body, shopToken)
            context.ensureActive()
            ShopDataScope.requireUnchanged(shopToken)
            response
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            // Recharge payments fail without the unavailable notice, and all other sources emit
            // it.
            if (body.optString("paySource") != "RECHARGE") {
                emitUnavailableNotice(e)
            }
            // OnlinePaymentUnavailableException is wrapped in a CoreOperationException with the
            // offline-payments text, and every other exception is rethrown unchanged.
            if (e is OnlinePaymentUnavailableException) {
                throw CoreOperationException(
                    CoreText.Resource(
                        R.string.core_common_offline_online_payments_unavailable,
                        emptyList()
                    ),
                    e
                )
            }
            throw e
        }
    }

    internal suspend fun createRemotePayment(
        sessionId: String,
        createRemote: suspend () -> RemotePaymentResult,
        operation: PaymentCreationOperation,
        remoteResult: Ref.ObjectRef<RemotePaymentResult>,
        remoteSessionId: Ref.ObjectRef<String>
    ): RemotePaymentResult {
        // The remote result is accepted only when its id is positive, its shopId matches, and its
        // orderId and totalAmount are either absent or equal to the operation's values. The amount
        // is compared with compareTo. For example, a result with orderId null still passes if the
        // id and shop match.
        val result = createRemote()
        val totalAmount = result.totalAmount
        val orderId = result.orderId
        if (result.id?.takeIf { it > 0L } != null &&
            result.shopId == operation.shopId &&
            (orderId == null || orderId == operation.orderId) &&
            (totalAmount == null || totalAmount.compareTo(operation.amount) == 0)
        ) {
            // The out references are written only for an accepted result, so the caller sees them
            // set only after a matching creation.
            remoteResult.element = result
            remoteSessionId.element = sessionId
            return result
        }
        // A mismatched result is rejected with IllegalStateException naming the session.
        throw IllegalStateException("REMOTE_PAYMENT_RESULT_MISMATCH session=$sessionId")
    }

    internal suspend fun awaitDeviceRequest(
        context: DeviceControlRequestContext,
        targetSn: String,
        action: String,
        body: JSONObject,
        timeoutMs: Long?
    ): Any? {
        // An explicit timeout always wins. Otherwise chunk transfers get 30 seconds, master,
        // metadata and DB refresh actions get 300 seconds, and any other action gets 15 seconds.
        // For example, "REFRESH_DB" with a null timeout waits 300000 ms.
        val effectiveTimeout = timeoutMs ?: when (action) {
            "RESOURCE_CHUNK", "APP_UPDATE_CHUNK" -> 30_000L
            "SET_LOCAL_MASTER",
            "RESOURCE_META",
            "REFRESH_DB",
            "APP_UPDATE_META" -> 300_000L
            else -> 15_000L
        }
        // context::requireCurrent serves as the validation, so the request is tied to the current
        // control context.
        return LanControlRequests.request(
            context.manager,
            targetSn,
            action,
            body,
            context::requireCurrent,
            effectiveTimeout
        )
    }

    internal suspend fun produceResourceImage(
        scope: ProduceStateScope<ImageBitmap?>,
        cachedBitmap: ImageBitmap?,
        resources: Resources,
        key: ResourceImageCacheKey
    ) {
        // A cached bitmap is published at once, with no frame wait and no load.
        if (cachedBitmap != null) {
            scope.value = cachedBitmap
            return
        }
        // Waits one frame before loading the resource image.
        withFrameNanos { }
        scope.value = loadResourceImage(resources, key)
    }
}
