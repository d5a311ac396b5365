/*
 * Keeps the staff login sessions of the current shop in memory and saves them as two per-shop JSON
 * rows: live sessions keyed by device sn, and removed session ids with their removal times.
 * initialize must finish for a shop before any write, because changePersistedSnapshot refuses to
 * write for a shop whose rows were never loaded. Every change applies a transform to memory under
 * registryLock and then writes the whole snapshot in one database transaction, all while holding
 * persistenceLock. A generation counter, bumped by clearUnchecked, lets restores and failed writes
 * that started earlier see that the registry was reset.
 */
package com.selvero.xyxpos.core.data.staff

import androidx.lifecycle.AppViewModelStore

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 当前 POS 设备上已登录员工的单设备注册表。
 */
object StaffLoginSessionRegistry {

    /**
     * Guards the in-memory fields. Where both locks are held, it is always taken inside
     * persistenceLock, which keeps the lock order the same everywhere.
     */
    internal val registryLock = Any()
    /**
     * Keeps each full read, change and write cycle apart, so two database writes of the snapshot
     * cannot interleave.
     */
    private val persistenceLock = Any()
    /**
     * Restores run through this gate's runExclusive, keyed by the scope token and the generation
     * captured before waiting.
     */
    private val initializationGate = AppViewModelStore(9)
    @Volatile
    internal var sessionsBySn: Map<String, PosStaffLoginSession> = emptyMap()
    @Volatile
    internal var removedSessionIds: Map<String, Long> = emptyMap()
    @Volatile
    internal var restoredScopeToken: ShopDataScopeToken? = null
    @Volatile
    internal var initializedShopId: Long? = null
    /**
     * Not volatile because every read and write of it happens under registryLock.
     */
    internal var initializationGeneration: Long = 0L

    @Volatile
    internal var initialized = false

    suspend fun initialize() {
        val scopeToken = ShopDataScope.captureToken()
        val scopedShopId = scopeToken.shopId
        if (restoredScopeToken == scopeToken) return
        // The generation is captured before waiting. If clearUnchecked runs in the meantime, the
        // checks at 52 or 103 throw IllegalStateException instead of loading stale rows.
        val generation = synchronized(registryLock) {
            initializationGeneration
        }
        initializationGate.runExclusive(Pair(scopeToken, generation)) {
            ShopDataScope.requireUnchanged(scopeToken)
            if (restoredScopeToken == scopeToken) return@runExclusive
            synchronized(registryLock) {
                check(generation == initializationGeneration) { "员工注册表恢复已失效" }
            }
            // The database read and JSON decoding run on the IO dispatcher. Only the two decoded
            // maps leave this block.
            val restored = withContext(Dispatchers.IO) {
                val fallback = Pair(emptyMap<String, PosStaffLoginSession>(), emptyMap<String, Long>())
                val database = CoreDatabaseManager.database
                try {
                    // Both keys are fetched in one query. A missing row leaves that part empty.
                    val persistedValues = database.coreKeyValueDao().getByKeys(
                        listOf(databaseSessionsKey(scopedShopId), databaseRemovedSessionsKey(scopedShopId)),
                    ).associate { entity ->
                        entity.key to entity.value
                    }
                    // shopId comes from the captured scope, not from the stored "shop_id" field.
                    // Rows that fail a required field are skipped by decodeRows. If two rows share
                    // an sn, toMap keeps the later one.
                    val sessions = persistedValues[databaseSessionsKey(scopedShopId)]?.let { value ->
                        decodeRows(
                            value,
                            databaseSessionsKey(scopedShopId),
                        ) { item ->
                            val session = PosStaffLoginSession(
                                shopId = scopedShopId,
                                staffId = item.requirePositiveLong("staff_id"),
                                staffName = item.getString("staff_name").trim(),
                                sessionId = item.requireNonBlank("session_id"),
                                sn = item.requireNonBlank("sn"),
                                deviceName = item.optString("device_name").trim(),
                                startedAtMillis = item.requireTime("started_at_millis"),
                            )
                            session.sn to session
                        }.toMap()
                    } ?: emptyMap()
                    // Restored sessions are filtered again by isRegistrySessionValid, which also
                    // requires their shop to be in scope. Tombstoned ids are not removed from the
                    // sessions at this point.
                    Pair(
                        sessions.filterValues(::isRegistrySessionValid),
                        persistedValues[databaseRemovedSessionsKey(scopedShopId)]
                            ?.let { value ->
                                decodeRemovedSessions(
                                    scopedShopId,
                                    value,
                                )
                            }
                            ?: emptyMap(),
                    )
                } catch (error: JSONException) {
                    // decodeRows rethrows only a failure to parse a whole value, not a failure in
                    // one row. So this branch runs when a stored array is unreadable, and both
                    // maps then start empty.
                    CoreLogger.e(
                        "StaffLoginSessionRegistry",
                        "设备注册表结构损坏，无法安全恢复登录状态",
                        error,
                    )
                    fallback
                }
            }
            // The commit uses the same lock order as changePersistedSnapshot and checks the scope
            // and generation again. This stops a slow restore from overwriting state after a clear
            // or a concurrent write.
            synchronized(persistenceLock) {
                ShopDataScope.withUnchanged(scopeToken) {
                    synchronized(registryLock) {
                        check(generation == initializationGeneration) { "员工注册表恢复已失效" }
                        sessionsBySn = restored.first
                        removedSessionIds = restored.second
                        restoredScopeToken = scopeToken
                        initializedShopId = scopedShopId
                        initialized = true
                    }
                }
            }
            Unit
        }
    }

    /**
     * Forgets the restored sessions without a scope check; the next [initialize] reads them again.
     * A restore started before the clear is refused by the new generation.
     */
    fun clearUnchecked() {
        synchronized(persistenceLock) {
            synchronized(registryLock) {
                sessionsBySn = emptyMap()
                removedSessionIds = emptyMap()
                restoredScopeToken = null
                initializedShopId = null
                initialized = false
                initializationGeneration += 1L
            }
        }
    }

    /**
     * Becomes false after the shop scope moves away from the restored shop, even though
     * initialized itself stays true.
     */
    fun isInitialized(): Boolean = initialized && ShopDataScope.contains(initializedShopId)

    /** 只返回当前 POS 上已经登录的员工。 */
    fun getLoggedInStaffAccounts(
        allAccounts: List<PosStaffAccount>,
    ): List<PosStaffAccount> {
        // The ids come from the current shop only. Several sessions for one staff member on
        // different devices collapse into a single id.
        val activeStaffIds = snapshot()
            .map { it.staffId }
            .toHashSet()
        // Accounts are sorted by id, so the start-time order from snapshot is not kept. Logged-in
        // ids with no matching account are dropped.
        return allAccounts
            .filter { it.id in activeStaffIds }
            .sortedBy { it.id }
    }

    /** 记录本机已登录的员工。 */
    fun upsert(session: PosStaffLoginSession) {
        // Invalid sessions are ignored without an error.
        if (!isRegistrySessionValid(session)) return
        val token = ShopDataScope.captureToken()
        // When the session's shop differs from the captured token's shop, or its id is tombstoned,
        // the snapshot is returned as it came and the result is false.
        changePersistedSnapshot(token) { snapshot ->
            if (session.shopId != token.shopId || session.sessionId in snapshot.removedSessionIds) {
                Pair(snapshot, false)
            } else {
                Pair(
                    StaffLoginRegistryMemorySnapshot(
                        sessionsBySn = snapshot.sessionsBySn + mapOf(session.sn to session),
                        removedSessionIds = snapshot.removedSessionIds,
                    ),
                    true,
                )
            }
        }
    }

    /**
     * 移除与载荷匹配的本机员工登录记录，并记下被移除的会话。
     */
    fun removeForDevicePurpose(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        payload: StaffSessionRemovePayload,
    ) {
        // Reading writableDatabase here opens the database before any lock is taken.
        database.openHelper.writableDatabase
        // persistenceLock is held from matching to writing, so the set matched from memory is
        // still current when the transform runs. The nested call takes the same monitor again,
        // which JVM monitors allow.
        synchronized(persistenceLock) {
            ShopDataScope.withUnchanged(token) {
                // A blank sessionId or sn matches any session.
                val scopedPayload = payload
                // One timestamp serves both as the removal time of every match and as the base for
                // the pruning cutoff.
                val removedAt = System.currentTimeMillis()
                // Matches are collected as session ids, so every stored session carrying a matched
                // id is dropped below.
                val matchingSessionIds = synchronized(registryLock) { sessionsBySn }.values
                    .filter { session ->
                        staffSessionRemoveMatches(
                            removePayload = scopedPayload,
                            staffId = session.staffId,
                            sessionId = session.sessionId,
                            sn = session.sn,
                        )
                    }
                    .mapTo(linkedSetOf()) { session -> session.sessionId }
                changePersistedSnapshot(token) { snapshot ->
                    val updatedSessions = snapshot.sessionsBySn.filterValues { session ->
                        session.sessionId !in matchingSessionIds
                    }
                    val retainedRemovedSessionIds = snapshot.removedSessionIds.toMutableMap()
                    for (sessionId in matchingSessionIds) {
                        retainedRemovedSessionIds[sessionId] = removedAt
                    }
                    // Drops entries removed 24 hours or more before removedAt. With removedAt =
                    // 100,000,000, the cutoff is 13,600,000: an entry at 13,600,000 goes and one
                    // at 13,600,001 stays. Entries added in this call equal removedAt, so they are
                    // always kept.
                    retainedRemovedSessionIds.entries.removeAll { entry ->
                        entry.value <= removedAt - 24 * 60 * 60 * 1_000L
                    }
                    Pair(
                        StaffLoginRegistryMemorySnapshot(
                            sessionsBySn = updatedSessions,
                            removedSessionIds = retainedRemovedSessionIds.toMap(),
                        ),
                        Unit,
                    )
                }
            }
        }
    }

    /**
     * A session matches a removal when it belongs to the payload's staff and, where the payload
     * names them (not blank), to its session id and device sn.
     */
    private fun staffSessionRemoveMatches(
        removePayload: StaffSessionRemovePayload,
        staffId: Long,
        sessionId: String,
        sn: String,
    ): Boolean =
        staffId == removePayload.staffId &&
            (removePayload.sessionId.isBlank() || sessionId == removePayload.sessionId) &&
            (removePayload.sn.isBlank() || sn == removePayload.sn)

    /**
     * Returns an empty list when there is no current shop. Otherwise it gives that shop's
     * sessions, oldest first.
     */
    private fun snapshot(): List<PosStaffLoginSession> = synchronized(registryLock) {
        val shopId = ShopDataScope.currentShopIdOrNull()
        sessionsBySn.values
            .filter { shopId != null && it.shopId == shopId }
            .sortedBy { it.startedAtMillis }
    }

    private fun <T> changePersistedSnapshot(
        scopeToken: ShopDataScopeToken,
        replacePersistedSnapshot: Boolean = false,
        beforePersist: () -> Unit = {},
        transform: (StaffLoginRegistryMemorySnapshot) -> Pair<StaffLoginRegistryMemorySnapshot, T>,
    ): T {
        synchronized(persistenceLock) {
            // Memory is replaced before the database write, so readers see the change at once. The
            // catch below undoes it if the write fails.
            val (previous, change, generation) = ShopDataScope.withUnchanged(scopeToken) {
                synchronized(registryLock) {
                    val before = StaffLoginRegistryMemorySnapshot(
                        sessionsBySn = sessionsBySn,
                        removedSessionIds = removedSessionIds,
                    )
                    val (updated, computedResult) = transform(before)
                    // 无变化时不写库；主机快照替换总是写库
                    val changed = updated.takeIf { replacePersistedSnapshot || it != before }
                    // changed is null when the transform gave back an equal snapshot outside
                    // replacement mode. In that case neither memory nor the database is touched.
                    if (changed != null) {
                        // The write replaces the shop's stored rows, so memory must hold them.
                        check(initialized && initializedShopId == scopeToken.shopId) { "员工注册表尚未恢复" }
                        sessionsBySn = changed.sessionsBySn
                        removedSessionIds = changed.removedSessionIds
                    }
                    // The generation is returned together with the change, so the steps after the
                    // write can tell whether clearUnchecked ran in between.
                    Triple(before, Pair(changed, computedResult), initializationGeneration)
                }
            }
            var updated = change.first
            if (updated != null) {
                val database = CoreDatabaseManager.database
                database.openHelper.writableDatabase
                // A replacement merges the tombstones already stored with those in the incoming
                // snapshot, so it cannot forget earlier removals.
                if (replacePersistedSnapshot) {
                    val currentEntities = database.coreKeyValueDao().getByKeys(
                        listOf(
                            databaseSessionsKey(scopeToken.shopId),
                            databaseRemovedSessionsKey(scopeToken.shopId),
                        ),
                    )
                    CoreLogger.i(
                        "StaffLoginSessionRegistry",
                        "主机快照替换本地注册表 token=$scopeToken previous=$currentEntities",
                    )
                    // A stored removed-sessions value that is corrupt counts as empty instead of
                    // failing the replacement.
                    val persistedRemovedSessions = currentEntities
                        .firstOrNull { entity ->
                            entity.key == databaseRemovedSessionsKey(scopeToken.shopId)
                        }
                        ?.value
                        ?.let { raw ->
                            try {
                                decodeRemovedSessions(scopeToken.shopId, raw)
                            } catch (_: JSONException) {
                                emptyMap()
                            }
                        }
                        .orEmpty()
                    // Takes the union of ids and keeps the later time for each. Memory {a:100} and
                    // stored {a:250, b:50} give {a:250, b:50}.
                    val replacementRemovedSessions =
                        (updated.removedSessionIds.keys + persistedRemovedSessions.keys)
                            .associateWith { sessionId ->
                                maxOf(
                                    updated.removedSessionIds[sessionId].orZero(),
                                    persistedRemovedSessions[sessionId].orZero(),
                                )
                            }
                    updated = StaffLoginRegistryMemorySnapshot(
                        sessionsBySn = updated.sessionsBySn.filterValues { session ->
                            session.sessionId !in replacementRemovedSessions
                        },
                        removedSessionIds = replacementRemovedSessions,
                    )
                }
                val persisted: StaffLoginRegistryMemorySnapshot = updated
                ShopDataScope.withUnchanged(scopeToken) {
                    // Invalid sessions are only logged here and remain in the rows that are
                    // written. The next initialize filters them out.
                    persisted.sessionsBySn
                        .filterValues { !isRegistrySessionValid(it) }
                        .forEach { (sn, session) ->
                            if (
                                ShopDataScope.contains(session.shopId)
                            ) {
                                CoreLogger.w(
                                    "StaffLoginSessionRegistry",
                                    "跳过结构无效的员工登录记录 sn=$sn sessionId=${session.sessionId}",
                                )
                            }
                        }
                    try {
                        // beforePersist runs inside the same transaction, so its writes commit or
                        // roll back together with the registry rows.
                        database.runInTransaction(Runnable {
                            beforePersist()
                            database.coreKeyValueDao()
                                .insertOrReplaceAll(snapshotEntities(scopeToken.shopId, persisted))
                        })
                    } catch (error: Throwable) {
                        // Nothing is rolled back if the generation changed during the write,
                        // because memory then belongs to the clear.
                        synchronized(registryLock) {
                            if (generation == initializationGeneration) {
                                // A failed replacement keeps memory as it was set at 253 and
                                // rethrows.
                                if (replacePersistedSnapshot) {
                                    CoreLogger.w(
                                        "StaffLoginSessionRegistry",
                                        "主机快照提交失败，保留当前内存注册表等待重新确认 token=$scopeToken error=$error",
                                    )
                                    throw error
                                }
                                // For each key, the rollback restores the value it had before this
                                // change wherever the attempted write differs from that value.
                                // With previous {A}, attempted {A, B} and current {A, B}, B is
                                // removed and the result is {A}.
                                sessionsBySn = mergeConcurrentChanges(
                                    persisted.sessionsBySn,
                                    sessionsBySn,
                                    previous.sessionsBySn,
                                )
                                removedSessionIds = mergeConcurrentChanges(
                                    persisted.removedSessionIds,
                                    removedSessionIds,
                                    previous.removedSessionIds,
                                )
                            }
                        }
                        // The error is rethrown after any rollback, so callers see the failed
                        // write.
                        throw error
                    }
                    // After a successful replacement, memory takes the tombstone-filtered snapshot
                    // that was actually written.
                    if (replacePersistedSnapshot) {
                        synchronized(registryLock) {
                            if (generation == initializationGeneration) {
                                sessionsBySn = persisted.sessionsBySn
                                removedSessionIds = persisted.removedSessionIds
                            }
                        }
                    }
                }
            }
            // The transform's result is returned whether or not anything was written.
            return change.second
        }
    }

    /** 把 base 与 target 之间不同的键按 target 写回 current，其余保持 current。 */
    internal fun <V> mergeConcurrentChanges(
        base: Map<String, V>,
        current: Map<String, V>,
        target: Map<String, V>,
    ): Map<String, V> {
        val merged = current.toMutableMap()
        // Each key whose value differs between base and target takes target's value, or is removed
        // when target lacks it. Base {x:1}, current {x:1, y:2}, target {} give {y:2}.
        for (key in base.keys + target.keys) {
            if (base[key] == target[key]) continue
            if (target.containsKey(key)) {
                merged[key] = target.getValue(key)
            } else {
                merged.remove(key)
            }
        }
        return merged.toMap()
    }

    private fun snapshotEntities(
        shopId: Long,
        snapshot: StaffLoginRegistryMemorySnapshot,
    ): List<CoreKeyValueEntity> {
        val sessionsJson = JSONArray()
        // Each session also writes shop_id, which initialize ignores because it takes the shop
        // from the scope.
        snapshot.sessionsBySn.values.forEach { session ->
            sessionsJson.put(
                JSONObject()
                    .put("shop_id", session.shopId)
                    .put("staff_id", session.staffId)
                    .put("staff_name", session.staffName)
                    .put("session_id", session.sessionId)
                    .put("sn", session.sn)
                    .put("device_name", session.deviceName)
                    .put("started_at_millis", session.startedAtMillis),
            )
        }
        val removedJson = JSONArray()
        snapshot.removedSessionIds.forEach { (sessionId, removedAt) ->
            removedJson.put(
                JSONObject()
                    .put("session_id", sessionId)
                    .put("removed_at_millis", removedAt),
            )
        }
        // Both rows are always returned, with "[]" for an empty map, so a write replaces the
        // stored rows even when a map is empty.
        return listOf(
            CoreKeyValueEntity(
                key = databaseSessionsKey(shopId),
                value = sessionsJson.toString(),
            ),
            CoreKeyValueEntity(
                key = databaseRemovedSessionsKey(shopId),
                value = removedJson.toString(),
            ),
        )
    }

    /**
     * staffName and deviceName are not checked. A session of a shop outside the current scope
     * counts as invalid.
     */
    internal fun isRegistrySessionValid(
        session: PosStaffLoginSession,
    ): Boolean = ShopDataScope.contains(session.shopId) && session.staffId > 0L &&
        session.sessionId.isNotBlank() && session.sn.isNotBlank()

    /**
     * Null counts as zero, so maxOf picks the other value. Decoded times are always positive.
     */
    private fun Long?.orZero(): Long = this ?: 0L

    /**
     * The shop id is part of the key, so each shop has its own pair of rows.
     */
    internal fun databaseSessionsKey(shopId: Long): String =
        "staff.login.registry.sessions.$shopId"

    internal fun databaseRemovedSessionsKey(shopId: Long): String =
        "staff.login.registry.removed_sessions.$shopId"

    internal fun decodeRemovedSessions(
        scopedShopId: Long,
        rawValue: String,
    ): Map<String, Long> {
        // If several rows share a session id, the latest time wins. Rows (s,5), (s,9) and (s,7)
        // give s:9.
        return decodeRows(
            rawValue,
            databaseRemovedSessionsKey(scopedShopId),
        ) { item ->
            val sessionId = item.requireNonBlank("session_id")
            val removedAt = item.requireTime("removed_at_millis")
            sessionId to removedAt
        }.fold(mutableMapOf<String, Long>()) { decoded, (sessionId, removedAt) ->
            decoded[sessionId] = maxOf(decoded[sessionId].orZero(), removedAt)
            decoded
        }
    }

    private fun <T> decodeRows(
        rawValue: String,
        databaseKey: String,
        mapper: (JSONObject) -> T,
    ): List<T> {
        // A value that cannot be parsed as an array is logged and rethrown, and initialize then
        // falls back to empty maps.
        val root = try {
            JSONArray(rawValue)
        } catch (error: JSONException) {
            CoreLogger.e(
                "StaffLoginSessionRegistry",
                "员工注册表解析失败 key=$databaseKey body=$rawValue",
                error,
            )
            throw error
        }
        return buildList {
            for (index in 0 until root.length()) {
                try {
                    // A non-object element makes getJSONObject throw JSONException, and a failed
                    // require throws IllegalArgumentException. Both are logged and the row is
                    // skipped.
                    add(mapper(root.getJSONObject(index)))
                } catch (error: IllegalArgumentException) {
                    CoreLogger.e(
                        "StaffLoginSessionRegistry",
                        "员工注册表记录无效 key=$databaseKey index=$index body=${root.opt(index)}",
                        error,
                    )
                } catch (error: JSONException) {
                    CoreLogger.e(
                        "StaffLoginSessionRegistry",
                        "员工注册表记录解析失败 key=$databaseKey index=$index body=${root.opt(index)}",
                        error,
                    )
                }
            }
        }
    }

    /**
     * A zero or negative value throws IllegalArgumentException, with the field name as its
     * message.
     */
    private fun JSONObject.requirePositiveLong(name: String): Long = getLong(name).also {
        require(it > 0L) { name }
    }

    private fun JSONObject.requireTime(name: String): Long = getLong(name).also {
        require(it > 0L) { name }
    }

    /**
     * A missing field throws JSONException. The value is returned untrimmed, and only blankness is
     * checked.
     */
    private fun JSONObject.requireNonBlank(name: String): String = getString(name).also {
        require(it.isNotBlank()) { name }
    }
}
