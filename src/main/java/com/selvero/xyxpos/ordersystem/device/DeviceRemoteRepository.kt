/*
 * Uploads the shop's saved device list to the backend as the master POS, first obtaining or
 * reusing a master access token. The entry point captures the request context and runtime state,
 * then on Dispatchers.IO gets a token (cached, or fetched through an active-status check, a shop
 * check and token-store confirmation). It then builds a Retrofit service, reads the backend and
 * saved device lists, and verifies the master's own binding. Last, it posts device types under a
 * per-shop lock. topologyCredential and the per-shop revision map are shared across calls, and
 * repeated requireCurrent checks abort work once the coroutine is cancelled or the origin goes
 * stale.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.network.requireSuccess
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.BaseApiService
import com.selvero.xyxpos.core.network.CoreAccessTokenConfirmation
import com.selvero.xyxpos.core.network.CoreAccessTokenStore
import com.selvero.xyxpos.core.network.CoreDeviceActivationReceipt
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.CoreRequestBodyFactory
import com.selvero.xyxpos.core.network.CoreRequestBudget
import com.selvero.xyxpos.core.network.PosNetworkConfig
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.ordersystem.activation.ActivationActivity
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.currentCoroutineContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import kotlin.coroutines.CoroutineContext

internal object DeviceRemoteRepository {

    /**
     * Per-shop lock, keyed by shopId in runExclusive, that serializes the final compare-and-write
     * step.
     */
    private val topologyWrites = ShopRevisionMutex()
    /**
     * Count of finished write attempts per shopId, guarded by synchronizing on the map itself. An
     * upload that snapshotted 3 and later sees 4 knows another write ran meanwhile, and returns
     * null instead of posting.
     */
    private val topologyWriteRevisions = mutableMapOf<Long, Long>()

    /**
     * Fails fast when the runtime state is null (requireNotNull throws) or the origin is already
     * stale, before any IO dispatch. Returns the uploaded identities, or null when nothing was
     * written.
     */
    internal suspend fun uploadFullDeviceList(context: Context): Set<DeviceUploadIdentity>? {
        val requestContext = OrderSyncTaskService.captureDeviceControlRequest(null)
        val runtimeState = requireNotNull(OrderSyncTaskService.currentLocalRuntimeState())
        val origin = DeviceTopologyUploadOrigin(requestContext, runtimeState)
        origin.requireCurrent()
        return withContext(Dispatchers.IO) {
            context.uploadFullDeviceList(origin)
        }
    }

    @Volatile
    private var topologyCredential: Pair<DeviceTopologyUploadOrigin, String>? = null

    private suspend fun Context.uploadFullDeviceList(origin: DeviceTopologyUploadOrigin): Set<DeviceUploadIdentity>? {
        val requestContext = origin.request
        val runtimeState = origin.runtime
        val uploadRevision = runtimeState.masterRevision
        // Captured once so that lambdas running on other threads, such as interceptors and
        // callbacks, can check cancellation of this coroutine.
        val execution = currentCoroutineContext()
        execution.requireCurrent(origin)
        // Reuse the cached master token only while the same request, runtime and stored token are still current.
        val accessToken = topologyCredential
            ?.takeIf { (cached, token) ->
                cached.runtime.sn == runtimeState.sn &&
                    cached.runtime.masterRevision == runtimeState.masterRevision &&
                    cached.request.manager == requestContext.manager &&
                    cached.request.token == requestContext.token &&
                    CoreAccessTokenStore.accessTokenState.value == token
            }
            ?.second ?: run {
        // Suspends until the SN is available; trimming makes a whitespace-only SN fail the blank
        // check below.
        val sn = DeviceIdentifierUtils.awaitDeviceSn(this).trim()
        execution.requireCurrent(origin)
        check(sn.isNotBlank()) { "MASTER_DEVICE_SN_MISSING" }
        // Taken before the request and later passed to confirmOAuthAccessToken together with the
        // expires-in seconds.
        val requestedAt = SystemClock.elapsedRealtime()
        val requestDeadline = CoreRequestBudget.deadline
        // The previous deadline is restored in finally, so the 10-second budget covers only this
        // call and the caller's budget survives a failure.
        val previousDeadline = requestDeadline.get()
        requestDeadline.set(CoreRequestBudget.endingAt(10_000L))
        val activeStatus = try {
            CoreNetwork.createService(
                BaseApiService::class.java,
                PosNetworkConfig.defaultBaseUrl(),
            ).checkDeviceActiveStatus(sn).blockingFirst()
        } finally {
            requestDeadline.set(previousDeadline)
        }
        val token = activeStatus.getString("access_token")
        check(!token.isNullOrBlank()) { "MASTER_ACCESS_TOKEN_MISSING" }
        execution.requireCurrent(origin)
        val freshTokenReceipt = CoreDeviceActivationReceipt.fromOAuth(activeStatus, sn)
        val binding = fromActivation(freshTokenReceipt)
        // Throws, after relaunching activation, when the activation's shop differs from the
        // business token's shop.
        confirmBusinessTokenShop(binding, requestContext.token)
        execution.requireCurrent(origin)
        // The token is confirmed only while the shop scope still equals requestContext.token.
        val confirmation: CoreAccessTokenConfirmation = ShopDataScope.withUnchanged(requestContext.token) {
            execution.requireCurrent(origin)
            CoreAccessTokenStore.confirmOAuthAccessToken(requestedAt, freshTokenReceipt.expiresInSeconds, token)
        }
        // The trailing lambda rechecks the origin, so a stale upload does not persist this token.
        CoreAccessTokenStore.persistInBackground(
            this,
            confirmation,
            "master topology token=${requestContext.token} sn=$sn revision=$uploadRevision",
        ) { origin.requireCurrent() }
        execution.requireCurrent(origin)
        // Cached only after every check has passed, so a token from an abandoned attempt is never
        // reused.
        topologyCredential = Pair(origin, token)
        CoreLogger.i(
            "DeviceRemoteRepository",
            "新主 POS 已获取本机 token shopId=${requestContext.token.shopId} master=${runtimeState.sn} " +
                "revision=$uploadRevision",
        )
        token
        }
        execution.requireCurrent(origin)
        require(accessToken.isNotBlank())
        // The fixed token provider and a prepended interceptor make every HTTP call recheck
        // cancellation and the origin before the default interceptors run.
        val networkConfig = CoreNetwork.defaultConfig.copy(
            accessTokenProvider = { accessToken },
            interceptors = listOf(CoroutineCurrentInterceptor {
                execution.requireCurrent(origin)
            }) + CoreNetwork.defaultConfig.interceptors,
        )
        val client = CoreNetwork.createOkHttpClient(networkConfig, networkConfig.defaultBaseUrl) {
            networkConfig
        }
        val baseUrl = networkConfig.defaultBaseUrl.toHttpUrl()
        // The call factory rewrites each request's scheme, host and port to the default base URL's
        // while keeping path and query, so even an absolute method URL goes to the configured
        // host.
        val service = Retrofit.Builder()
            .baseUrl(networkConfig.defaultBaseUrl)
            .callFactory { request ->
                client.newCall(
                    request.newBuilder()
                        .url(
                            request.url.newBuilder()
                                .scheme(baseUrl.scheme)
                                .host(baseUrl.host)
                                .port(baseUrl.port)
                                .build(),
                        )
                        .build(),
                )
            }
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(CoreNetwork.createFastJsonConverterFactory())
            .build()
            .create(BaseApiService::class.java)
        // Snapshot taken before the backend read and compared again inside the lock.
        val revisionBefore = synchronized(topologyWriteRevisions) {
            topologyWriteRevisions[requestContext.token.shopId] ?: 0L
        }
        val remoteDevices = withContext(Dispatchers.IO) {
            DeviceDirectoryRepository.requestDevices(
                requestContext.token,
                { execution.requireCurrent(origin) },
                service,
            )
        }
        execution.requireCurrent(origin)
        val localDevices = withContext(Dispatchers.IO) {
            DeviceDirectoryRepository.getSavedDevices(requestContext.token, this@uploadFullDeviceList) {
                execution.requireCurrent(origin)
            }
        }
        execution.requireCurrent(origin)

        // Sorted by SN so the body order is stable. rejectedDevices relies on
        // CoreDeviceRuntimeInfo equality.
        val uploadDevices = localDevices.filterAssignedDevicesForUpload().sortedBy { it.sn }
        val rejectedDevices = localDevices.filterNot { device ->
            device in uploadDevices
        }
        if (rejectedDevices.isNotEmpty()) {
            CoreLogger.i(
                "DeviceRemoteRepository",
                buildString {
                    append("设备用途上报过滤未分配或待解绑设备")
                    append(" shopId=").append(requestContext.token.shopId)
                    append(" devices=").append(JSON.toJSONString(rejectedDevices))
                },
            )
        }
        // Nothing passed the filter: there is no write and the revision stays unchanged.
        if (uploadDevices.isEmpty()) return null

        // Keyed by SN; a duplicate SN keeps the last entry.
        val remoteIdentity = buildMap {
            remoteDevices.forEach { put(it.sn, it) }
        }
        // Exactly one saved entry must carry the master SN, and its non-null deviceId must equal
        // the backend id; zero or duplicate entries throw.
        val currentShopMasters = uploadDevices.filter { it.sn == runtimeState.sn }
        val currentMaster = currentShopMasters.singleOrNull()
        if (currentMaster == null ||
            currentMaster.deviceId == null ||
            currentMaster.deviceId != remoteIdentity[runtimeState.sn]?.id
        ) {
            val localId = currentMaster?.deviceId
            val backendId = remoteIdentity[runtimeState.sn]?.id
            throw IllegalArgumentException(
                "当前主机不在后台店铺设备名单或绑定 ID 不一致 sn=${runtimeState.sn} localId=$localId backendId=$backendId"
            )
        }
        val uploadableDevices = mutableListOf<CoreDeviceRuntimeInfo>()
        val changedIdentityDevices = mutableListOf<CoreDeviceRuntimeInfo>()
        // Saved devices missing from the backend are dropped silently, while devices with a
        // mismatched id are collected for the warning log.
        uploadDevices.forEach { saved ->
            val backendDevice = remoteIdentity[saved.sn] ?: return@forEach
            if (backendDevice.id == saved.deviceId) {
                uploadableDevices += saved
            } else {
                changedIdentityDevices += saved
            }
        }
        if (changedIdentityDevices.isNotEmpty()) {
            CoreLogger.w(
                "DeviceRemoteRepository",
                buildString {
                    append("设备用途上报排除后台无绑定或身份变更记录")
                    append(" shopId=").append(requestContext.token.shopId)
                    append(" changedIdentity=").append(JSON.toJSONString(changedIdentityDevices))
                    append(" backend=").append(JSON.toJSONString(remoteDevices))
                },
            )
        }
        // One entry per device. linkedMapOf keeps the JSON key order id, type, host, and host is
        // true only for the master SN.
        val postDevices = uploadableDevices.map {
            linkedMapOf<String, Any?>(
                "id" to it.deviceId,
                "type" to it.deviceTypeCode,
                "host" to (it.sn == runtimeState.sn),
            )
        }
        val uploadBody = JSON.toJSONString(postDevices)
        // The linked set keeps the sorted order. requireNotNull throws only if backend and saved
        // ids were both null, because they then compare equal.
        val uploadIdentities = uploadableDevices.mapTo(linkedSetOf()) {
            DeviceUploadIdentity(
                deviceId = requireNotNull(it.deviceId),
                sn = it.sn,
            )
        }
        execution.requireCurrent(origin)
        // True when the backend already holds the same type and host flag for every uploadable
        // device. An empty list also gives true, so an empty set is returned without a POST.
        val remoteStillSaved = remoteDevices.associateBy { it.sn }.let { current ->
            uploadableDevices.all { local ->
                val backend = current[local.sn]
                backend?.type == local.deviceTypeCode &&
                    backend?.host == (local.sn == runtimeState.sn)
            }
        }
        return topologyWrites.runExclusive(requestContext.token.shopId) {
            execution.requireCurrent(origin)
            // Skip the write when another upload for this shop finished since the backend list was read.
            if (
                synchronized(topologyWriteRevisions) {
                    topologyWriteRevisions[requestContext.token.shopId] ?: 0L
                } != revisionBefore
            ) {
                null
            } else {
                // This return sits outside the try, so the revision is not bumped when the backend
                // already matches.
                if (remoteStillSaved) return@runExclusive uploadIdentities
                CoreLogger.i(
                    "DeviceRemoteRepository",
                    "完整设备列表上报 shopId=${requestContext.token.shopId} master=${runtimeState.sn} " +
                        "revision=$uploadRevision body=$uploadBody",
                )
                // The serialized string is parsed back into a JSON array for the request body
                // factory.
                val requestBody = CoreRequestBodyFactory.json(JSON.parseArray(uploadBody))
                try {
                    val requestDeadline = CoreRequestBudget.deadline
                    val previousDeadline = requestDeadline.get()
                    // Same save-and-restore of the 10-second deadline as the token request.
                    requestDeadline.set(CoreRequestBudget.endingAt(10_000L))
                    val registerResponse = try {
                        service.batchSetDeviceType(requestBody).blockingFirst().string()
                    } finally {
                        requestDeadline.set(previousDeadline)
                    }
                    CoreLogger.i(
                        "DeviceRemoteRepository",
                        "完整设备列表上报响应 shopId=${requestContext.token.shopId} master=${runtimeState.sn} " +
                            "revision=$uploadRevision body=$registerResponse",
                    )
                    execution.requireCurrent(origin)
                    val ack = requireSuccess(registerResponse)
                    // The response's data field must be exactly true; false or a missing value
                    // throws IllegalStateException.
                    check(ack.body.getBoolean("data") == true)
                    uploadIdentities
                } finally {
                    // Runs after success or any failure of the attempt, so concurrent uploads that
                    // snapshotted the old value will skip their write.
                    synchronized(topologyWriteRevisions) {
                        val current = topologyWriteRevisions[requestContext.token.shopId] ?: 0L
                        topologyWriteRevisions[requestContext.token.shopId] = current + 1
                    }
                }
            }
        }
    }

    /**
     * ensureActive throws CancellationException for a cancelled job before the origin itself is
     * checked.
     */
    private fun CoroutineContext.requireCurrent(expected: DeviceTopologyUploadOrigin) {
        ensureActive()
        expected.requireCurrent()
    }

    /**
     * Returns quietly when the binding's deptId equals the scope shop. Otherwise it refreshes the
     * binding, relaunches ActivationActivity on a cleared task and throws, so callers stop their
     * old-shop request.
     */
    internal suspend fun Context.confirmBusinessTokenShop(
        binding: ConnectionPool,
        scope: ShopDataScopeToken,
    ) {
        // Throws before any comparison if the shop scope has already changed.
        ShopDataScope.requireUnchanged(scope)
        if (binding.toLocalBindingInfo().deptId == scope.shopId) return
        DeviceShopBindingReconciler.refreshCurrentBinding(this, binding)
        // FLAG_ACTIVITY_NEW_TASK is needed because applicationContext is not an Activity, and
        // CLEAR_TASK drops the existing back stack.
        applicationContext.startActivity(
            Intent(applicationContext, ActivationActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
        )
        throw DeviceContractViolationException(
            0,
            "设备已切换店铺，终止旧店请求：old=${scope.shopId}, new=${binding.toLocalBindingInfo().deptId}",
        )
    }

}
