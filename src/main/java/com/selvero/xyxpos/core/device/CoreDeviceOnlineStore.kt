/*
 * Keeps two per-shop device records in SharedPreferences: a presence map from sn to last-seen
 * wall-clock time, which expires after HeartbeatAvailableMillis, and an ordered list of known
 * devices with device id, LAN address and display name. Each record has an in-memory cache tagged
 * with its shop id and guarded by its own lock. Loads go through that cache, and saves update the
 * cache first. A save writes to preferences only when forced, when the contents changed, or when
 * PersistIntervalMillis of elapsed realtime has passed since that shop's last write. The suspend
 * functions delegate runtime-device loading and device type changes to the installed provider,
 * checking the coroutine, shop token and provider between steps.
 */
package com.selvero.xyxpos.core.device

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.ordersystem.PosApplication
import com.selvero.xyxpos.ordersystem.device.loadDeviceRuntimeSnapshot
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.cancellation.CancellationException

internal object CoreDeviceOnlineStore {

    /**
     * A presence entry counts as online while now minus its last-seen time is at most this value.
     * For example, an entry seen at 100000 is kept at 125000 and dropped at 125001.
     */
    const val HeartbeatAvailableMillis = 25000L

    private val devicePresenceLock = Any()
    /**
     * Internal so that other code can hold it around calls to loadKnownDevicesLocked, which
     * expects the caller to own this lock.
     */
    internal val knownDevicesLock = Any()
    /**
     * Minimum elapsed-realtime gap between unforced writes whose contents did not change, so
     * frequent heartbeats only touch the cache in between.
     */
    private const val PersistIntervalMillis = 10000L
    @Volatile
    private var lastDevicePresencePersistElapsedMillis = 0L
    @Volatile
    private var lastKnownDevicesPersistElapsedMillis = 0L
    @Volatile
    private var lastDevicePresencePersistShopId: Long? = null
    @Volatile
    private var lastKnownDevicesPersistShopId: Long? = null
    @Volatile
    private var cachedDevicePresence: Map<String, Long>? = null
    @Volatile
    private var cachedDevicePresenceShopId: Long? = null

    @Volatile
    private var cachedKnownDevices: List<CoreOnlineDeviceInfo>? = null

    @Volatile
    private var cachedKnownDevicesShopId: Long? = null

    /**
     * Each shop has its own preferences file, so the two keys below never mix shops.
     */
    private fun preferences(context: Context, shopId: Long): SharedPreferences =
        context.applicationContext.getSharedPreferences(
            CoreSyncEnvironment.preferencesName("core_device_online_state_$shopId"),
            Context.MODE_PRIVATE
        )

    fun markOnline(
        context: Context,
        sn: String,
        deviceId: Long?,
        displayName: String = ""
    ) {
        // The same timestamp goes into both the presence map and the known-device row.
        val now = System.currentTimeMillis()
        val currentShopId = ShopDataScope.requireCurrentShopId()
        // An sn in foreignSns is ignored entirely, with no notice and no record.
        if (sn in foreignSns(context, currentShopId)) {
            return
        }
        CoreOfflineDeviceNotices.connected(sn)
        // Runs before the blank check because markDeviceOnline returns early on a blank sn by
        // itself.
        markDeviceOnline(
            now = now,
            context = context,
            sn = sn
        )
        if (sn.isBlank()) {
            return
        }
        synchronized(knownDevicesLock) {
            val shopId = currentShopId
            // Zero or negative ids count as absent, so the previously stored id is kept.
            val normalizedDeviceId = deviceId?.takeIf { it > 0L }
            val current = loadKnownDevicesLocked(context, shopId).toMutableList()
            val bySnRows = current.filter { it.sn == sn }
            val previous = bySnRows.maxByOrNull { it.lastSeenMillis }
            // All rows for this sn collapse into one row at the position of the first. For
            // example, [A, B, C, B] has previousIndex 1; removal leaves [A, C], and the new B goes
            // to index 1, giving [A, B, C]. With no earlier row, it is appended.
            val previousIndex = current.indexOfFirst { it in bySnRows }.takeIf { it >= 0 } ?: current.size
            current.removeAll(bySnRows.toSet())
            current.add(
                minOf(previousIndex, current.size),
                CoreOnlineDeviceInfo(
                    shopId = shopId,
                    sn = sn,
                    deviceId = normalizedDeviceId ?: previous?.deviceId,
                    ipText = previous?.ipText.orEmpty(),
                    lastSeenMillis = now,
                    displayName = displayName.ifBlank { previous?.displayName.orEmpty() }
                )
            )
            // lastSeenMillis is not part of the change comparison, so a refresh with the same
            // fields reaches storage only once the persist interval has passed.
            saveOnlineDevicesLocked(context, shopId, current, persistForced = false)
        }
    }

    /**
     * The LAN addresses last seen for the shop's other known devices (not [localSn]), in stored
     * order; devices without an address are left out.
     */
    fun candidateAddresses(context: Context, token: ShopDataScopeToken, localSn: String): List<String> {
        // Checked before reading, so the list comes from the token's shop.
        ShopDataScope.requireUnchanged(token)
        val devices = synchronized(knownDevicesLock) { loadKnownDevicesLocked(context, token.shopId) }
        // The local sn is matched case-insensitively here, while the other methods compare sns
        // exactly.
        return devices
            .filter { !it.sn.equals(localSn, ignoreCase = true) && it.ipText.isNotBlank() }
            .map { it.ipText }
    }

    fun loadOnlineSns(context: Context): Set<String> {
        val now = System.currentTimeMillis()
        // Loading drops expired and foreign entries and may rewrite preferences as a side effect.
        synchronized(devicePresenceLock) {
            return loadDevicePresenceLocked(context, now).keys.toSet()
        }
    }

    /**
     * Takes now from the caller so markOnline can share one timestamp. Re-checks the blank and
     * foreign cases because it is also called directly.
     */
    fun markDeviceOnline(
        now: Long,
        context: Context,
        sn: String
    ) {
        if (sn.isBlank()) return
        val currentShopId = ShopDataScope.requireCurrentShopId()
        if (sn in foreignSns(context, currentShopId)) return
        CoreOfflineDeviceNotices.connected(sn)
        synchronized(devicePresenceLock) {
            val next = loadDevicePresenceLocked(context, now).toMutableMap()
            next[sn] = now
            saveDevicePresenceLocked(context, next, persistForced = false)
        }
    }

    /**
     * Takes the master's heartbeat list of online devices as the shop's presence: the listed sns
     * and the master itself are online now, any other peer the list leaves out is dropped; this
     * device's own entry is kept as it is. Foreign sns are never recorded.
     */
    fun syncAuthoritativeOnlineSns(
        context: Context,
        onlineSns: Set<String>,
        masterSn: String,
        localSn: String
    ) {
        val now = System.currentTimeMillis()
        val currentShopId = ShopDataScope.requireCurrentShopId()
        val foreignSnSet = foreignSns(context, currentShopId)
        // The master is always counted as online. localSn is excluded so that its timestamp comes
        // only from the existing map.
        val online = (onlineSns + masterSn).filterTo(linkedSetOf()) { sn ->
            sn.isNotBlank() && sn != localSn && sn !in foreignSnSet
        }
        synchronized(devicePresenceLock) {
            val current = loadDevicePresenceLocked(context, now)
            val next = linkedMapOf<String, Long>()
            // The local entry survives only if it was still unexpired after loading.
            current[localSn]?.let { next[localSn] = it }
            online.forEach { sn -> next[sn] = now }
            (online - current.keys).forEach { sn -> CoreOfflineDeviceNotices.connected(sn) }
            // Peers missing from the list change the key set, so this write is not throttled.
            saveDevicePresenceLocked(context, next, persistForced = false)
        }
    }

    /**
     * Removes the sn from both records. Each record is written immediately, but only if something
     * was actually removed.
     */
    fun removeKnownDevice(
        context: Context,
        sn: String
    ) {
        if (sn.isBlank()) return
        val shopId = ShopDataScope.requireCurrentShopId()
        synchronized(knownDevicesLock) {
            val current = loadKnownDevicesLocked(context, shopId)
            val next = current.filterNot { it.sn == sn }
            if (next.size != current.size) {
                saveOnlineDevicesLocked(context, shopId, next, persistForced = true)
            }
        }
        if (sn.isNotBlank()) {
            synchronized(devicePresenceLock) {
                val now = System.currentTimeMillis()
                val next = loadDevicePresenceLocked(context, now).toMutableMap()
                if (next.remove(sn) != null) {
                    saveDevicePresenceLocked(context, next, persistForced = true)
                }
            }
        }
    }

    fun updatePeerAddresses(
        context: Context,
        snToAddress: Map<String, String>
    ) {
        // Addresses only update devices already in the list; sns that are not known are ignored
        // rather than added.
        if (snToAddress.isEmpty()) return
        val shopId = ShopDataScope.requireCurrentShopId()
        synchronized(knownDevicesLock) {
            val updated = loadKnownDevicesLocked(context, shopId).map { device ->
                val ipText = snToAddress[device.sn].orEmpty()
                // A blank or missing address keeps the stored one.
                if (ipText.isBlank() || ipText == device.ipText) device else device.copy(ipText = ipText)
            }
            // An address change counts as changed in saveOnlineDevicesLocked, so it is written at
            // once.
            saveOnlineDevicesLocked(context, shopId, updated, persistForced = false)
        }
    }

    /**
     * Caller must hold devicePresenceLock. Uses the current scope's shop rather than a parameter.
     * Malformed JSON yields an empty map, and that empty map is cached, so storage is not re-read
     * until the shop changes.
     */
    private fun loadDevicePresenceLocked(
        context: Context,
        now: Long
    ): MutableMap<String, Long> {
        val shopId = ShopDataScope.requireCurrentShopId()
        val cached = cachedDevicePresence
            ?.takeIf { cachedDevicePresenceShopId == shopId }
        val records = cached ?: run {
            val raw = preferences(context, shopId)
                .getString(ScopedDevicePresenceKey, "[]")
                .orEmpty()
            runCatching {
                JSONArray(raw).let { array ->
                    linkedMapOf<String, Long>().apply {
                        for (index in 0 until array.length()) {
                            val row = array.optJSONObject(index) ?: continue
                            val sn = row.optString("sn").orEmpty()
                            val lastSeen = row.optLong("last_seen_millis")
                            // Rows with a blank sn or a missing or non-positive timestamp are
                            // skipped.
                            if (sn.isNotBlank() && lastSeen > 0L) put(sn, lastSeen)
                        }
                    }
                }
            }.getOrElse { emptyMap() }.also { loaded ->
                cachedDevicePresence = loaded
                cachedDevicePresenceShopId = shopId
            }
        }
        // Expiry and foreign filtering run on every load, cached or not, because both depend on
        // the current time and the current foreignSns.
        val foreignSnSet = foreignSns(context, shopId)
        val next = records
            .filterKeys { sn ->
                sn !in foreignSnSet &&
                    now - records.getValue(sn) <= HeartbeatAvailableMillis
            }
            .toMutableMap()
        // If anything was filtered out, the shorter map is written at once so stale rows leave
        // storage too.
        if (next.size != records.size) {
            saveDevicePresenceLocked(context, next, persistForced = true)
        }
        return next
    }

    /**
     * Caller must hold devicePresenceLock.
     */
    private fun saveDevicePresenceLocked(
        context: Context,
        records: Map<String, Long>,
        persistForced: Boolean
    ) {
        val shopId = ShopDataScope.requireCurrentShopId()
        val previousKeys = cachedDevicePresence
            ?.takeIf { cachedDevicePresenceShopId == shopId }
            ?.keys
        val snapshot = records.toMap()
        // Only the set of sns is compared. A heartbeat that just moves an existing sn's time
        // persists at most every PersistIntervalMillis. For example, heartbeats at 0s, 5s and 10s
        // write at 0s and 10s only.
        val membershipChanged = previousKeys != snapshot.keys
        cachedDevicePresence = snapshot
        cachedDevicePresenceShopId = shopId
        // Elapsed realtime is used for throttling, while the stored last-seen values are
        // wall-clock millis.
        val now = SystemClock.elapsedRealtime()
        val persistWindowSafe =
            lastDevicePresencePersistShopId != shopId ||
                now - lastDevicePresencePersistElapsedMillis >= PersistIntervalMillis
        if (!persistForced && !membershipChanged && !persistWindowSafe) {
            return
        }
        val array = JSONArray().apply {
            records.forEach { (sn, lastSeen) ->
                put(
                    JSONObject()
                        .put("sn", sn)
                        .put("last_seen_millis", lastSeen)
                )
            }
        }
        // apply() writes asynchronously; the cache already holds the new state.
        preferences(context, shopId).edit().putString(ScopedDevicePresenceKey, array.toString()).apply()
        lastDevicePresencePersistElapsedMillis = now
        lastDevicePresencePersistShopId = shopId
    }

    /**
     * Caller must hold knownDevicesLock. shopId must equal the current scope's shop, otherwise
     * require throws IllegalArgumentException.
     */
    internal fun loadKnownDevicesLocked(
        context: Context,
        shopId: Long
    ): List<CoreOnlineDeviceInfo> {
        val token = ShopDataScope.captureToken()
        require(token.shopId == shopId)
        val foreignSnSet = foreignSns(context, shopId)
        val cached = cachedKnownDevices
            ?.takeIf { cachedKnownDevicesShopId == shopId }
        if (cached != null) {
            // Re-filtered even on a cache hit because foreignSns can change between calls. Removed
            // rows are written out immediately.
            val filtered = cached.filterNot { it.sn in foreignSnSet }
            if (filtered.size != cached.size) {
                saveOnlineDevicesLocked(
                    context = context,
                    shopId = shopId,
                    devices = filtered,
                    persistForced = true
                )
            }
            return filtered
        }
        val raw = preferences(context, shopId)
            .getString(ScopedOnlineDevicesKey, "[]")
            .orEmpty()
        var corrupt = false
        val wrongShopIds = linkedMapOf<String, Long>()
        val parsed = runCatching {
            JSONArray(raw).let { array ->
                buildList {
                    for (index in 0 until array.length()) {
                        val row = array.optJSONObject(index) ?: continue
                        val sn = row.optString("sn").orEmpty()
                        val lastSeen = row.optLong("last_seen_millis")
                        if (sn.isBlank()) continue
                        val savedShopId = row.optLong("shop_id")
                        // A row with another shop id, including a missing one that optLong reads
                        // as 0, or with a foreign sn is dropped and marks the stored list for
                        // rewriting.
                        if (savedShopId != shopId || sn in foreignSnSet) {
                            corrupt = true
                            // Only positive foreign shop ids are collected for the observe call
                            // below.
                            if (savedShopId > 0L && savedShopId != shopId) {
                                wrongShopIds[sn] = savedShopId
                            }
                            CoreLogger.w(
                                tag = "DeviceShopCleanup",
                                message = "删除跨店设备缓存 currentShop=$shopId row=$row"
                            )
                            continue
                        }
                        val deviceId = row.optLong("device_id")
                        add(
                            CoreOnlineDeviceInfo(
                                shopId = savedShopId,
                                sn = sn,
                                deviceId = deviceId.takeIf { it > 0L },
                                ipText = row.optString("ip_text").orEmpty(),
                                lastSeenMillis = lastSeen,
                                displayName = row.optString("display_name").orEmpty()
                            )
                        )
                    }
                }
            }
        }
        // An unreadable cache is dropped in memory without being rewritten.
        if (parsed.isFailure) {
            wrongShopIds.clear()
            corrupt = false
        }
        val devices = parsed.getOrNull().orEmpty()
        // observe runs only for sns that have no valid row left in this shop's list.
        wrongShopIds
            .filterKeys { sn -> devices.none { it.sn == sn } }
            .forEach { (sn, wrongShopId) ->
                observe(context, token, sn, wrongShopId) {}
            }
        // Cached even when empty, so an empty or unreadable store is not parsed again for this
        // shop.
        cachedKnownDevices = devices
        cachedKnownDevicesShopId = shopId
        if (corrupt) {
            saveOnlineDevicesLocked(context, shopId, devices, persistForced = true)
        }
        return devices
    }

    /**
     * Caller must hold knownDevicesLock. Rows from another shop or with a foreign sn are dropped
     * before caching and writing.
     */
    private fun saveOnlineDevicesLocked(
        context: Context,
        shopId: Long,
        devices: List<CoreOnlineDeviceInfo>,
        persistForced: Boolean
    ) {
        val foreignSnSet = foreignSns(context, shopId)
        val safeDevices = devices.filter { it.shopId == shopId && it.sn !in foreignSnSet }
        val cached = cachedKnownDevices?.takeIf { cachedKnownDevicesShopId == shopId }
        // The comparison is positional and ignores lastSeenMillis, so reordering counts as a
        // change but a new timestamp alone does not.
        val changed = cached == null ||
            cached.size != safeDevices.size ||
            cached.indices.any { index ->
                val left = cached[index]
                val right = safeDevices[index]
                left.shopId != right.shopId ||
                    left.sn != right.sn ||
                    left.deviceId != right.deviceId ||
                    left.ipText != right.ipText ||
                    left.displayName != right.displayName
            }
        cachedKnownDevices = safeDevices
        cachedKnownDevicesShopId = shopId
        val now = SystemClock.elapsedRealtime()
        val persistWindowSafe =
            lastKnownDevicesPersistShopId != shopId ||
                now - lastKnownDevicesPersistElapsedMillis >= PersistIntervalMillis
        if (!persistForced && !changed && !persistWindowSafe) {
            return
        }
        val array = JSONArray().apply {
            safeDevices.forEach { device ->
                put(
                    JSONObject()
                        .put("shop_id", device.shopId)
                        .put("sn", device.sn)
                        .put("device_id", device.deviceId)
                        .put("ip_text", device.ipText)
                        .put("last_seen_millis", device.lastSeenMillis)
                        .put("display_name", device.displayName)
                )
            }
        }
        preferences(context, shopId).edit().putString(ScopedOnlineDevicesKey, array.toString()).apply()
        lastKnownDevicesPersistElapsedMillis = now
        lastKnownDevicesPersistShopId = shopId
    }

    private const val ScopedDevicePresenceKey = "device_presence"
    private const val ScopedOnlineDevicesKey = "online_devices"

    @Volatile
    var provider: ServerConnectionProvider? = null

    /**
     * Returns an empty list when no provider is set. onShopChanged runs at the start and again
     * after each check passes.
     */
    suspend fun loadRuntimeDevices(
        shopDataToken: ShopDataScopeToken,
        onShopChanged: () -> Unit
    ): List<CoreDeviceRuntimeInfo> {
        ShopDataScope.requireUnchanged(shopDataToken)
        onShopChanged()
        val deviceProvider = provider ?: return emptyList()
        // Captured once so the checks, including those run inside the IO block, test the caller's
        // job.
        val coroutineContext = currentCoroutineContext()
        loadRuntimeDevicesRequireCurrent(
            coroutineContext = coroutineContext,
            shopDataToken = shopDataToken,
            deviceProvider = deviceProvider,
            onShopChanged = onShopChanged
        )
        val requireCurrent: () -> Unit = {
            loadRuntimeDevicesRequireCurrent(
                coroutineContext = coroutineContext,
                shopDataToken = shopDataToken,
                deviceProvider = deviceProvider,
                onShopChanged = onShopChanged
            )
        }
        val app: PosApplication = deviceProvider.application
        requireCurrent()
        // Captured before switching to Dispatchers.IO, while still on the caller's context.
        val runtimeReadContext = OrderSyncTaskService.captureRuntimeReadContext(shopDataToken)
        return withContext(Dispatchers.IO) {
            // requireCurrent is handed to the snapshot loader so it can abort mid-load; the also
            // block checks once more before the result is returned.
            loadDeviceRuntimeSnapshot(app, shopDataToken, true, runtimeReadContext, requireCurrent)
        }.also {
            loadRuntimeDevicesRequireCurrent(
                coroutineContext = coroutineContext,
                shopDataToken = shopDataToken,
                deviceProvider = deviceProvider,
                onShopChanged = onShopChanged
            )
        }
    }

    /**
     * Throws IllegalStateException when no provider is set. Checks run before, during (through
     * requireCurrent) and after the provider call.
     */
    suspend fun recordDeviceTypeChange(
        sourceSn: String,
        body: String,
        shopDataToken: ShopDataScopeToken,
        onShopChanged: () -> Unit
    ) {
        val deviceProvider = provider ?: error("设备运行态未初始化")
        val coroutineContext = currentCoroutineContext()
        recordDeviceTypeChangeRequireCurrent(
            coroutineContext = coroutineContext,
            shopDataToken = shopDataToken,
            deviceProvider = deviceProvider,
            sourceSn = sourceSn,
            body = body,
            onShopChanged = onShopChanged
        )
        val requireCurrent: () -> Unit = {
            recordDeviceTypeChangeRequireCurrent(
                coroutineContext = coroutineContext,
                shopDataToken = shopDataToken,
                deviceProvider = deviceProvider,
                sourceSn = sourceSn,
                body = body,
                onShopChanged = onShopChanged
            )
        }
        deviceProvider.recordDeviceTypeChange(sourceSn, body, shopDataToken, requireCurrent)
        recordDeviceTypeChangeRequireCurrent(
            coroutineContext = coroutineContext,
            shopDataToken = shopDataToken,
            deviceProvider = deviceProvider,
            sourceSn = sourceSn,
            body = body,
            onShopChanged = onShopChanged
        )
    }

    /**
     * A provider must be installed even though the request goes through the sync manager. The
     * token is checked again after the IO call, so a result from a changed shop throws instead of
     * being returned.
     */
    suspend fun requestLocalDeviceTypeChange(
        body: String,
        shopDataToken: ShopDataScopeToken
    ): Boolean {
        ShopDataScope.requireUnchanged(shopDataToken)
        if (provider == null) error("设备运行态未初始化")
        val syncManager = OrderSyncTaskService.syncManager ?: error("同步链路未初始化")
        val source = OrderSyncTaskService.deviceTypeChangeSource(syncManager, shopDataToken)
        return withContext(Dispatchers.IO) {
            syncManager.requestDeviceTypeChange(source, body, shopDataToken)
        }.also { ShopDataScope.requireUnchanged(shopDataToken) }
    }

    /**
     * The order is coroutine still active, then token unchanged, then the same provider instance.
     * onShopChanged runs only when all three pass.
     */
    private fun loadRuntimeDevicesRequireCurrent(
        coroutineContext: CoroutineContext,
        shopDataToken: ShopDataScopeToken,
        deviceProvider: ServerConnectionProvider,
        onShopChanged: () -> Unit
    ) {
        coroutineContext.ensureActive()
        ShopDataScope.requireUnchanged(shopDataToken)
        // Compared by identity: reinstalling another provider instance cancels the call even if it
        // is equal.
        if (provider !== deviceProvider) {
            throw CancellationException("设备名单提供器已替换 token=$shopDataToken")
        }
        onShopChanged()
    }

    /**
     * Same checks in the same order as loadRuntimeDevicesRequireCurrent; the cancellation message
     * also carries sourceSn and body.
     */
    private fun recordDeviceTypeChangeRequireCurrent(
        coroutineContext: CoroutineContext,
        shopDataToken: ShopDataScopeToken,
        deviceProvider: ServerConnectionProvider,
        sourceSn: String,
        body: String,
        onShopChanged: () -> Unit
    ) {
        coroutineContext.ensureActive()
        ShopDataScope.requireUnchanged(shopDataToken)
        if (provider !== deviceProvider) {
            throw CancellationException("用途保存提供器已替换 token=$shopDataToken sourceSn=$sourceSn body=$body")
        }
        onShopChanged()
    }
}
