/*
 * Runs two recovery steps for one shop. timedRecovery wraps a suspending action with
 * request-context checks and logs a start line and an end line with the elapsed milliseconds.
 * importSnapshot replaces local shop data with a downloaded SQLite file. It confirms the local
 * revision has not moved since the download began and prepares a baseline. It then checks the file
 * read-only: integrity, one metadata row, no rows from another shop. Last, it attaches the file to
 * a transfer database and copies rows in one transaction. Authority is re-checked between steps
 * through requireAuthority.
 */
package com.selvero.xyxpos.core.data.order

import android.database.sqlite.SQLiteDatabase
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.reset.BusinessDataResetManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.ReplicaReplacementChangedException
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.recovery.DatabaseSnapshotVersion
import com.selvero.xyxpos.sync.recovery.InitialOrderDatabaseSnapshot
import com.selvero.xyxpos.sync.recovery.XLog
import java.io.File
import java.util.UUID

/*
 * Sync recovery steps the shrinker had merged into OrderOperationFailureRecovery: a timed
 * recovery step and the replica snapshot import.
 */

suspend fun OrderOperationFailureRecovery.timedRecovery(
    context: DeviceControlRequestContext,
    name: String,
    clientName: String,
    token: ShopDataScopeToken,
    action: suspend () -> Unit
) {
    context.requireCurrent()
    val started = System.nanoTime()
    CoreLogger.i(
        "OrderSyncTaskService",
        "上线恢复开始 step=$name peer=$clientName shopId=${token.shopId}"
    )
    try {
        action()
        // The context is checked before the action and again after it returns, so a context that
        // goes stale while the action runs still fails the step.
        context.requireCurrent()
    } finally {
        // Runs in finally, so the end line is logged whether the action completed or threw; e.g.
        // 2,500,000 ns of elapsed time logs costMs=2.
        val costMs = (System.nanoTime() - started) / 1_000_000L
        CoreLogger.i(
            "OrderSyncTaskService",
            "上线恢复结束 step=$name peer=$clientName shopId=${token.shopId} costMs=$costMs"
        )
    }
}

suspend fun OrderOperationFailureRecovery.importSnapshot(
    validateAuthority: () -> Unit,
    token: ShopDataScopeToken,
    expectedLocalRevision: Long,
    database: CoreRoomDatabase,
    snapshot: DatabaseSnapshotVersion,
    imported: File
): Long? {
    val expectedShopId = token.shopId
    validateAuthority()
    // The revision is read again and compared with the one captured when the download started. Any
    // local change in between throws ReplicaReplacementChangedException before anything is
    // touched, so current data stays and the caller can fetch a fresh snapshot.
    val actualLocalRevision = XLog.localRevision(token, validateAuthority)
    // The shop id must be positive and both revisions non-negative, otherwise
    // IllegalArgumentException.
    require(expectedShopId > 0L && expectedLocalRevision >= 0L && actualLocalRevision >= 0L)
    if (expectedLocalRevision != actualLocalRevision) {
        throw ReplicaReplacementChangedException(
            "副本下载期间本机共享数据已变化，保留当前数据并重新获取快照 shopId=$expectedShopId expectedLocalRevision=$expectedLocalRevision actualLocalRevision=$actualLocalRevision"
        )
    }
    // Preparation runs only after the revision matches; its result is later passed to
    // importTransactionRows as the baseline.
    val baseline = BusinessDataResetManager.prepareReplicaReplacement(
        database,
        token,
        snapshot.minimumRequestVersion,
        expectedLocalRevision
    )
    val minimumDataVersion = snapshot.minimumRequestVersion
    val stableRevision = snapshot.revision
    var importedRevision: Long? = null
    var retainedKeys: List<String> = emptyList()
    // Pairs the token's published-binding check with the caller's authority check. It runs before
    // each file open, before each table scan, for each logged key and inside the transaction, so
    // losing authority partway stops the import.
    val requireAuthority = {
        ShopDataScope.requirePublishedBinding(token)
        validateAuthority()
    }
    requireAuthority()
    // Opened read-only, and closed by use before the transfer database attaches the same file.
    SQLiteDatabase.openDatabase(
        imported.absolutePath,
        null,
        SQLiteDatabase.OPEN_READONLY
    ).use { snapshotFile ->
        requireAuthority()
        // quick_check yields the single row "ok" for a sound file, otherwise one row per problem;
        // anything but exactly that one row fails the import.
        val result = snapshotFile.rawQuery("PRAGMA quick_check", null).use { cursor ->
            buildList { while (cursor.moveToNext()) add(cursor.getString(0)) }
        }
        check(result == listOf("ok")) {
            "快照数据库完整性检查失败 shopId=$expectedShopId file=${imported.absolutePath} result=$result"
        }
        snapshotFile.rawQuery(
            "SELECT shop_id,schema_version,authoritative FROM bootstrap_meta",
            null
        ).use { cursor ->
            check(cursor.moveToFirst()) { "快照缺少元数据 shopId=$expectedShopId file=${imported.absolutePath}" }
            val shopId = cursor.getLong(0)
            val schemaVersion = cursor.getInt(1)
            val authoritative = cursor.getInt(2)
            val currentVersion = CoreDatabaseManager.database
                .openHelper.readableDatabase.version
            requireAuthority()
            val detail = "shopId=$expectedShopId sourceShopId=$shopId localVersion=$currentVersion sourceVersion=$schemaVersion authoritative=$authoritative file=${imported.absolutePath}"
            // The metadata table must hold exactly one row. Its shop must be the token's shop, its
            // schema version must equal the live database version (12 against 12 passes) and
            // authoritative must be 1. A second row fails the moveToNext check.
            check(shopId == expectedShopId) { "跨店快照元数据 $detail" }
            check(schemaVersion == currentVersion) { "快照数据库版本不一致，请统一主分机应用版本 $detail" }
            check(authoritative == 1) { "快照不是权威业务副本 $detail" }
            check(!cursor.moveToNext()) { "快照元数据重复 $detail" }
        }
        // Every table in the two lists is scanned except the global tables.
        val rows = (
            InitialOrderDatabaseSnapshot.tables + InitialOrderDatabaseSnapshot.masterTables
        ).filterNot { it in InitialOrderDatabaseSnapshot.globalTables }
        rows.forEach { table ->
            requireAuthority()
            val shopColumn = InitialOrderDatabaseSnapshot.shopColumn(table)
            // LIMIT 1 stops at the first foreign row. IS NULL is needed because a NULL shop column
            // makes `<>?` evaluate to NULL and would otherwise slip through.
            snapshotFile.rawQuery(
                "SELECT 1 FROM `$table` WHERE `$shopColumn` IS NULL OR `$shopColumn`<>? LIMIT 1",
                arrayOf(expectedShopId.toString())
            ).use { cursor ->
                check(!cursor.moveToFirst()) {
                    "跨店快照 table=$table shopId=$expectedShopId"
                }
            }
        }
        // Keys whose predicate gives 0 or NULL (COALESCE turns NULL into 0) are only logged as
        // ignored; this loop neither copies nor removes them.
        snapshotFile.rawQuery(
            "SELECT `key`,value,updated_at FROM core_key_value " +
                "WHERE COALESCE((${InitialOrderDatabaseSnapshot.keyPredicate(expectedShopId)}),0)=0",
            null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                requireAuthority()
                CoreLogger.w(
                    "DatabaseBootstrap",
                    "忽略快照中的非共享配置 shopId=$expectedShopId file=${imported.absolutePath} key=${cursor.getString(0)} value=${cursor.getString(1)} updatedAt=${cursor.getString(2)}"
                )
            }
        }
    }
    requireAuthority()
    InitialOrderDatabaseSnapshot.TransferDatabase.open(null).use { snapshotDatabase ->
        requireAuthority()
        // A random UUID without dashes gives an attach name that is a plain identifier and differs
        // on every import.
        val attachedName = "initial_import_${UUID.randomUUID().toString().replace("-", "")}"
        snapshotDatabase.attach(imported, attachedName)
        try {
            // All rows are copied in one transaction. The returned pair supplies the imported
            // revision (first) and the retained permission-cache keys (second), which are stored
            // in the captured vars.
            snapshotDatabase.transaction(token, requireAuthority, {
                val transfer = importTransactionRows(
                    snapshotDatabase,
                    token,
                    baseline,
                    attachedName,
                    requireAuthority,
                    minimumDataVersion,
                    stableRevision
                )
                retainedKeys = transfer.second
                importedRevision = transfer.first
            })
        } finally {
            // Detach runs in finally, so the file is released whether the transaction commits or
            // throws.
            snapshotDatabase.detach(attachedName)
        }
    }
    CoreLogger.i(
        "PosRolePermission",
        "整库权限缓存合并 shopId=$expectedShopId retainedKeys=$retainedKeys"
    )
    // Asks the live database's invalidation tracker to re-check its tables so its observers see
    // the imported rows.
    CoreDatabaseManager.database.invalidationTracker.refreshVersionsAsync()
    CoreLogger.i(
        "DatabaseBootstrap",
        "snapshot imported shopId=$expectedShopId bytes=${imported.length()}"
    )
    // This is the first element of the pair stored by the transaction block, or null if that
    // assignment never ran.
    return importedRevision
}
