/*
 * Persists one device binding record (serial, name, type, host flag, bound shop id, local flag) in
 * a private SharedPreferences file, together with a JSON list of locally registered devices, a set
 * of shops awaiting rebind cleanup, and a deactivation intent. Saves and clears run inside
 * ShopDataScope generation checks. Under boundShopIdSnapshotLock they write the preferences,
 * update the in-memory bound shop snapshot and bump assignmentRevision. After a committed change,
 * notifyBoundShopChanged copies that revision into completedAssignmentRevision, and a non-local
 * save removes the same serial from the local device list. CompleteRebindCleanup takes the same
 * lock and file to drop a shop from the pending cleanup set.
 */
package com.selvero.xyxpos.ordersystem.device

import android.content.Context
import android.content.SharedPreferences

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.foreignSns
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 设备绑定信息本地存储。
 *
 * - 提供设备绑定信息的持久化读写
 * - 管理当前店铺的本地已登记设备列表
 * - 维护已绑定店铺ID的内存快照
 * - 通过 [assignmentRevision] 通知绑定变化
 */
object DeviceBindingStore {
    /**
     * Read without the lock on the fast path of initializeBoundShopIdSnapshot, so it is volatile;
     * once true, the snapshot is only changed by save and clear commits.
     */
    @Volatile
    internal var boundShopIdSnapshotInitialized = false
    /**
     * Bound shop id cached from preferences; null when there is no serial, the binding is not
     * true, or (on first load) the binding is stored as local.
     */
    @Volatile
    internal var boundShopIdSnapshot: Long? = null
    /**
     * Revision copied by notifyBoundShopChanged; it stays behind assignmentRevision when a commit
     * counts as unchanged or when the copy throws.
     */
    @Volatile
    var completedAssignmentRevision: Long = 0L
    /**
     * Guards the snapshot, the preference writes that must match it and the revision bump;
     * CompleteRebindCleanup also takes it.
     */
    val boundShopIdSnapshotLock = Any()
    /**
     * Incremented by one on every committed clear and on every save commit, including saves judged
     * unchanged.
     */
    private val mutableAssignmentRevision = MutableStateFlow(0L)
    /** 绑定关系变化版本号。 */
    val assignmentRevision: StateFlow<Long> = mutableAssignmentRevision

    /**
     * Records, before a rebind and its data cleanup, that the device leaves [oldShopId] for
     * [newShopId] (whether the shop changed, and when); the next intent replaces it.
     */
    fun recordDeactivationIntent(
        context: Context,
        shopChanged: Boolean,
        oldShopId: Long?,
        newShopId: Long,
        deactivatedAtMs: Long,
    ) {
        // The intent is a single JSON string under one key, so each call overwrites the previous
        // intent.
        val intent = com.alibaba.fastjson.JSONObject().apply {
            put("shopChanged", shopChanged)
            put("oldShopId", oldShopId)
            put("newShopId", newShopId)
            put("deactivatedAtMs", deactivatedAtMs)
        }
        // Uses a synchronous commit, so a failed write throws IllegalStateException before the
        // caller goes on to clean up data.
        check(
            context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_DEACTIVATION_INTENT, intent.toJSONString())
                .commit()
        ) { "设备换店意图保存失败 intent=$intent" }
    }

    /** 在指定绑定世代内读取待清理的换店店铺集合。 */
    fun pendingRebindCleanupShops(context: Context, expectedBindingGeneration: Long): Set<Long> =
        ShopDataScope.withActiveBindingGeneration(expectedBindingGeneration) {
            // The read runs inside withActiveBindingGeneration with the caller's generation, which
            // ties the returned set to that binding.
            readRebindCleanupShops(
                context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            )
        }

    /**
     * 清除当前绑定店铺，提交成功后发出绑定变化通知。
     */
    fun clearBoundShop(
        context: Context,
        expectedGeneration: Long,
        assignmentGuard: () -> Unit
    ): DeviceBindingClearResult {
        // Set inside the commit block and read after it, to decide whether the local device list
        // belonged to a previously bound shop.
        var previousShopId: Long? = null
        val result = ShopDataScope.commitWithGeneration(
            expectedGeneration,
            {
                // The guard can only veto by throwing; otherwise the lambda answers true, so a
                // clear always counts as a change.
                assignmentGuard()
                true
            }
        ) {
            // Reading the snapshot, removing the keys and bumping the revision under one lock
            // keeps a concurrent save from interleaving.
            synchronized(boundShopIdSnapshotLock) {
                previousShopId = boundShopIdSnapshot
                // Only the binding keys are removed; the local device list, pending cleanup set
                // and deactivation intent stay, and commit reports whether the disk write
                // succeeded.
                val committed = context.applicationContext
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .remove(KEY_SN)
                    .remove(KEY_NAME)
                    .remove(KEY_TYPE)
                    .remove(KEY_HOST)
                    .remove(KEY_BIND)
                    .remove(KEY_ID)
                    .remove(KEY_BOUND_SHOP_ID)
                    .remove(KEY_SHOP_NAME)
                    .remove(KEY_IS_LOCAL)
                    .commit()
                // A failed commit leaves the snapshot and revision untouched, so memory keeps
                // matching what is on disk.
                if (committed) {
                    boundShopIdSnapshot = null
                    boundShopIdSnapshotInitialized = true
                    mutableAssignmentRevision.value = mutableAssignmentRevision.value + 1L
                }
                // Reports the coordinator's generation as seen inside the commit, and the caller
                // later uses it to scope the follow-up work.
                DeviceBindingClearResult(
                    ShopDataScope.bindingCoordinator.generation,
                    committed
                )
            }
        }
        if (result.committed) {
            ShopDataScope.withActiveBindingGeneration(result.generation) {
                // The local device list is dropped only when a remote shop was bound; it uses an
                // asynchronous apply.
                if (previousShopId != null) {
                    context.applicationContext
                        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                        .edit()
                        .remove(KEY_LOCAL_DEVICES)
                        .apply()
                }
            }
            // A committed clear always notifies with changed = true and no current shop.
            notifyBoundShopChanged(
                previousShopId = previousShopId,
                currentShopId = null,
                changed = true,
                generation = result.generation
            )
        }
        return result
    }

    /**
     * 初始化已绑定店铺ID的内存快照。
     * 幂等操作，之后通过 [save] 方法实时更新快照。
     */
    fun initializeBoundShopIdSnapshot(context: Context) {
        // Double-checked: the unlocked test skips the lock once initialized, and the locked test
        // stops a second thread from reloading.
        if (boundShopIdSnapshotInitialized) return
        synchronized(boundShopIdSnapshotLock) {
            if (boundShopIdSnapshotInitialized) return
            val prefs = context.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val sn = prefs.getString(KEY_SN, null)
            val hasSn = sn != null && sn.isNotBlank()
            // Null when bind was never stored, which does not count as bound.
            val bind = if (prefs.contains(KEY_BIND)) prefs.getBoolean(KEY_BIND, false) else null
            // 只有明确保存为非本地的绑定才参与快照
            val isRemote = prefs.contains(KEY_IS_LOCAL) && !prefs.getBoolean(KEY_IS_LOCAL, true)
            // A missing or non-positive stored shop id becomes null.
            val deptId = prefs.getLong(KEY_BOUND_SHOP_ID, 0L).takeIf { it > 0L }
            // Example: serial "A1", bind true, is_local false, dept_id 12 gives 12; if is_local is
            // absent, isRemote is false and the snapshot is null.
            boundShopIdSnapshot = if (hasSn && bind == true && isRemote) deptId else null
            boundShopIdSnapshotInitialized = true
        }
    }

    /** Throws when this device's serial number is no longer [deviceSn], the one a write was made for. */
    fun requireDeviceSnOrigin(deviceSn: String) {
        // Compares the cached serial by exact string equality; a mismatch throws
        // IllegalStateException.
        check(DeviceIdentifierUtils.cachedDeviceSn() == deviceSn) { "设备绑定身份已变化，请重试" }
    }

    /** 读取本地缓存的设备绑定信息。 */
    fun load(context: Context): DeviceRemoteInfo? {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing or blank serial means there is no binding record.
        val sn = prefs.getString(KEY_SN, null)?.takeIf { it.isNotBlank() } ?: return null
        // Default -1 and any non-positive value map to null.
        val storedDeptId = prefs.getLong(KEY_BOUND_SHOP_ID, -1L).takeIf { it > 0L }
        val hasBind = prefs.contains(KEY_BIND)
        val bindFromStore = prefs.getBoolean(KEY_BIND, false)
        val persistedBind = if (hasBind) bindFromStore else null
        // A record marked bound without a shop id is rejected as a whole and logged, rather than
        // returned half-filled.
        if (persistedBind == true && storedDeptId == null) {
            CoreLogger.w("ShopContext", "binding_load_rejected sn=$sn reason=missing_shop_id")
            return null
        }
        // Absent id and shop id become null, absent host and bind stay null, and an absent
        // is_local reads as true.
        return DeviceRemoteInfo(
            id = prefs.getLong(KEY_ID, -1L).takeIf { it > 0L },
            sn = sn,
            name = prefs.getString(KEY_NAME, "").orEmpty(),
            type = prefs.getString(KEY_TYPE, "").orEmpty(),
            bind = persistedBind,
            host = if (prefs.contains(KEY_HOST)) prefs.getBoolean(KEY_HOST, false) else null,
            deptId = storedDeptId,
            shopName = prefs.getString(KEY_SHOP_NAME, "").orEmpty(),
            isLocal = prefs.getBoolean(KEY_IS_LOCAL, true)
        )
    }

    /** 按字段严格读取已保存的绑定信息，未保存的字段为空。 */
    fun loadStrictFieldSnapshot(context: Context): DeviceBindingFieldSnapshot? {
        val prefs = context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Unlike load, a blank serial still yields a snapshot; only an absent serial key returns
        // null.
        if (!prefs.contains(KEY_SN)) {
            return null
        }
        // Each field is null when its key is absent; is_local absent gives null here, where load
        // reads it as true.
        return DeviceBindingFieldSnapshot(
            deviceId = prefs.getLong(KEY_ID, -1L).takeIf { prefs.contains(KEY_ID) && it > 0L },
            sn = prefs.getString(KEY_SN, null),
            name = prefs.getString(KEY_NAME, null),
            type = prefs.getString(KEY_TYPE, null),
            bind = if (prefs.contains(KEY_BIND)) prefs.getBoolean(KEY_BIND, false) else null,
            host = if (prefs.contains(KEY_HOST)) prefs.getBoolean(KEY_HOST, false) else null,
            shopId = prefs.getLong(KEY_BOUND_SHOP_ID, -1L).takeIf { prefs.contains(KEY_BOUND_SHOP_ID) && it > 0L },
            isLocal = if (prefs.contains(KEY_IS_LOCAL)) prefs.getBoolean(KEY_IS_LOCAL, false) else null
        )
    }

    /** 读取当前店铺已绑定的本地登记设备，并清理跨店登记。 */
    fun loadLocalDevices(context: Context): List<DeviceRemoteInfo> {
        // The active shop scope comes first, then the stored binding's shop; with neither, the
        // result is empty.
        val shopId = ShopDataScope.currentShopIdOrNull()
            ?: load(context)?.deptId
            ?: return emptyList()
        val prefs = context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY_LOCAL_DEVICES, "[]").orEmpty()
        // Any parse or processing failure yields an empty list, and the stored list is then left
        // as it was.
        return runCatching {
            val rawJson = JSON.parseArray(raw) ?: JSONArray()
            // The token is kept only when it belongs to the same shop, so pruning is written back
            // only within that scope.
            val capturedToken = ShopDataScope.captureTokenOrNull()
                ?.takeIf { it.shopId == shopId }
            val foreignDeviceSns = foreignSns(context, shopId)
            val kept = JSONArray()
            val boundDevices = buildList {
                for (index in 0 until rawJson.size) {
                    // Null entries are skipped and also left out of kept, so a rewrite removes
                    // them.
                    val item = rawJson.getJSONObject(index) ?: continue
                    val device = withUploadState(toDeviceRemoteInfo(item))
                    // Entries of another shop, or whose serial foreignSns reports, are dropped;
                    // this shop's unbound entries stay stored but are not returned.
                    if (device.deptId != shopId || device.sn in foreignDeviceSns) {
                        CoreLogger.w(
                            "DeviceBinding",
                            "删除跨店本地登记 shopId=$shopId device=$item"
                        )
                    } else {
                        kept.add(item)
                        if (device.bind == true) {
                            add(device)
                        }
                    }
                }
            }
            // Example: three stored entries with one for shop 7 while the shop is 5 keeps two, and
            // the list is rewritten under withUnchanged.
            if (capturedToken != null && kept.size != rawJson.size) {
                ShopDataScope.withUnchanged(capturedToken) {
                    context.applicationContext
                        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                        .edit()
                        .putString(KEY_LOCAL_DEVICES, kept.toJSONString())
                        .apply()
                }
            }
            boundDevices
        }.getOrDefault(emptyList())
    }

    /** 保存本地登记设备列表。 */
    fun saveLocalDevices(context: Context, devices: List<DeviceRemoteInfo>) {
        // Replaces the whole stored list with the given devices, written asynchronously with
        // apply.
        val array = JSONArray().apply {
            devices.forEach { add(it.toJsonObject()) }
        }
        context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LOCAL_DEVICES, array.toJSONString())
            .apply()
    }

    /**
     * 把待上报设备写入本地已登记设备列表。
     */
    fun upsertLocalDevice(context: Context, device: DeviceRemoteInfo) {
        val deviceShopId = device.deptId
        val currentShopId = ShopDataScope.requireCurrentShopId()
        // require throws IllegalArgumentException, as does the shop mismatch below.
        require(device.bind == true) { "待上报设备缺少明确绑定状态" }
        if (deviceShopId == null || deviceShopId != currentShopId) {
            throw IllegalArgumentException(
                "待上报设备店铺与当前店铺不一致：expected=$currentShopId, actual=$deviceShopId"
            )
        }

        // loadLocalDevices returns only bound entries of the current shop, so writing back also
        // drops that shop's stored unbound entries.
        val devices = loadLocalDevices(context).toMutableList()
        val next = withUploadState(device)
        // The first entry whose serial matches exactly is replaced; with no match the device is
        // appended.
        val index = devices.indexOfFirst { existing ->
            existing.sn.deviceSnMatchesExactly(next.sn)
        }
        if (index >= 0) {
            devices[index] = next
        } else {
            devices.add(next)
        }
        saveLocalDevices(context, devices)
    }

    /** 保存已绑定设备信息，并在绑定变化时发出通知。 */
    fun save(
        context: Context,
        info: DeviceRemoteInfo,
        isLocal: Boolean,
        skipShopCheck: Boolean = false,
        forceWrite: Boolean = false,
        rebindAllowed: Boolean,
        token: ShopDataScopeToken? = null,
        expectedGeneration: Long? = token?.generation,
        rebindCleanupShopId: Long? = null,
        beforeCommit: () -> Unit = {}
    ): ShopDataScopeToken =
        saveInternal(
            context,
            info,
            isLocal,
            skipShopCheck,
            forceWrite,
            rebindAllowed,
            token,
            expectedGeneration,
            rebindCleanupShopId,
            beforeCommit
        )

    /**
     * applyWrites wraps the final commit or apply, and by default it just runs it; the other
     * parameters follow save.
     */
    internal fun saveInternal(
        context: Context,
        device: DeviceRemoteInfo,
        isLocal: Boolean,
        skipShopCheck: Boolean,
        forceWrite: Boolean,
        rebindAllowed: Boolean,
        token: ShopDataScopeToken?,
        expectedGeneration: Long? = token?.generation,
        rebindCleanupShopId: Long? = null,
        beforeCommit: () -> Unit = {},
        applyWrites: (() -> Unit) -> Unit = { it() }
    ): ShopDataScopeToken {
        // Unbinding goes through clearBoundShop, so this path always writes bind = true.
        require(device.bind == true) {
            "普通设备保存只接受明确已绑定状态，解绑必须使用专用清理入口"
        }
        // Loads the snapshot first, because both checkChanged and commitBlock compare against it.
        initializeBoundShopIdSnapshot(context)
        val currentShopId = ShopDataScope.currentShopIdOrNull()
        val deptId = requireNotNull(device.deptId?.takeIf { it > 0L }) {
            "已绑定设备缺少有效店铺编号，拒绝保存"
        }
        // skipShopCheck lets a rebind to a different shop pass both this check and the one under
        // the lock.
        if (!skipShopCheck && currentShopId != null && deptId != currentShopId) {
            throw IllegalArgumentException(
                "设备店铺与当前店铺不一致，拒绝保存：expected=$currentShopId, actual=$deptId"
            )
        }
        val appliedDevice = device.copy(deptId = deptId)
        CoreLogger.i(
            "ShopContext",
            "binding_save deptId=$deptId sn=${device.sn} type=${device.type} isLocal=$isLocal"
        )
        val prefs = context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The editor is filled now, but its writes are made only inside commitBlock after the
        // generation checks.
        val editor = prefs.edit()
            .putString(KEY_SN, appliedDevice.sn)
            .putString(KEY_NAME, appliedDevice.name)
            .putString(KEY_TYPE, device.type)
            .putString(KEY_SHOP_NAME, appliedDevice.shopName)
            .putBoolean(KEY_IS_LOCAL, isLocal)
        // Given the require above, this always stores true.
        appliedDevice.bind?.let { editor.putBoolean(KEY_BIND, it) } ?: editor.remove(KEY_BIND)
        appliedDevice.host?.let { editor.putBoolean(KEY_HOST, it) } ?: editor.remove(KEY_HOST)
        appliedDevice.id?.takeIf { it > 0L }?.let { editor.putLong(KEY_ID, it) } ?: editor.remove(KEY_ID)
        appliedDevice.deptId?.takeIf { it > 0L }?.let { editor.putLong(KEY_BOUND_SHOP_ID, it) }
            ?: editor.remove(KEY_BOUND_SHOP_ID)
        // A blank serial leaves no bound shop even with a valid deptId; isLocal is not considered
        // here, unlike on first load.
        val nextBoundShop =
            if (appliedDevice.sn.isNotBlank() && appliedDevice.bind == true) deptId else null
        // Set by checkChanged. Example: with snapshot 12 equal to the next shop, stored " A1" vs
        // "A1" (equal after trim), bind true, stored id 3 and new id null, the save is unchanged
        // and no notification follows.
        var changed = false
        var savedToken: ShopDataScopeToken? = null
        // 与已保存的绑定比较，决定本次提交是否推进绑定世代
        val checkChanged: () -> Boolean = {
            beforeCommit()
            val storedSn = prefs.getString(KEY_SN, null) ?: ""
            val storedBind =
                if (prefs.contains(KEY_BIND)) prefs.getBoolean(KEY_BIND, false) else null
            val storedId = prefs.getLong(KEY_ID, 0L).takeIf { prefs.contains(KEY_ID) && it > 0L }
            val unchanged = !forceWrite &&
                boundShopIdSnapshot == nextBoundShop &&
                storedSn.trim() == appliedDevice.sn.trim() &&
                storedBind == appliedDevice.bind &&
                (storedId == null || appliedDevice.id == null || storedId == appliedDevice.id)
            changed = !unchanged
            changed
        }
        // Runs under the lock after the generation check and returns the (previous, next) bound
        // shop pair for notification.
        val commitBlock: () -> Pair<Long?, Long?> = {
            synchronized(boundShopIdSnapshotLock) {
                val previousShopId = boundShopIdSnapshot
                // Example: a snapshot of 12 and a deptId of 15 without skipShopCheck throws,
                // because another shop was bound during the save.
                if (!skipShopCheck && previousShopId != null && deptId != previousShopId) {
                    throw IllegalArgumentException(
                        "设备店铺在保存期间已切换，拒绝覆盖新店绑定：expected=$previousShopId, actual=$deptId"
                    )
                }
                if (rebindCleanupShopId != null) {
                    // A cleanup shop is accepted only with a positive id and rebindAllowed,
                    // otherwise IllegalArgumentException.
                    require(rebindCleanupShopId > 0L && rebindAllowed)
                    // Merged into the existing set in the same editor, so the new binding and the
                    // cleanup record are committed together.
                    val updated = readRebindCleanupShops(prefs) + rebindCleanupShopId
                    editor.putStringSet(
                        KEY_PENDING_REBIND_CLEANUP_SHOPS,
                        updated.map { it.toString() }.toSet()
                    )
                }
                applyWrites {
                    // Rebinds need a synchronous commit whose failure throws before the snapshot
                    // changes; plain saves use apply and update the snapshot before the disk write
                    // finishes.
                    if (rebindAllowed) {
                        check(editor.commit())
                    } else {
                        editor.apply()
                    }
                }
                // Set only after the writes; savedToken records the scope as it stands right after
                // this commit.
                boundShopIdSnapshot = nextBoundShop
                boundShopIdSnapshotInitialized = true
                savedToken = ShopDataScope.captureToken()
                mutableAssignmentRevision.value = mutableAssignmentRevision.value + 1L
                Pair(previousShopId, nextBoundShop)
            }
        }
        // Three paths: an expected generation without a token, neither (locked by hand here), or a
        // token.
        val bindingChange: Pair<Long?, Long?> = if (token == null && expectedGeneration != null) {
            ShopDataScope.commitWithGeneration(expectedGeneration, checkChanged) { commitBlock() }
        } else if (token == null) {
            val coordinator = ShopDataScope.bindingCoordinator
            coordinator.bindingWriteLock.lock()
            try {
                // The published generation advances only when the save changes the binding.
                if (checkChanged()) {
                    coordinator.advancePublishedGeneration()
                }
                val generation = coordinator.generation
                try {
                    commitBlock()
                } finally {
                    // The generation state is published even when commitBlock throws.
                    ShopDataScope._bindingGenerationState.value = generation
                }
            } finally {
                coordinator.bindingWriteLock.unlock()
            }
        } else {
            ShopDataScope.commitWithGeneration(token, checkChanged) { commitBlock() }
        }
        // savedToken is set only by commitBlock, so if the block did not run, this throws
        // IllegalStateException.
        val committedToken = checkNotNull(savedToken)
        notifyBoundShopChanged(
            previousShopId = bindingChange.first,
            currentShopId = bindingChange.second,
            changed = changed,
            generation = committedToken.generation
        )
        // A remote save removes the same serial from the local list, scoped to the committed
        // generation.
        ShopDataScope.withActiveBindingGeneration(committedToken.generation) {
            if (!isLocal) {
                removeLocalDevice(context, appliedDevice.sn)
            }
        }
        return committedToken
    }

    /**
     * Saves the backend's binding for a rebind: when the shop changed, the old shop is recorded as
     * pending rebind cleanup in the same commit (read back through [pendingRebindCleanupShops]);
     * [assignmentGuard] runs before the commit.
     */
    fun rebindShopForCleanup(
        context: Context,
        remoteInfo: DeviceRemoteInfo,
        shopChanged: Boolean,
        oldShopId: Long?,
        expectedGeneration: Long,
        assignmentGuard: () -> Unit
    ): ShopDataScopeToken =
        save(
            context,
            remoteInfo,
            isLocal = remoteInfo.isLocal,
            skipShopCheck = shopChanged,
            rebindAllowed = true,
            expectedGeneration = expectedGeneration,
            rebindCleanupShopId = oldShopId?.takeIf { shopChanged },
            beforeCommit = assignmentGuard
        )

    /** 完成指定店铺的换店清理：从待清理集合中移除该店铺。 */
    fun completeRebindCleanup(context: Context, shopId: Long) {
        // Delegates to CompleteRebindCleanup, which does the locked read, removal and commit.
        CompleteRebindCleanup(context, shopId).invoke()
    }

    /** 按序列号移除本地登记设备。 */
    fun removeLocalDevice(context: Context, sn: String) {
        // A blank serial is a no-op.
        if (sn.isBlank()) return
        val current = loadLocalDevices(context)
        val next = current.filterNot {
            it.sn.deviceSnMatchesExactly(sn)
        }
        // Writes back only when an entry was removed, so an unmatched serial leaves storage
        // unchanged.
        if (next.size != current.size) {
            saveLocalDevices(context, next)
        }
    }

    private fun notifyBoundShopChanged(
        previousShopId: Long?,
        currentShopId: Long?,
        changed: Boolean,
        generation: Long
    ) {
        // Unchanged saves skip updating completedAssignmentRevision.
        if (!changed) {
            return
        }
        try {
            ShopDataScope.withActiveBindingGeneration(generation) {
                completedAssignmentRevision = mutableAssignmentRevision.value
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            CoreLogger.e(
                "ShopContext",
                "binding shop change listener failed previous=$previousShopId current=$currentShopId generation=$generation",
                error
            )
        }
    }

    /**
     * CompleteRebindCleanup repeats this file name and the pending cleanup key as literals, so
     * they must stay equal.
     */
    private const val PREFS_NAME = "remote_device_binding_info"
    private const val KEY_LOCAL_DEVICES = "local_devices"
    private const val KEY_PENDING_REBIND_CLEANUP_SHOPS = "pending_rebind_cleanup_shops"
    private const val KEY_ID = "id"
    private const val KEY_SN = "sn"
    private const val KEY_NAME = "name"
    private const val KEY_TYPE = "type"
    private const val KEY_HOST = "host"
    private const val KEY_BIND = "bind"
    private const val KEY_BOUND_SHOP_ID = "dept_id"
    private const val KEY_SHOP_NAME = "shop_name"
    private const val KEY_IS_LOCAL = "is_local"
    private const val KEY_DEACTIVATION_INTENT = "deactivation_intent"

    /**
     * Any stored entry that is not a positive long throws IllegalArgumentException and fails the
     * whole read; for example {"12","x"} throws.
     */
    fun readRebindCleanupShops(prefs: SharedPreferences): Set<Long> =
        (prefs.getStringSet(KEY_PENDING_REBIND_CLEANUP_SHOPS, emptySet()) ?: emptySet())
            .map { raw ->
                requireNotNull(raw.toLongOrNull()?.takeIf { it > 0L }) {
                    "换店清理责任店铺编号无效: $raw"
                }
            }
            .toSet()
}
