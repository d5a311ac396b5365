/*
 * Keeps a per-shop device directory for order sync. The master builds it by merging the last
 * stored snapshot, runtime device state and backend-confirmed names, then publishes it to shared
 * preferences and to the in-memory publication field. Readers prefer the in-memory publication for
 * the current shop and fall back to the stored JSON, and each read is bound to a check that throws
 * CancellationException once the shop scope or publication changes. Writes drop devices listed for
 * another shop and commit inside ShopDataScope.withUnchanged, so a shop switch stops them.
 * buildMaster uses stored backend names only after refreshMasterNames has saved them for the
 * current leader and epoch.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.sync.order.create
import android.content.Context
import android.content.SharedPreferences
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.device.CoreDeviceDirectory
import com.selvero.xyxpos.core.device.CoreDeviceOnlineStore
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo
import com.selvero.xyxpos.core.device.CoreDeviceUnbindStore
import com.selvero.xyxpos.core.device.foreignSns
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.BackendDeviceRecord
import com.selvero.xyxpos.core.network.BaseApiService
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.util.KeyedSuspendOperationGate
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

object DeviceDirectoryRepository {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("DeviceDirectoryRepository"))
    /**
     * Serialises master builds. masterSnapshot holds it only around buildMaster, so the network
     * name refresh runs outside the lock.
     */
    internal val mutex = Mutex()
    private var refreshJob: Job? = null
    internal val requests = KeyedSuspendOperationGate()
    private var receiverJob: Job? = null
    private var receiverScope: Pair<*, *>? = null
    @Volatile internal var sourceRevision: DeviceDirectorySourceRevision? = null
    /**
     * The current published directory. Every publish, prune or purge assigns a new ConnectionPool,
     * so readers detect a replacement by reference identity (!==), not by comparing contents.
     */
    @Volatile internal var publication: ConnectionPool =
        ConnectionPool(null, 7)
    @Volatile internal var lastDirectDevices: Set<String> =
        emptySet()
    /**
     * Preference-backed reads need this set. captureLocalDirectory returns an empty read context
     * while it is unset, and getSavedDevices fills it from the caller's application context.
     */
    lateinit var context: Context
    private const val TAG = "DeviceDirectory"

    suspend fun loadLocalDevices(): List<CoreDeviceRuntimeInfo> {
        // The token is captured before switching to IO, so the load is tied to the shop that was
        // current when the caller asked.
        val shopScopeToken = ShopDataScope.captureToken()
        return withContext(Dispatchers.IO) {
            CoreDeviceOnlineStore.loadRuntimeDevices(shopScopeToken) {}
        }
    }

    /**
     * DEVICE_DIRECTORY on the master: the directory snapshot of the requesting peer's shop (the
     * body names it), with the backend names refreshed first when the body asks for it.
     */
    internal suspend fun loadDeviceDirectory(shopScopeToken: ShopDataScopeToken, body: org.json.JSONObject): org.json.JSONObject {
        // Throws IllegalStateException when the requesting peer names a different shop than this
        // device's current scope.
        check(body.getLong("shopId") == shopScopeToken.shopId) { "设备资料请求店铺不匹配 token=$shopScopeToken body=$body" }
        return masterSnapshot(shopScopeToken, body.optBoolean("refreshNames")).json()
    }

    internal suspend fun masterSnapshot(
        shopScopeToken: ShopDataScopeToken,
        refreshNames: Boolean
    ): DeviceDirectorySnapshot {
        // Throws IllegalArgumentException when no directory leader is known; requireMaster then
        // confirms this device is that leader.
        val leader = requireNotNull(OrderSyncTaskService.deviceDirectoryLeader())
        requireMaster(shopScopeToken, leader)
        if (refreshNames) {
            refreshMasterNames(shopScopeToken, leader)
        }
        val snapshot = mutex.withLock {
            buildMaster(shopScopeToken, leader)
        }
        // After a refreshing build, the master role and cancellation are checked again before
        // queueing the pending local upload. No upload is scheduled if leadership changed during
        // the build.
        if (refreshNames) {
            requireMaster(shopScopeToken, leader)
            coroutineContext.ensureActive()
            DeviceLocalUploadManager.schedulePendingLocalDeviceUpload(context, scope = shopScopeToken)
        }
        return snapshot
    }

    internal fun captureLocalDirectory(
        shopScopeToken: ShopDataScopeToken
    ): DeviceDirectoryReadContext {
        ShopDataScope.requireUnchanged(shopScopeToken)
        // With no context there is nothing to read. The returned check only guards the shop scope.
        if (!::context.isInitialized) {
            return DeviceDirectoryReadContext(null, null, {
                ShopDataScope.requireUnchanged(shopScopeToken)
            })
        }
        // The publication is captured first; every later check compares against this exact
        // instance.
        val read = publication
        if (OrderSyncTaskService.currentLocalIsHost() == true) {
            val prefs = context.applicationContext.getSharedPreferences(
                CoreSyncEnvironment.preferencesName("master_device_directory"),
                Context.MODE_PRIVATE
            )
            val leader = OrderSyncTaskService.deviceDirectoryLeader()
            // Backend names are offered only when they were saved under the current leader's sn
            // and epoch; otherwise the host gets null and no backend list.
            val backend = if (leader != null && hasCurrentBackendSnapshot(prefs, shopScopeToken, leader)) {
                val names = JSON.parseArray(prefs.getString("names:${shopScopeToken.shopId}", "[]"))
                    .filterIsInstance<JSONObject>()
                backendDirectoryDevices(shopScopeToken.shopId, names)
            } else {
                null
            }
            val source = DeviceDirectoryReadContext(null, backend, {
                requireSamePublication(shopScopeToken, read)
            })
            // The read context is verified once before it is returned. A shop switch or a
            // publication made in between fails here instead of at first use.
            source.requireCurrent()
            return source
        }
        // Non-host path: the last snapshot is read, preferring the in-memory publication.
        val snapshot = readLastSnapshot(shopScopeToken) {
            requireSamePublication(shopScopeToken, read)
        }
        val latestPublication = publication
        // readLastSnapshot may itself publish a pruned copy, which replaces read. That is accepted
        // only when the new publication holds the same snapshot that was returned; any other
        // replacement throws.
        if (latestPublication !== read && latestPublication.snapshot != snapshot) {
            throw CancellationException(
                "设备目录读取来源已更新 token=$shopScopeToken"
            )
        }
        // Later checks are bound to latestPublication, so the prune done during this read does not
        // invalidate the returned context.
        return DeviceDirectoryReadContext(snapshot?.devices("", emptySet()), null, {
            requireSamePublication(shopScopeToken, latestPublication)
        })
    }

    // Fails when the shop scope changed or another publication replaced the one that was read.
    private fun requireSamePublication(
        shopScopeToken: ShopDataScopeToken,
        read: ConnectionPool
    ) {
        ShopDataScope.requireUnchanged(shopScopeToken)
        if (publication !== read) {
            throw CancellationException(
                "设备目录读取来源已更新 token=$shopScopeToken"
            )
        }
    }

    private fun hasCurrentBackendSnapshot(
        prefs: SharedPreferences,
        shopScopeToken: ShopDataScopeToken,
        leader: SyncLeaderFenceToken
    ): Boolean {
        // Example: names stored with namesEpoch 3 while the leader is at epoch 4 give false, so
        // buildMaster ignores them until refreshMasterNames saves names for epoch 4.
        val shopId = shopScopeToken.shopId
        return leader.shopId == shopId &&
            prefs.contains("names:$shopId") &&
            prefs.getString("namesLeader:$shopId", null) == leader.leaderSn &&
            prefs.getLong("namesEpoch:$shopId", 0L) == leader.epoch
    }

    private fun readLastSnapshot(
        shopScopeToken: ShopDataScopeToken,
        cachePlanner: () -> Unit
    ): DeviceDirectorySnapshot? {
        ShopDataScope.requireUnchanged(shopScopeToken)
        val shopId = shopScopeToken.shopId
        // The in-memory snapshot is used only when it belongs to this shop; after a shop switch
        // the stored JSON is read instead.
        publication.snapshot?.takeIf { it.shopId == shopId }?.let { current ->
            return pruneExcludedDevices(current, shopScopeToken, cachePlanner)
        }
        val prefs = context.applicationContext.getSharedPreferences(
            CoreSyncEnvironment.preferencesName("master_device_directory"),
            Context.MODE_PRIVATE
        )
        val cached = prefs.getString("snapshot:$shopId", null) ?: return null
        // A stored snapshot that fails to parse is treated as missing rather than failing the
        // read.
        val decoded = try {
            val json = org.json.JSONObject(cached)
            decode(json, shopId, json.getString("leader"), json.getLong("epoch"))
        } catch (error: Throwable) {
            // On the JVM, coroutine cancellation uses this same CancellationException type, so
            // cancellation passes through while parse errors are swallowed.
            if (error is CancellationException) throw error
            null
        }
        return decoded?.let { pruneExcludedDevices(it, shopScopeToken, cachePlanner) }
    }

    private suspend fun reconcileAbsentDeviceCaches(
        currentSns: Set<String>,
        shopScopeToken: ShopDataScopeToken,
        leader: SyncLeaderFenceToken,
        ensureCurrent: () -> Unit
    ) {
        ensureCurrent()
        // Without the unbind list it cannot tell which devices another flow is handling, so it
        // logs and returns without removing anything.
        val unbound = try {
            CoreDeviceUnbindStore.read(context, shopScopeToken.shopId)
                .mapTo(HashSet<String?>()) { it.getString("sn") }
        } catch (expected: CancellationException) {
            throw expected
        } catch (throwable: Exception) {
            CoreLogger.e(TAG, "成员清理未取得解绑责任，保留缓存 token=$shopScopeToken", throwable)
            return
        }
        val cached = LinkedHashSet<String>()

        // Each cache source is read on its own. A failing source is logged and skipped so the
        // others still count, but cancellation propagates.
        suspend fun collect(sourceId: String, read: suspend () -> Collection<String>) {
            try {
                ensureCurrent()
                cached.addAll(read())
            } catch (expected: CancellationException) {
                throw expected
            } catch (throwable: Exception) {
                CoreLogger.e(
                    TAG,
                    "成员缓存读取失败 token=$shopScopeToken source=$sourceId",
                    throwable
                )
            }
        }

        collect("directory") {
            readLastSnapshot(shopScopeToken, ensureCurrent)?.devices("", emptySet())?.map { it.sn }.orEmpty()
        }
        collect("roster") { DeviceLocalMemberCleanup.rosterSns(context, shopScopeToken) }
        collect("knownDevices") { DeviceLocalMemberCleanup.knownDeviceSns(context) }
        collect("pendingPurpose") { DeviceLocalMemberCleanup.pendingPurposeSns(context, shopScopeToken) }

        // Example: currentSns {A, B}, cached {A, C, D}, unbound {D}, leader L: only C is removed.
        // Blank sns, the leader, current members and unbound devices are always kept.
        cached.filter { sn ->
            !sn.isBlank() && sn != leader.leaderSn && sn !in currentSns && sn !in unbound
        }.forEach { sn ->
            ensureCurrent()
            // A failed removal is logged and the loop goes on to the next sn.
            try {
                DeviceLocalMemberCleanup.remove(context, shopScopeToken, sn)
            } catch (expected: CancellationException) {
                throw expected
            } catch (throwable: Exception) {
                CoreLogger.e(
                    TAG,
                    "后台成员已移除，运行缓存清理未完成 token=$shopScopeToken sn=$sn fence=$leader",
                    throwable
                )
            }
        }
    }

    /** The shop's devices as the backend lists them; rows without an id or sn are dropped. */
    internal suspend fun requestDevices(
        shopScopeToken: ShopDataScopeToken,
        ensureCurrent: () -> Unit,
        service: BaseApiService,
    ): List<BackendDeviceRecord> {
        // The currency check runs both before and after the backend call, because the shop or
        // caller state may change while the request is in flight.
        ensureCurrent()
        val listData = service.getKdsStalls(shopScopeToken.shopId)
        ShopDataScope.requireUnchanged(shopScopeToken)
        ensureCurrent()
        // Rows are kept with the sn exactly as the backend returns it; only null ids and blank sns
        // are removed.
        return listData.filter { it.id != null && !it.sn.isNullOrBlank() }
    }

    /** The devices of the shop's last stored directory, or none when there is none. */
    internal fun getSavedDevices(
        shopScopeToken: ShopDataScopeToken,
        context: Context,
        ensureCurrent: () -> Unit,
    ): List<CoreDeviceRuntimeInfo> {
        // The context is set only on first use; later calls reuse the stored application context.
        if (!this::context.isInitialized) this.context = context.applicationContext
        ensureCurrent()
        return readLastSnapshot(shopScopeToken, ensureCurrent)?.devices("", emptySet()).orEmpty()
    }

    internal fun requireMaster(
        shopScopeToken: ShopDataScopeToken,
        leader: SyncLeaderFenceToken
    ) {
        ShopDataScope.requireUnchanged(shopScopeToken)
        // Throws IllegalArgumentException when no runtime state exists, and IllegalStateException
        // when any condition fails: same leader token, role ready, this device is host, its sn is
        // the leader's, and the leader's shop is this scope.
        val sync = requireNotNull(OrderSyncTaskService.currentLocalRuntimeState())
        check(
            OrderSyncTaskService.deviceDirectoryLeader() == leader &&
                sync.roleReady &&
                sync.isHost == true &&
                sync.sn == leader.leaderSn &&
                leader.shopId == shopScopeToken.shopId
        )
    }

    private suspend fun buildMaster(
        shopScopeToken: ShopDataScopeToken,
        leader: SyncLeaderFenceToken
    ): DeviceDirectorySnapshot {
        // The caller's context is captured because the non-suspending callbacks passed to readers
        // and publish cannot reach coroutineContext themselves.
        val callerContext = coroutineContext
        requireMaster(shopScopeToken, leader)
        val sync = requireNotNull(OrderSyncTaskService.currentLocalRuntimeState())
        val directoryPrefs = context.applicationContext.getSharedPreferences(
            CoreSyncEnvironment.preferencesName("master_device_directory"),
            Context.MODE_PRIVATE
        )
        val backendEntries = JSON.parseArray(directoryPrefs.getString("names:${shopScopeToken.shopId}", "[]"))
            .filterIsInstance<JSONObject>()
        // Existing devices come from the last snapshot, already pruned of devices listed for
        // another shop.
        val existing = readLastSnapshot(shopScopeToken) { callerContext.ensureActive() }
            ?.devices(sync.sn, emptySet()) ?: emptyList()
        val runtimeDevices = loadDeviceRuntimeSnapshot(
            context,
            shopScopeToken,
            false,
            OrderSyncTaskService.captureRuntimeReadContext(shopScopeToken),
        ) { callerContext.ensureActive() }
        val foreignShopSns = foreignSns(context, shopScopeToken.shopId)
        val existingBySn = existing.associateBy { it.sn }
        // Backend devices carry no address of their own, so each takes ipText from the existing
        // entry with the same sn, or an empty string.
        val backendDevices = backendDirectoryDevices(shopScopeToken.shopId, backendEntries)
            .map { device ->
                device.copy(ipText = existingBySn[device.sn]?.ipText ?: "")
            }
        val merged = mergeDeviceDirectory(existing, runtimeDevices, foreignShopSns)
        // Backend devices take part only when the stored names match this leader and epoch.
        // Devices listed for another shop are filtered again after the merge.
        val snapshot = mergeBackendDeviceDirectory(
            if (hasCurrentBackendSnapshot(directoryPrefs, shopScopeToken, leader)) backendDevices else null,
            merged
        ).filterNot { it.sn in foreignShopSns }
            .map { device ->
                val backendDevice = device.sn == leader.leaderSn
                val sn = device.sn
                val id = device.deviceId
                // singleOrNull returns null when two entries match, so duplicate backend rows
                // leave the device's current name unchanged. An id is required to match only when
                // the device has one.
                val backendEntry = backendEntries.singleOrNull { entry ->
                    !sn.isBlank() && entry.getString("sn") == sn &&
                        (id == null || entry.getLong("id") == id)
                }
                val backendName = backendEntry?.getString("name")?.trim()?.takeIf { it.isNotBlank() }
                device.copy(
                    displayName = backendName ?: device.displayName,
                    isHost = when {
                        backendDevice -> true
                        device.isHost != null -> false
                        else -> null
                    }
                )
            }
        // Scope and leadership are checked again after the slow reads, before the snapshot is
        // stamped with this leader's epoch and sn.
        ShopDataScope.requireUnchanged(shopScopeToken)
        check(
            OrderSyncTaskService.deviceDirectoryLeader() == leader &&
                OrderSyncTaskService.currentLocalIsHost() == true
        )
        val result = create(
            shopScopeToken.shopId,
            leader.epoch,
            leader.leaderSn,
            snapshot
        )
        publish(result, shopScopeToken, leader) { callerContext.ensureActive() }
        return result
    }

    /**
     * Synchronized on the object, so concurrent prunes cannot interleave their preference writes
     * and publication assignments.
     */
    @Synchronized
    internal fun pruneExcludedDevices(
        snapshot: DeviceDirectorySnapshot,
        shopScopeToken: ShopDataScopeToken,
        cachePlanner: () -> Unit
    ): DeviceDirectorySnapshot? {
        ShopDataScope.requireUnchanged(shopScopeToken)
        val shopId = shopScopeToken.shopId
        require(shopId == snapshot.shopId)
        val excluded = foreignSns(context, shopId)
        val complete = snapshot.devices("", emptySet())
        val retained = complete.filterNot { it.sn in excluded }
        // When nothing is excluded, the same instance is returned and nothing is written or
        // published.
        if (retained.size == complete.size) return snapshot
        // Example: devices {L, A, B} with B excluded give {L, A}. If the leader L itself is
        // excluded, the whole stored snapshot is removed and null is published.
        val replacement = if (snapshot.leader in excluded) null else {
            create(
                snapshot.shopId,
                snapshot.epoch,
                snapshot.leader,
                retained
            )
        }
        val prefs = context.applicationContext.getSharedPreferences(
            CoreSyncEnvironment.preferencesName("master_device_directory"),
            Context.MODE_PRIVATE
        )
        val edit = prefs.edit()
        if (replacement == null) edit.remove("snapshot:${snapshot.shopId}")
        else edit.putString(
            "snapshot:${snapshot.shopId}",
            replacement.json().toString()
        )
        // The commit and the publication swap happen only while the scope is unchanged and
        // cachePlanner has not thrown, so a stale caller writes nothing. commit() writes
        // synchronously.
        ShopDataScope.withUnchanged(shopScopeToken) {
            cachePlanner()
            edit.commit()
            publication = ConnectionPool(replacement, 7)
        }
        return replacement
    }

    /**
     * Drops the devices of [snSet] from [scope]'s directory, in memory and in its stored copy, as
     * [pruneExcludedDevices] drops those listed for another shop; without the leader the
     * directory is dropped.
     */
    internal fun purgeDevicesBySnInScope(scope: ShopDataScopeToken, snSet: Set<String>) {
        // readLastSnapshot first drops devices listed for another shop, then the given sns are
        // removed. When neither removes anything, nothing is written.
        val snapshot = readLastSnapshot(scope) {} ?: return
        val complete = snapshot.devices("", emptySet())
        val retained = complete.filterNot { it.sn in snSet }
        if (retained.size == complete.size) return
        val replacement = if (snapshot.leader in snSet) null else {
            create(snapshot.shopId, snapshot.epoch, snapshot.leader, retained)
        }
        val edit = context.applicationContext.getSharedPreferences(
            CoreSyncEnvironment.preferencesName("master_device_directory"),
            Context.MODE_PRIVATE
        ).edit()
        if (replacement == null) edit.remove("snapshot:${snapshot.shopId}")
        else edit.putString("snapshot:${snapshot.shopId}", replacement.json().toString())
        // Unlike publish, no cachePlanner check runs and no change notification is sent after the
        // swap.
        ShopDataScope.withUnchanged(scope) {
            edit.commit()
            publication = ConnectionPool(replacement, 7)
        }
    }

    internal fun publish(
        snapshot: DeviceDirectorySnapshot,
        shopScopeToken: ShopDataScopeToken,
        leader: SyncLeaderFenceToken,
        cachePlanner: () -> Unit
    ) {
        ShopDataScope.requireUnchanged(shopScopeToken)
        require(shopScopeToken.shopId == snapshot.shopId)
        // A null result means the leader was excluded. The prune has already removed the stored
        // snapshot, so nothing more is written.
        val current = pruneExcludedDevices(snapshot, shopScopeToken, cachePlanner) ?: return
        // An equal snapshot is neither rewritten nor announced.
        if (publication.snapshot == current) return
        val prefs = context.applicationContext.getSharedPreferences(
            CoreSyncEnvironment.preferencesName("master_device_directory"),
            Context.MODE_PRIVATE
        )
        val edit = prefs.edit().putString("snapshot:${current.shopId}", current.json().toString())
        // The leader is rechecked inside the scope guard, so a leadership change between build and
        // publish cancels the write.
        ShopDataScope.withUnchanged(shopScopeToken) {
            check(OrderSyncTaskService.deviceDirectoryLeader() == leader)
            cachePlanner()
            edit.commit()
            publication = ConnectionPool(current, 7)
        }
        // Listeners are notified only after the commit and the swap have both completed.
        CoreDeviceDirectory.notifyChanged()
    }

    suspend fun refreshMasterNames(
        shopScopeToken: ShopDataScopeToken,
        leader: SyncLeaderFenceToken
    ) {
        requireMaster(shopScopeToken, leader)
        // runCatching also catches cancellation, so onFailure rethrows it explicitly.
        runCatching {
            val service = CoreNetwork.createService(BaseApiService::class.java)
            // The saved names are tagged with the leader's sn and epoch; hasCurrentBackendSnapshot
            // accepts them only for that same leader. apply() writes asynchronously, after a final
            // master check.
            val saveNames = { confirmedJson: JSONArray ->
                requireMaster(shopScopeToken, leader)
                val shopId = shopScopeToken.shopId
                context.applicationContext
                    .getSharedPreferences(
                        CoreSyncEnvironment.preferencesName("master_device_directory"),
                        Context.MODE_PRIVATE
                    )
                    .edit()
                    .putString("names:$shopId", confirmedJson.toString())
                    .putString("namesLeader:$shopId", leader.leaderSn)
                    .putLong("namesEpoch:$shopId", leader.epoch)
                    .apply()
            }
            withContext(Dispatchers.IO) {
                val listData = service.getKdsStalls(shopScopeToken.shopId)
                ShopDataScope.requireUnchanged(shopScopeToken)
                // Example: a row {id=5, sn=" K1 ", name=null} is stored as {id:5, sn:"K1",
                // name:""}. Rows without an id or with a blank sn are skipped.
                val confirmedJson = JSONArray().apply {
                    listData.forEach { device ->
                        val id = device.id ?: return@forEach
                        val number = device.sn?.trim()?.takeIf(String::isNotBlank) ?: return@forEach
                        add(
                            JSONObject().apply {
                                put("id", id)
                                put("sn", number)
                                put("name", device.name?.trim().orEmpty())
                            }
                        )
                    }
                }
                saveNames(confirmedJson)
                listData
            }
        }.onFailure { error ->
            if (error is CancellationException) throw error
            // On failure the previously saved names stay in place and the build carries on with
            // them.
            CoreLogger.e(TAG, "主机刷新设备名称失败，保留已确认名称 shopId=${shopScopeToken.shopId}", error)
        }
    }

}
