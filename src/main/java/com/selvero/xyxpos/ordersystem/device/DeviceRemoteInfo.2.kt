/*
 * Maintains a device directory and runs the host's device-control operations. The two directory
 * functions combine backend-confirmed rows with locally observed rows, keyed by serial number, and
 * drop serials that are pending unbind. mergeResult feeds a stored roster into that projection and
 * writes the result back out as a JSON array. The remaining functions do the following: send batch
 * unbinds, commit a device purpose, queue unbinds in a shop transaction, and serve cached public
 * resources and update packages. Most of them re-check the request context, shop token or
 * published host role before and after slow work.
 */
package com.selvero.xyxpos.ordersystem.device

import android.content.Context
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.InitialDataImportStore
import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutation
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo
import com.selvero.xyxpos.core.device.mergeDeviceIdentity
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.BaseApiService
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.CorePublicResource
import com.selvero.xyxpos.core.network.CoreRequestBodyFactory
import com.selvero.xyxpos.core.network.awaitNetworkText
import com.selvero.xyxpos.core.ui.image.CorePublicFileCache
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.pickup.PickupSync
import okhttp3.MultipartBody
import okhttp3.Request
import org.json.JSONArray
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import com.selvero.xyxpos.core.network.requireSuccess
import com.selvero.xyxpos.sync.model.MasterSwitchConfirmation

lateinit var context: Context
lateinit var appContext: Context
/**
 * Must be assigned before execute runs, because reading an unset lateinit property throws
 * UninitializedPropertyAccessException.
 */
lateinit var fileCache: CorePublicFileCache

/**
 * Volatile, so a write from one thread is visible to readers on other threads.
 */
@Volatile
internal var installed: InstalledPackage? = null

/**
 * Starts from the confirmed rows keyed by sn; for a duplicate sn, associateBy keeps the last one.
 * Each observed row then replaces its entry. Map order is confirmed order, and new observed
 * serials are appended after it.
 */
internal fun mergeDeviceDirectory(
    confirmed: List<CoreDeviceRuntimeInfo>,
    observed: List<CoreDeviceRuntimeInfo>,
    pendingUnbindSns: Set<String>,
): List<CoreDeviceRuntimeInfo> =
    (confirmed.associateBy { it.sn }.toMutableMap()).apply {
        // Example: confirmed A has id 5, and observed A is offline, not local, with a null id. The
        // confirmed A is kept, marked offline and non-local, and takes the observed unbindPending.
        observed.forEach { current ->
            val confirmedDevice = get(current.sn)
            put(
                current.sn,
                if (
                    !current.isOnline &&
                    !current.isLocal &&
                    confirmedDevice != null &&
                    (
                        current.deviceId == null ||
                            current.deviceId == confirmedDevice.deviceId
                        )
                ) {
                    confirmedDevice.copy(
                        isLocal = false,
                        isOnline = false,
                        unbindPending = current.unbindPending,
                    )
                } else {
                    // Also reached when no confirmed row exists, so mergeDeviceIdentity receives
                    // null as its second argument.
                    mergeDeviceIdentity(current, confirmedDevice)
                },
            )
        }
    }.values.filterNot { it.sn in pendingUnbindSns }

/**
 * Confirmed rows decide which devices exist and supply their identity. Observed rows only refresh
 * the live fields, or add the rows kept by the filter below.
 */
internal fun projectDeviceDirectory(
    confirmed: List<CoreDeviceRuntimeInfo>?,
    observed: List<CoreDeviceRuntimeInfo>,
    pendingUnbindSns: Set<String>,
): List<CoreDeviceRuntimeInfo> {
    // Without a backend list, the observed rows are shown as they are, minus the pending unbinds.
    if (confirmed == null) return observed.filter { it.sn !in pendingUnbindSns }
    val observedBySn = observed.associateBy { it.sn }
    val projected = confirmed.associate { device ->
        val current = observedBySn[device.sn]
        // An observed row whose deviceId differs from the confirmed id falls through to the else
        // branch. The confirmed row is then shown offline.
        device.sn to when {
            current != null && current.isLocal -> mergeDeviceIdentity(current, device)
            // The app version is taken from the observed row only while it is online. For example,
            // an offline observed row reporting version 3 leaves the confirmed version unchanged.
            current != null && (current.deviceId == null || current.deviceId == device.deviceId) ->
                device.copy(
                    ipText = current.ipText.ifBlank { device.ipText },
                    isLocal = false,
                    isOnline = current.isOnline,
                    unbindPending = device.unbindPending || current.unbindPending,
                    appVersion = if (current.isOnline) current.appVersion else device.appVersion,
                )
            else -> device.copy(
                isLocal = false,
                isOnline = false,
            )
        }
    }.toMutableMap()
    // Rows not yet known to the backend are still shown while they are local, freshly discovered or being unbound.
    observed.filter { device ->
        device.isLocal ||
            (
                device.isOnline &&
                    device.deviceId == null &&
                    device.deviceTypeCode.isNullOrBlank() &&
                    device.isHost == null
                ) ||
            device.unbindPending
    }.forEach { device ->
        if (!projected.containsKey(device.sn)) {
            // A confirmed row always wins over an observed row with the same sn.
            projected[device.sn] = device
        }
    }
    return projected.values.filter { it.sn !in pendingUnbindSns }
}

/**
 * Returns the projected directory together with its JSON form, ready to be stored as the next
 * roster.
 */
internal fun mergeResult(
    builder: DeviceDirectoryReadContext,
    current: List<CoreDeviceRuntimeInfo>,
    pendingUnbindSns: Set<String>,
    roster: String?,
): Pair<List<CoreDeviceRuntimeInfo>, String> {
    val stored = decodeDeviceRoster(roster)
    // Checked after decoding and before confirmed is read, so the projection uses the builder's
    // current confirmed list.
    builder.requireCurrent()
    val confirmed = builder.confirmed
    val storedBySn = stored.associateBy { it.sn }
    val currentSns = current.mapTo(HashSet()) { it.sn }
    // Current rows are merged with the stored row of the same sn. Stored-only rows are appended,
    // so devices absent from this scan stay in the directory.
    val merged = current.map { mergeDeviceIdentity(it, storedBySn[it.sn]) } +
        stored.filter { it.sn !in currentSns }
    val mergedDeviceDirectory = builder.project(
        projectDeviceDirectory(confirmed, merged, pendingUnbindSns),
        pendingUnbindSns,
    )
    // A null deviceId is written as 0. With org.json, putting a null value removes the key, so a
    // null type, appVersion or isHost is left out of that object.
    return mergedDeviceDirectory to JSONArray().apply {
        mergedDeviceDirectory.forEach { device ->
            put(
                org.json.JSONObject()
                    .put("sn", device.sn)
                    .put("id", device.deviceId ?: 0L)
                    .put("name", device.displayName)
                    .put("type", device.deviceTypeCode)
                    .put("appVersion", device.appVersion)
                    .put("ip", device.ipText)
                    .put("isHost", device.isHost)
            )
        }
    }.toString()
}

internal suspend fun sendDeviceUnbindBackend(
    token: ShopDataScopeToken,
    sns: List<String>,
) {
    // The cap of 100 counts distinct serials, so repeated serials do not count against it.
    require(sns.isNotEmpty() && sns.distinct().size <= 100 && sns.none { it.isBlank() })
    ShopDataScope.requireUnchanged(token)
    val state = OrderSyncTaskService.currentLocalRuntimeState()
    // Only the ready host of the same shop and binding generation may send the unbind.
    check(
        state != null &&
            state.isHost == true &&
            state.roleReady &&
            state.shopId == token.shopId &&
            state.bindingGeneration == token.generation
    ) {
        "解绑后台出口已不再是当前主机 shopToken=$token runtime=$state"
    }
    // distinct keeps the first occurrence of each serial, in order.
    val body = JSON.toJSONString(sns.distinct())
    CoreLogger.i("DeviceUnbind", "批量解绑 shopId=${token.shopId} body=$body")
    val service = CoreNetwork.createService(BaseApiService::class.java, CoreNetwork.defaultConfig.defaultBaseUrl)
    val response = service.unbindDevices(CoreRequestBodyFactory.json(JSON.parseArray(body)))
        .timeout(30L, TimeUnit.SECONDS)
        .singleOrError()
        .awaitNetworkText()
    CoreLogger.i("DeviceUnbind", "批量解绑响应 shopId=${token.shopId} body=$response")
    // The shop scope is checked again after the network wait and before the result is accepted.
    // The backend must answer with data equal to true.
    ShopDataScope.requireUnchanged(token)
    check(requireSuccess(response).body.getBoolean("data") == true)
}

internal suspend fun commitDevicePurposeAssignment(
    context: Context,
    info: DeviceRemoteInfo,
    config: SyncLocalDeviceConfig,
    token: ShopDataScopeToken,
    resumeInitializationAfterSuccess: Boolean,
) = run {
    // The initial-import pending flag is written before the binding check and the save below.
    // DINING_QUEUE devices never set it.
    if (
        resumeInitializationAfterSuccess &&
        config.deviceType != SyncDeviceType.DINING_QUEUE
    ) {
        InitialDataImportStore.updatePending(
            context,
            token.shopId,
            true,
            "初始化开始标记保存失败",
            { token },
        )
    }
    check(info.bind == true && !info.isLocal) {
        "设备用途分配缺少已确认绑定"
    }
    // applyWrites runs the binding write first and then persists the local device config, both
    // inside the same callback.
    DeviceBindingStore.saveInternal(
        context,
        info,
        false,
        false,
        false,
        true,
        token,
        applyWrites = { write -> write(); OrderSyncTaskService.persistLocalConfig(context, true, config) },
    )
}

/**
 * The opt-in is required for ByteArray.toHexString, which yields lowercase hex.
 */
@OptIn(ExperimentalStdlibApi::class)
internal fun execute(
    action: String,
    body: org.json.JSONObject,
    request: DeviceControlRequestContext,
): org.json.JSONObject {
    request.requireCurrent()
    val token = request.token
    val state = requireNotNull(OrderSyncTaskService.currentLocalRuntimeState())
    check(state.isHost == true && state.roleReady && state.shopId == token.shopId)
    val url = CoreNetwork.resolvePublicResourceUrl(body.getString("url"))
    // Because shopId is part of the hashed text, two shops fetching the same URL get different
    // cache files.
    val cacheKey = MessageDigest.getInstance("SHA-256")
        .digest("${token.shopId}:$url".toByteArray(Charsets.UTF_8))
        .toHexString()
    val cache = fileCache
    val shopId = token.shopId
    // Both the fetch and the response are handed to readThrough as lambdas. What runs, and when,
    // is decided there.
    val fetch = { CoreNetwork.openPublicResource(url, request, token) }
    val respond = { file: CorePublicFileCache.Resource -> request.respondWithFile(action, body, file) }
    require(shopId > 0L && Regex("[a-f0-9]{64}").matches(cacheKey))
    val directory = File(cache.root, shopId.toString())
    val file = File(directory, "$cacheKey.bin")
    // One lock per cached file, reference counted so idle entries are dropped.
    val lock = synchronized(cache.monitor) {
        // Two concurrent requests for one file share a FileLock with users equal to 2. The entry
        // is removed when the second one finishes.
        cache.fileLocks.getOrPut(file) { CorePublicFileCache.FileLock() }.also { it.users++ }
    }
    val result = try {
        synchronized(lock.monitor) {
            cache.readThrough(file, fetch, directory, cacheKey, respond)
        }
    } finally {
        // The finally block lowers the count even when readThrough throws, so a failed read does
        // not leave a lock entry behind.
        synchronized(cache.monitor) {
            if (--lock.users == 0) {
                cache.fileLocks.remove(file)
            }
        }
    }
    return result
}

internal fun execute_validate(
    relay: DeviceControlRequestContext,
    fence: SyncLeaderFenceToken,
) {
    relay.requireCurrent()
    // The role must be published, ready and hosting. The fence in use must name this device's sn
    // as leader and still be the current master fence.
    val current = checkNotNull(relay.readPublishedRole())
    val profile = current.localProfile
    check(
        current.ready &&
            profile.isHost == true &&
            profile.sn == fence.leaderSn &&
            relay.readMasterFence() == fence
    ) {
        "APP_UPDATE_NOT_SERVING_MASTER token=${relay.token} fence=$fence role=$current"
    }
}

internal fun captureSource_openApk(
    relay: DeviceControlRequestContext,
    offer: org.json.JSONObject?,
    fence: SyncLeaderFenceToken,
    masterUrl: String,
    startOffset: Long,
    completeLastChunk: Boolean,
): CorePublicResource {
    relay.requireCurrent()
    // The offer must describe this exact URL, otherwise the chunks would be checked against the
    // wrong length and hash.
    val expected = offer ?: error("APP_UPDATE_OFFER_MISSING")
    check(masterUrl == expected.getString("url")) {
        "APP_UPDATE_OFFER_MISMATCH url=$masterUrl offer=$expected"
    }
    val expectedSn = fence.leaderSn
    val expectedLength = expected.getLong("length")
    val expectedHash = expected.getString("sha256")
    // Packages are limited to 1 GiB and must carry a lowercase SHA-256 digest.
    check(expectedLength in 1L..1_073_741_824L && Regex("[0-9a-f]{64}").matches(expectedHash))
    // The offset must lie inside the package. For example, length 1000 and startOffset 400 give a
    // resource length of 600.
    check(startOffset >= 0L && startOffset < expectedLength)
    return DevicePublicResourceRelay.MasterResourceInputStream(
        expectedSn,
        masterUrl,
        expectedLength,
        expectedHash,
        relay,
        "APP_UPDATE_CHUNK",
        startOffset,
        completeLastChunk,
    ).let { input -> CorePublicResource(input, expectedLength - startOffset, input::close) }
}

/**
 * An empty sns list passes the check, because none is true on an empty list.
 */
internal fun enqueue(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    requestId: String,
    source: String,
    sns: List<String>,
) {
    require(requestId.isNotBlank() && source.isNotBlank() && sns.none { it.isBlank() })
    // A rejected transaction is ignored here.
    val onRejected = {}
    val write = { DeviceUnbindQueue.insert(database, token, requestId, source, sns) }
    // The transaction runs under a tracking label built from the token and the database's identity
    // hash.
    CoreAppUpdateBusinessWork.track(
        "shop-transaction token=$token database=${System.identityHashCode(database)}"
    ) {
        ConfirmedLocalMutation.runShopTransaction(database, token, onRejected, write)
    }
}

/** Opens [url] (already resolved) on the backend's client while [request] and [token] are current. */
internal fun CoreNetwork.Companion.openPublicResource(
    url: String,
    request: DeviceControlRequestContext,
    token: ShopDataScopeToken,
): CorePublicResource {
    request.requireCurrent()
    ShopDataScope.requireUnchanged(token)
    val config = defaultConfig
    // A new client is built for each call, and execute blocks the calling thread.
    val client = createOkHttpClient(config, config.defaultBaseUrl) { defaultConfig }
    val response = client.newCall(Request.Builder().url(url).get().build()).execute()
    val body = response.body
    if (!response.isSuccessful || body == null) {
        response.close()
        // The response is closed before the error is thrown, since the body is not handed to
        // anyone.
        error("PUBLIC_RESOURCE_HTTP_${response.code} url=$url")
    }
    // The caller owns the response through the close callback. OkHttp reports -1 as the length
    // when it is unknown.
    return CorePublicResource(body.byteStream(), body.contentLength(), response::close)
}

/** Answers a RESOURCE_META or RESOURCE_CHUNK request from a cached file. */
internal fun DeviceControlRequestContext.respondWithFile(
    action: String,
    requestPayload: org.json.JSONObject,
    file: CorePublicFileCache.Resource,
): org.json.JSONObject {
    val sha256 = file.sha256
    val source = file.file
    // Checked after the file and hash are taken and before any bytes are read.
    requireCurrent()
    // The meta answer gives the length and hash that chunk requests must then quote.
    return if (action == "RESOURCE_META") {
        org.json.JSONObject()
            .put("length", source.length())
            .put("sha256", sha256)
    } else {
        check(action == "RESOURCE_CHUNK") { "UNKNOWN_RESOURCE_ACTION" }
        val offset = requestPayload.getLong("offset")
        val size = requestPayload.getInt("size")
        // A chunk is served only for the same content hash, an offset inside the file and a size
        // from 1 to 131072 bytes.
        check(requestPayload.getString("sha256") == sha256 && offset in 0 until source.length() && size in 1..131072)
        // The last chunk is cut to what remains.
        val data = ByteArray(minOf(size.toLong(), source.length() - offset).toInt())
        // Example: for a 300000-byte file, offset 262144 and size 131072 read 37856 bytes.
        // readFully throws EOFException if the file shrinks in the meantime.
        java.io.RandomAccessFile(source, "r").use { input ->
            input.seek(offset)
            input.readFully(data)
        }
        // NO_WRAP keeps the Base64 text free of line breaks.
        org.json.JSONObject()
            .put("offset", offset)
            .put("body", android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP))
    }
}
