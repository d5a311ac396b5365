/*
 * Stores per-shop sync versions as rows in core_key_value, each keyed under a
 * "database_snapshot_version:<shopId>:" prefix. Reads check the scope token before and after
 * touching the database, so a shop switch during a read throws instead of returning the value.
 * withIncomingVersion accepts a peer's version only if it is at least the stored minimum.
 * resetWithDownloadedDatabase attaches the snapshot file, runs the import inside one checkpointed
 * transaction and always detaches the file afterwards.
 */
package com.selvero.xyxpos.core.data.sync

import androidx.sqlite.db.SupportSQLiteDatabase
import com.selvero.xyxpos.core.data.order.InitialOrderImportLambda41
import com.selvero.xyxpos.sync.recovery.DatabaseSnapshotVersion
import com.selvero.xyxpos.sync.recovery.InitialOrderDatabaseSnapshot
import java.io.File
import java.util.UUID
import kotlin.jvm.internal.Ref
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.util.SuspendResetGate
import kotlinx.coroutines.ensureActive
import org.json.JSONObject
import kotlin.coroutines.coroutineContext

/** 主机端导出版本和从机端请求版本共用的单店版本存储。 */
object MasterDataVersionStore {
    /**
     * withIncomingVersion runs its checks and its block inside gate.operation.
     */
    internal val gate = SuspendResetGate()

    fun requestVersion(database: CoreRoomDatabase, token: ShopDataScopeToken): Long {
        ShopDataScope.requireUnchanged(token)
        val shopId = token.shopId
        val db = database.openHelper.readableDatabase
        // If the host-provider callback is set and returns true, the result is the stored revision
        // counter. If it is null or returns false, the result is the revision nested in the
        // completed JSON, so {"version":{"revision":7}} gives 7. A missing row gives 0.
        val version = if (OrderSyncBridge.isHostProvider?.invoke() == true) {
            read(db, revisionKey(shopId))?.toLong() ?: 0L
        } else {
            read(db, prefix(shopId) + "completed")?.let {
                JSONObject(it).getJSONObject("version").getLong("revision")
            } ?: 0L
        }
        // This second check makes sure a value read while the shop scope changed is not returned.
        ShopDataScope.requireUnchanged(token)
        return version
    }

    suspend fun <T> withIncomingVersion(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        version: Long,
        validateOrigin: () -> Unit,
        block: suspend () -> T,
    ): T = gate.operation {
        coroutineContext.ensureActive()
        validateOrigin()
        ShopDataScope.requireUnchanged(token)
        val minimum = minimumRequestVersion(database, token)
        // Cancellation, origin and scope are checked again after the database read, because any of
        // them may have changed during it.
        coroutineContext.ensureActive()
        validateOrigin()
        ShopDataScope.requireUnchanged(token)
        // With version 5 and minimum 8, this throws IllegalArgumentException and block never runs.
        require(version >= minimum) { "请求引用的数据早于当前主机清理边界 shopId=${token.shopId} version=$version minimum=$minimum" }
        block()
    }

    fun minimumRequestVersion(database: CoreRoomDatabase, token: ShopDataScopeToken): Long {
        ShopDataScope.requireUnchanged(token)
        val version = read(database.openHelper.readableDatabase, minimumKey(token.shopId))
            ?.toLong()
            ?: 0L
        ShopDataScope.requireUnchanged(token)
        return version
    }

    /**
     * This overload uses the database from CoreDatabaseManager and does no scope-token checks.
     */
    fun minimumRequestVersion(shopId: Long): Long =
        read(CoreDatabaseManager.getDatabase().openHelper.readableDatabase, minimumKey(shopId))?.toLong() ?: 0L

    /**
     * Replaces this shop's data with the downloaded snapshot [file] (attached on the given
     * database) in one transaction, and returns the local revision stored afterwards.
     */
    internal fun resetWithDownloadedDatabase(
        currentScopeOrigin: () -> Unit,
        currentToken: ShopDataScopeToken,
        expectedLocalRevision: Long,
        database: CoreRoomDatabase,
        file: File,
        version: DatabaseSnapshotVersion,
    ): Long? {
        // checkpoint runs at the start, is passed into the transaction and the import, and runs
        // again at the end.
        val checkpoint: () -> Unit = {
            currentScopeOrigin()
            ShopDataScope.requireUnchanged(currentToken)
        }
        checkpoint()
        // The import lambda fills these refs. The method returns localRevisionRef.element, which
        // is null if the import never sets it.
        val syncedKeysRef = Ref.ObjectRef<List<String>>().apply { element = emptyList() }
        val localRevisionRef = Ref.ObjectRef<Long?>()
        InitialOrderDatabaseSnapshot.TransferDatabase(database.openHelper.writableDatabase, null).use { transfer ->
            val alias = "initial_import_${UUID.randomUUID().toString().replace("-", "")}"
            // The random alias gives each attached snapshot a fresh schema name.
            transfer.attach(file, alias)
            try {
                transfer.transaction(currentToken, checkpoint) {
                    // The import checks the local change count's row; before the first counted
                    // change there is none, and the count reads 0 (XLog.localRevision).
                    transfer.execSQL(
                        "INSERT OR IGNORE INTO main.core_key_value(`key`,value,updated_at) VALUES(?,?,0)",
                        arrayOf(revisionKey(currentToken.shopId), "0"),
                    )
                    InitialOrderImportLambda41(
                        transfer,
                        currentToken,
                        expectedLocalRevision,
                        alias,
                        checkpoint,
                        syncedKeysRef,
                        version.minimumRequestVersion,
                        version.revision,
                        localRevisionRef,
                    ).invoke()
                }
            } finally {
                // Detaching in finally releases the attached file even when the transaction
                // throws.
                transfer.detach(alias)
            }
        }
        // The scope is checked again after the commit, before the revision is returned.
        checkpoint()
        return localRevisionRef.element
    }

    private fun read(db: SupportSQLiteDatabase, key: String): String? =
        db.query("SELECT value FROM core_key_value WHERE `key`=?", arrayOf(key)).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }

    internal fun revisionKey(shopId: Long) = prefix(shopId) + "revision"
    internal fun minimumKey(shopId: Long) = prefix(shopId) + "minimum_request_version"
    internal fun prefix(shopId: Long): String {
        // A shopId of 0 or less throws, so no key is ever built for an invalid shop.
        require(shopId > 0)
        return "database_snapshot_version:$shopId:"
    }
}
