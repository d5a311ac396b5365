/*
 * Fetches a shop's dining-queue config remotely, saves it as JSON in the core key-value table
 * under a per-shop key, and keeps it in an in-memory cache. refresh runs its session and mutation
 * guards both before and after taking a mutex. refreshCommitted then fetches the config off the
 * main thread and commits the row and the cache inside one scope check for the token. encode and
 * decode convert between the config and the stored JSON, and read loads it back by shop id.
 */
package com.selvero.xyxpos.core.diningqueue

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object DiningQueueConfigManager {
    /**
     * Written only at the end of a commit, after the database insert and inside the scope check.
     */
    private val cache = MutableStateFlow<DiningQueueConfig?>(null)
    /**
     * Serializes refreshes so two fetch-and-commit runs cannot interleave their writes.
     */
    private val refreshLock = Mutex()

    suspend fun refresh(
        token: ShopDataScopeToken,
        clearSessions: () -> Unit = {},
    ): Boolean {
        clearSessions()
        // The captured callback runs each time discardPendingMutations is called: before the lock,
        // under it, and again just before the insert.
        val mutationOrigin = OrderSyncBridge.captureMutationOrigin(token)
        // Runs the scope check before the captured callback on every call.
        val discardPendingMutations: () -> Unit = {
            ShopDataScope.requireUnchanged(token)
            mutationOrigin()
        }
        discardPendingMutations()

        // Both guards run again once the lock is held, since another refresh may have run meanwhile.
        return refreshLock.withLock {
            clearSessions()
            discardPendingMutations()
            refreshCommitted(
                token = token,
                clearSessionsBeforeCommit = clearSessions,
                discardPendingMutations = discardPendingMutations,
            )
        }
    }

    private suspend fun refreshCommitted(
        token: ShopDataScopeToken,
        clearSessionsBeforeCommit: () -> Unit,
        discardPendingMutations: () -> Unit,
    ): Boolean {
        val database = CoreDatabaseManager.getDatabase()
        // The network fetch sits outside the scope block, so the token is checked again only
        // around the write.
        val config = withContext(Dispatchers.Default) {
            DiningQueueRemoteSource.fetchConfig(token)
        }
        return withContext(Dispatchers.IO) {
            val key = storageKey(token.shopId)
            val json = encode(config)
            // Session clearing, mutation discarding, the insert and the cache update all share
            // this one scope check for the token.
            ShopDataScope.withUnchanged(token) {
                clearSessionsBeforeCommit()
                discardPendingMutations()
                database.coreKeyValueDao().insert(CoreKeyValueEntity(key, json, token.shopId))
                cache.value = config
            }
            // Reached only when every step above completes; a failure anywhere propagates out of
            // refresh instead of returning false.
            true
        }
    }

    /**
     * Both groups and setting are required, and a missing key or malformed JSON makes org.json
     * throw JSONException instead of returning a partial config.
     */
    internal fun decode(shopId: Long, raw: String): DiningQueueConfig {
        val root = JSONObject(raw)
        val groupsJson = root.getJSONArray("groups")
        val setting = root.getJSONObject("setting")
        val rules = setting.decodeDiningQueueRules(shopId)
        return DiningQueueConfig(
            rules = rules,
            groups = buildList(groupsJson.length()) {
                for (index in 0 until groupsJson.length()) {
                    add(groupsJson.getJSONObject(index).decodeDiningQueueGroup(shopId))
                }
            },
        )
    }

    internal fun encode(config: DiningQueueConfig): String {
        val rules = config.rules
        return JSONObject().apply {
            put(
                "setting",
                JSONObject().apply {
                    put("deptId", rules.deptId)
                    put("startNumber", rules.startNumber)
                    // The rule name follows deferCount: a deferCount of 3 writes DEFER with 3, and
                    // null writes VOID.
                    put("overNumberRule", if (rules.deferCount == null) "VOID" else "DEFER")
                    put("deferCount", rules.deferCount)
                    // The flags are derived, not stored: an empty skippedNumbers writes
                    // skipEnabled false, and resetTimes with autoResetEnabled works the same way.
                    put("skipEnabled", rules.skippedNumbers.isNotEmpty())
                    put("skippedNumbers", JSONArray(rules.skippedNumbers.sorted()))
                    put("autoResetEnabled", rules.resetTimes.isNotEmpty())
                    put("resetTimes", JSONArray(rules.resetTimes.sorted()))
                    put("timeZone", rules.timeZone)
                    put("showEstimatedWait", rules.averageWaitMinutes != null)
                    put("averageWaitMinutes", rules.averageWaitMinutes)
                    put("announcementTemplate", rules.announcementTemplate)
                    put("ticketNote", rules.ticketNote)
                },
            ).put(
                "groups",
                JSONArray(
                    config.groups.map { group ->
                        JSONObject().apply {
                            // Every group repeats the config-wide deptId and is always marked
                            // configured.
                            put("deptId", rules.deptId)
                            put("configured", true)
                            put("id", group.id)
                            put("deskModelId", group.deskModelId)
                            put("name", group.name)
                            put("prefix", group.prefix)
                            put("minPeople", group.minPeople)
                            put("maxPeople", group.maxPeople)
                            // Sorting makes the same sets encode to the same string whatever their
                            // order in memory.
                            put("deskIds", JSONArray(group.deskIds.sorted()))
                        }
                    },
                ),
            )
        }.toString()
    }

    /**
     * Gives null when the shop has no row or its value is null; a stored value that fails to parse
     * throws from decode.
     */
    internal fun read(database: CoreRoomDatabase, shopId: Long): DiningQueueConfig? =
        database.coreKeyValueDao().getByKey(storageKey(shopId))?.value?.let { decode(shopId, it) }

    /**
     * Shop 42 maps to dining_queue_config:42.
     */
    internal fun storageKey(shopId: Long): String = "dining_queue_config:$shopId"
}
