/*
 * Coordinates handing a shop's offline business ledger from one master device to another. The
 * execution gate installs a reservation callback into isReserved, which makes requireAvailable and
 * inTransaction refuse new work during a switch. Export and import are delegated to
 * HandoffExportLookup and HandoffImportValidator. completeHandoff replaces the export with a
 * completed record, and an in-memory set tracks which identities have a loaded export proof. All
 * records are per-shop key-value rows, and matches decides identity by shopId, transactionId and
 * candidateSn.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 主机切换时旧主机离线业务账本的导出与导入。
 */
object MasterBusinessHandoff {

    /**
     * Volatile, so every thread calling requireAvailable sees the gate's callback once it is
     * installed; null means nothing is reserved.
     */
    @JvmField
    @Volatile
    var isReserved: (() -> Boolean)? = null

    /**
     * The gate receives a lambda that stores its reservation check into isReserved.
     */
    @JvmField
    val execution = MasterBusinessExecutionGate { reserved: () -> Boolean -> isReserved = reserved }

    suspend fun <T> reserve(activeWork: () -> T): T =
        execution.reserve { activeWork() }

    fun requireAvailable() {
        // Only a callback returning true blocks; a null callback, or one returning false, passes.
        check(isReserved?.invoke() != true) { "MASTER_SWITCH_IN_PROGRESS" }
    }

    internal fun recoveryPrefix(shopId: Long): String = "master_handoff_pending_recovery:$shopId:"

    /**
     * For example, shop 42 keeps its single export under "master_handoff_export:42".
     */
    fun exportKey(shopId: Long): String = "master_handoff_export:$shopId"

    suspend fun importPending(
        database: CoreRoomDatabase,
        key: String,
        identity: MasterBusinessHandoffIdentity,
        verifyRequests: () -> Unit
    ) {
        withContext(Dispatchers.IO) {
            // A fresh holder is made for each call; the validator fills it with the export it
            // reads.
            val exported = Ref.ObjectRef<String>()
            HandoffImportValidator(identity, exported).invoke(database, verifyRequests)
        }
    }

    fun matches(
        value: JSONObject,
        identity: MasterBusinessHandoffIdentity
    ): Boolean {
        // An absent shopId reads as 0 through fastjson's getLongValue.
        return value.getLongValue("shopId") == identity.token.shopId &&
            value.getString("transactionId") == identity.transactionId &&
            value.getString("candidateSn") == identity.candidateSn
    }


    /** Identities whose export proof this device has loaded. */
    private val exportProofs = java.util.Collections.synchronizedSet(HashSet<MasterBusinessHandoffIdentity>())

    /**
     * Import and restore spell this same key out literally, so it must stay in step with them.
     */
    private fun completedKey(shopId: Long): String = "master_handoff_completed:$shopId"

    /**
     * Runs one handoff step with every confirmed local mutation held off: [validate] before and
     * after [block], which writes in one transaction; returns what [result] reads afterwards.
     */
    fun <T> runSerialized(
        identity: MasterBusinessHandoffIdentity,
        result: () -> T,
        validate: () -> Unit,
        block: (CoreRoomDatabase) -> Unit,
        database: CoreRoomDatabase,
    ): T {
        val gate = ConfirmedLocalMutation.executionGate
        val writeLock = (gate.printer as java.util.concurrent.locks.ReentrantReadWriteLock).writeLock()
        val mutex = gate.tag as java.util.concurrent.locks.ReentrantLock
        // The write lock is taken first, then the mutex, and the nested finally blocks release
        // them in reverse. If the wait for the mutex is interrupted, the outer finally still frees
        // the write lock.
        writeLock.lockInterruptibly()
        try {
            mutex.lockInterruptibly()
            try {
                // Identity and shop scope are checked both before the transaction and after it
                // commits, before result is read.
                validate()
                ShopDataScope.requireUnchanged(identity.token)
                database.runInTransaction { block(database) }
                ShopDataScope.requireUnchanged(identity.token)
                validate()
                return result()
            } finally {
                mutex.unlock()
            }
        } finally {
            writeLock.unlock()
        }
    }

    /** Stores (or reuses) the export of the shop's unsent requests and inventory markers. */
    fun exportPending(database: CoreRoomDatabase, identity: MasterBusinessHandoffIdentity): String =
        HandoffExportLookup(identity, Ref.ObjectRef<String>()).invoke(database) {}

    fun loadExportProof(database: CoreRoomDatabase, identity: MasterBusinessHandoffIdentity) {
        val stored = database.coreKeyValueDao().getByKey(exportKey(identity.token.shopId))?.value
        // Adds the identity when the stored export matches it and removes it otherwise, including
        // when no export is stored.
        if (stored != null && matches(JSONObject.parseObject(stored), identity)) {
            exportProofs += identity
        } else {
            exportProofs -= identity
        }
    }

    /**
     * Reads only the in-memory set, so it stays false after a restart until loadExportProof runs
     * again.
     */
    fun isExported(identity: MasterBusinessHandoffIdentity): Boolean = identity in exportProofs

    /** Marks the handoff complete on this device; the export proof is no longer needed. */
    fun completeHandoff(database: CoreRoomDatabase, identity: MasterBusinessHandoffIdentity): String {
        // Must be called inside an open database transaction, so the export deletion and the
        // completed record commit together.
        check(database.inTransaction())
        val shopId = identity.token.shopId
        val dao = database.coreKeyValueDao()
        // A stored export for another identity throws and is kept; with no export stored, the
        // deletion is skipped.
        dao.getByKey(exportKey(shopId))?.value?.let { stored ->
            require(matches(JSONObject.parseObject(stored), identity)) { "HANDOFF_IDENTITY_CHANGED" }
            dao.deleteByKey(exportKey(shopId))
        }
        val completed = JSONObject().apply {
            put("shopId", shopId)
            put("transactionId", identity.transactionId)
            put("candidateSn", identity.candidateSn)
        }.toJSONString()
        dao.insertOrReplace(CoreKeyValueEntity(completedKey(shopId), completed))
        exportProofs -= identity
        return completed
    }

    /** Work inside a business transaction may not start while a handoff holds the shop. */
    inline fun <T> inTransaction(block: () -> T): T {
        // Opens no transaction itself: it only refuses to run block while a switch is reserved.
        requireAvailable()
        return block()
    }

}
