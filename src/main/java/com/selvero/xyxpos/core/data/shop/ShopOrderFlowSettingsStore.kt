/*
 * Caches and persists each shop's order flow settings as JSON in a key-value table, next to a
 * version record holding a term and a sequence. read returns the cached value only while the scope
 * token and database instance still match; otherwise it loads from storage and offers the result
 * to the cache. reload raises a publication serial and drops the cache. storeCache accepts a
 * result only if no reload happened since its load took the serial, so a slow load cannot undo a
 * newer invalidation. capture writes settings and version in one transaction, then caches the
 * result.
 */
package com.selvero.xyxpos.core.data.shop

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject
import java.util.concurrent.Callable
import java.util.concurrent.atomic.AtomicLong

object ShopOrderFlowSettingsStore {
    /**
     * Each reload raises this value, and loads read it first so storeCache can detect a reload
     * that happened in between.
     */
    internal val publicationSerial = AtomicLong()
    /**
     * This counter rises on every reload and on every accepted cache store, and revisionState
     * exposes it to observers.
     */
    private val changes = MutableStateFlow(0L)
    /**
     * Holds the serial of the latest reload and is only touched under this object's lock.
     */
    private var publishedSerial = 0L
    val revisionState: StateFlow<Long> = changes.asStateFlow()

    /**
     * Volatile so that read's lock-free check sees values written under the lock.
     */
    @Volatile
    private var cached: Cached? = null

    fun read(): ShopOrderFlowSettings {
        val tokenBefore = ShopDataScope.captureToken()
        val databaseBefore = CoreDatabaseManager.database
        // A hit needs an equal token and the very same database instance, so a change of shop
        // scope or database forces a load.
        cached?.takeIf { it.token == tokenBefore && it.database === databaseBefore }?.let {
            return it.settings
        }
        // Suppose a load takes 4 here, then reload sets publishedSerial to 5. storeCache sees 5 !=
        // 4 and discards that load.
        val beforePublicationSerial = publicationSerial.get()
        val loaded = read(databaseBefore, tokenBefore)
        ShopDataScope.withUnchanged(tokenBefore) {
            storeCache(Cached(databaseBefore, tokenBefore, loaded), beforePublicationSerial)
        }
        return loaded
    }

    fun reload() {
        synchronized(this) {
            // Advancing publishedSerial invalidates every load that captured an older serial.
            publishedSerial = publicationSerial.incrementAndGet()
            cached = null
            changes.value += 1
        }
    }

    /**
     * Deletes the current shop's stored settings and version without a scope check, then drops
     * the cache; no current shop only drops the cache.
     */
    fun clearUnchecked() {
        // Deletes from the current global database rather than from a passed one.
        ShopDataScope.currentShopIdOrNull()?.let { shopId ->
            val dao = CoreDatabaseManager.database.coreKeyValueDao()
            dao.deleteByKey(storageKey(shopId))
            dao.deleteByKey(versionKey(shopId))
        }
        reload()
    }

    fun read(database: CoreRoomDatabase, tokenBefore: ShopDataScopeToken): ShopOrderFlowSettings {
        // The token is checked on both sides of the read, so a scope change during the read is
        // covered too.
        ShopDataScope.requireUnchanged(tokenBefore)
        val raw = database.coreKeyValueDao().getByKey(storageKey(tokenBefore.shopId))?.value
        val loaded = if (raw != null) {
            // The stored JSON must hold all three keys, because getBoolean and getInt throw
            // JSONException on a missing or mistyped value.
            val object1 = JSONObject(raw)
            ShopOrderFlowSettings(
                autoTableClearEnabled = object1.getBoolean("autoTableClearEnabled"),
                autoTableClearDelayMinutes = object1.getInt("autoTableClearDelayMinutes"),
                includeMemberBalanceInHandover = object1.getBoolean("includeMemberBalanceInHandover")
            )
        } else {
            // With no stored row, the defaults apply: clearing off, delay 0, and member balance
            // included in handover.
            ShopOrderFlowSettings()
        }
        ShopDataScope.requireUnchanged(tokenBefore)
        return loaded
    }

    fun capture(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        sourceSn: String,
        term: String,
        beforeCommit: () -> Unit,
        build: (initialSequence: Long) -> ShopOrderFlowSettings
    ): ShopTableClearSettingsSnapshot {
        // Both identifiers must be non-blank, or IllegalArgumentException is thrown before any
        // work.
        require(sourceSn.isNotBlank() && term.isNotBlank())
        val captured = CoreAppUpdateBusinessWork.track(
            "shop-transaction token=$token database=${System.identityHashCode(database)}"
        ) {
            // Reading the version, building the settings and writing both records share one
            // transaction, so they commit together.
            database.runInTransaction(Callable {
                ShopDataScope.requireUnchanged(token)
                val beforePublicationSerial = publicationSerial.get()
                val initialVersion = versionValue(database, token.shopId, term)
                // beforeCommit runs after the version read and before build.
                beforeCommit()
                // build gets the stored sequence unchanged. If sequence 7 is stored, build sees 7,
                // and the snapshot keeps the stored term rather than the passed one.
                val settings = build(initialVersion.sequence)
                putSettings(database, token, settings)
                val snapshot = ShopTableClearSettingsSnapshot(
                    shopId = token.shopId,
                    sourceSn = sourceSn,
                    term = initialVersion.term,
                    sequence = initialVersion.sequence,
                    settings = settings
                )
                putVersion(database, snapshot)
                snapshot to beforePublicationSerial
            })
        }
        val snapshot = captured.first
        val settings = snapshot.settings
        // Caching happens only after the transaction returns, and the same serial rule as in read
        // applies.
        ShopDataScope.withUnchanged(token) { storeCache(Cached(database, token, settings), captured.second) }
        return snapshot
    }

    // Falls back to the given term with sequence 0 when no version was stored yet.
    private fun versionValue(database: CoreRoomDatabase, shopId: Long, term: String): CurrentVersion {
        val raw = database.coreKeyValueDao().getByKey(versionKey(shopId))?.value
        if (raw == null) return CurrentVersion(term, 0)
        // A record without term or sequence makes getString or getLong throw JSONException.
        val item = JSONObject(raw)
        return CurrentVersion(item.getString("term"), item.getLong("sequence"))
    }

    internal fun putVersion(database: CoreRoomDatabase, snapshot: ShopTableClearSettingsSnapshot) {
        val key = versionKey(snapshot.shopId)
        val raw = JSONObject()
            .put("term", snapshot.term)
            .put("sequence", snapshot.sequence)
            .toString()
        val entity = CoreKeyValueEntity(key, raw, 0L)
        // The row is written only when the JSON text differs, so an identical version causes no
        // write.
        if (database.coreKeyValueDao().getByKey(key)?.value != raw) {
            database.coreKeyValueDao().insertOrReplace(entity)
        }
    }

    internal fun putSettings(database: CoreRoomDatabase, token: ShopDataScopeToken, settings: ShopOrderFlowSettings) {
        // The delay must be 0 to 99999 minutes inclusive, so 100000 throws before anything is
        // written.
        require(settings.autoTableClearDelayMinutes in 0..99999)
        val encoded = encode(settings)
        val dao = database.coreKeyValueDao()
        // As in putVersion, identical encoded text skips the write.
        if (dao.getByKey(storageKey(token.shopId))?.value != encoded) {
            dao.insertOrReplace(CoreKeyValueEntity(key = storageKey(token.shopId), value = encoded))
        }
    }

    // Keeps the cache only if no reload happened since the serial was taken.
    private fun storeCache(cache: Cached, beforePublicationSerial: Long) {
        synchronized(this) {
            if (publishedSerial == beforePublicationSerial) {
                cached = cache
                // Only accepted stores raise the counter, so a rejected one leaves observers
                // untouched.
                changes.value += 1
            }
        }
    }

    /**
     * These key names must match those read in read(database, token), or existing rows will fail
     * to load.
     */
    internal fun encode(settings: ShopOrderFlowSettings): String = JSONObject()
        .put("autoTableClearEnabled", settings.autoTableClearEnabled)
        .put("autoTableClearDelayMinutes", settings.autoTableClearDelayMinutes)
        .put("includeMemberBalanceInHandover", settings.includeMemberBalanceInHandover)
        .toString()

    /**
     * Keys are per shop, so shop 12 uses shop_order_flow_settings:12 and
     * shop_order_flow_version:12.
     */
    internal fun storageKey(shopId: Long): String = "shop_order_flow_settings:$shopId"
    internal fun versionKey(shopId: Long): String = "shop_order_flow_version:$shopId"
    private data class CurrentVersion(val term: String, val sequence: Long)
    /**
     * read compares the database by identity against the current instance.
     */
    private data class Cached(
        val database: CoreRoomDatabase,
        val token: ShopDataScopeToken,
        val settings: ShopOrderFlowSettings
    )
}
