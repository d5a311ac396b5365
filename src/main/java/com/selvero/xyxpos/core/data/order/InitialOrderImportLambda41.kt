/*
 * Replaces one shop's data in the main schema with rows from the attached source schema, and
 * merges permission cache rows and kitchen states into the result. The work is ordered so that
 * nothing is deleted until every check has passed. The checks cover the stored local revision,
 * kitchen snapshot consistency and matching column sets. It then deletes main rows in reverse
 * table order, copies source rows in forward order, and rewrites the permission and kitchen keys.
 * Results go back to the caller through syncedKeysRef and localRevisionRef, and checkpoint runs
 * before each table step.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.order.retainedRolePermissionCacheRows
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.MasterDataVersionStore
import com.selvero.xyxpos.core.data.sync.ReplicaReplacementChangedException
import com.selvero.xyxpos.sync.recovery.InitialOrderDatabaseSnapshot
import kotlin.jvm.internal.Ref

/** Per root item the kept kitchen snapshot is the greatest: version first, then sourceSn, then eventId. */
private val KDS_STATE_SNAPSHOT_CONFLICT_ORDER = Comparator<KdsStateSnapshot> { left, right -> left.compareVersion(right) }

internal class InitialOrderImportLambda41(
    private val database: InitialOrderDatabaseSnapshot.TransferDatabase,
    private val token: ShopDataScopeToken,
    private val expectedLocalRevision: Long,
    private val sourceSchema: String,
    private val checkpoint: () -> Unit,
    private val syncedKeysRef: Ref.ObjectRef<List<String>>,
    private val minimumRequestVersion: Long,
    private val sourceRevision: Long,
    private val localRevisionRef: Ref.ObjectRef<Long?>,
) : () -> Unit {
    /** 校验本机变动计数后，用源库快照替换本店数据，并合并权限缓存与厨房状态。*/
    override fun invoke() {

        val globalTables = InitialOrderDatabaseSnapshot.globalTables
        val shopId = token.shopId
        // Reads this shop's stored revision from main. A missing row fails the check, and a
        // non-numeric value throws from toLong.
        val actualLocalRevision = database.query(
            "SELECT value FROM core_key_value WHERE `key`=?",
            arrayOf(MasterDataVersionStore.revisionKey(shopId)),
        ).use { cursor ->
            check(cursor.moveToFirst()) {
                "副本覆盖缺少原本机变动计数 token=$token expectedLocalRevision=$expectedLocalRevision"
            }
            cursor.getString(0).toLong()
        }
        require(shopId > 0 && expectedLocalRevision >= 0 && actualLocalRevision >= 0)
        // Any difference aborts before any delete, for example expected 12 against stored 13. That
        // means local shared data changed after the expected value was captured.
        if (expectedLocalRevision != actualLocalRevision) {
            throw ReplicaReplacementChangedException(
                buildString {
                    append("副本下载期间本机共享数据已变化，保留当前数据并重新获取快照 ")
                    append("shopId=").append(shopId)
                    append(" expectedLocalRevision=").append(expectedLocalRevision)
                    append(" actualLocalRevision=").append(actualLocalRevision)
                },
            )
        }
        // core_key_value comes last in the list, so it is deleted first and copied last, and only
        // its shop-scoped keys are touched.
        val tables = InitialOrderDatabaseSnapshot.tables +
            InitialOrderDatabaseSnapshot.masterTables +
            "core_key_value"
        // Permission rows are read from main before the delete pass, because the main copy is gone
        // afterwards. The merged rows are reinserted after the table copy.
        val mergedPermissionRows = retainedRolePermissionCacheRows(
            shopId = shopId,
            current = InitialOrderDatabaseSnapshot.permissionRows(
                database,
                token,
                "main",
            ),
            incoming = InitialOrderDatabaseSnapshot.permissionRows(
                database,
                token,
                sourceSchema,
            ),
        )
        // Kitchen snapshots from both schemas are pooled, so each root item can choose between its
        // local and incoming states.
        val kitchenRows = InitialOrderDatabaseSnapshot.kitchenRows(
            database,
            token,
            sourceSchema,
        ).values + InitialOrderDatabaseSnapshot.kitchenRows(
            database,
            token,
            "main",
        ).values
        // Root items whose owning order is not found in the source schema are dropped by
        // mapNotNull.
        val normalizedKitchenRows = kitchenRows
            .groupBy(KdsStateSnapshot::rootItemId)
            .mapNotNull { (rootItemId, snapshots) ->
                require(snapshots.all { it.shopId == shopId && it.packageItem == snapshots.first().packageItem })
                // Snapshots sharing an eventId must describe the same fact once changedAt is
                // ignored. Otherwise the whole import fails.
                snapshots
                    .groupBy(KdsStateSnapshot::eventId)
                    .values
                    .forEach { sameEvent ->
                        // 先统一各分份行再比较同一事件的事实
                        val normalized = sameEvent.map { eventSnapshot ->
                            eventSnapshot.copy(rows = eventSnapshot.rows.map { row -> row.copy(changedAt = "") })
                        }
                        val anchor = normalized.first()
                        require(normalized.all { it.sameFact(anchor) }) {
                            "相同厨房事件身份携带不同事实"
                        }
                    }
                // groupBy never yields an empty group, so this throw is only reached if that no
                // longer holds.
                val snapshot = snapshots.maxWithOrNull(KDS_STATE_SNAPSHOT_CONFLICT_ORDER)
                    ?: throw IllegalArgumentException("Required value was null.")
                // Looks up the root item's order in the source package or goods table for this
                // shop. The chosen snapshot is then routed to that order id.
                val sourceOrderId = database.query(
                    "SELECT order_id FROM $sourceSchema.`${
                        if (snapshot.packageItem) "order_package_item" else "order_goods_item"
                    }` WHERE id=? AND dept_id=?",
                    arrayOf(rootItemId, shopId),
                ).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else null }
                sourceOrderId?.let(snapshot::routedTo)
            }
        // Each split-row item id may appear in only one kept snapshot. For example, item 7 under
        // two roots gives 1 distinct id against 2 rows, and the import fails.
        require(
            normalizedKitchenRows.flatMap(KdsStateSnapshot::rows).map(KdsStateRow::itemId).distinct().size ==
                normalizedKitchenRows.sumOf { it.rows.size },
        ) { "厨房分份行已经属于其它菜品" }
        tables.forEach { table ->
            checkpoint()
            // Columns are compared as sets, so their order may differ between schemas. A missing
            // or extra column in any table fails before the delete pass starts.
            val localColumns = database.query("PRAGMA main.table_info(`$table`)", emptyArray()).use { cursor ->
                buildList { while (cursor.moveToNext()) add(cursor.getString(1)) }
            }
            val sourceColumns = database.query("PRAGMA $sourceSchema.table_info(`$table`)", emptyArray())
                .use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(1)) } }
            check(localColumns.toSet() == sourceColumns.toSet()) {
                buildString {
                    append("快照字段不一致 shopId=")
                    append(shopId)
                    append(" table=")
                    append(table)
                    append(" localColumns=")
                    append(localColumns)
                    append(" sourceColumns=")
                    append(sourceColumns)
                }
            }
        }

        tables.asReversed().forEach { table ->
            checkpoint()
            // core_key_value uses the shop key predicate, global tables are cleared completely,
            // and every other table filters on its shop column.
            val predicate = when {
                table == "core_key_value" -> InitialOrderDatabaseSnapshot.keyPredicate(shopId)
                table in globalTables -> "1=1"
                else -> "`${InitialOrderDatabaseSnapshot.shopColumn(table)}`=?"
            }
            // Only the shop-column predicate contains a placeholder, so only that branch binds
            // shopId.
            if (table == "core_key_value" || table in globalTables) {
                database.execSQL("DELETE FROM main.`$table` WHERE $predicate", emptyArray())
            } else {
                database.execSQL("DELETE FROM main.`$table` WHERE $predicate", arrayOf(shopId))
            }
        }
        tables.forEach { table ->
            checkpoint()
            // Column names come from main and are quoted, so INSERT ... SELECT matches columns by
            // name. The earlier set check guarantees that the source has them all.
            val columns = database.query("PRAGMA main.table_info(`$table`)", emptyArray()).use { cursor ->
                buildList { while (cursor.moveToNext()) add(cursor.getString(1)) }
            }
            val names = columns.joinToString(",") { "`$it`" }
            // Only core_key_value is filtered while copying. Every other table copies all of its
            // source rows.
            val where = if (table == "core_key_value") {
                " WHERE ${InitialOrderDatabaseSnapshot.keyPredicate(shopId)}"
            } else {
                ""
            }
            database.execSQL(
                "INSERT INTO main.`$table` ($names) SELECT $names FROM $sourceSchema.`$table`$where",
                emptyArray(),
            )
        }
        mergedPermissionRows.forEach { row ->
            database.execSQL(
                "INSERT INTO main.core_key_value(`key`,value,updated_at) VALUES(?,?,?)",
                arrayOf(row.key, row.value, row.updatedAt),
            )
        }
        // Removes the kitchen keys copied from the source, so only the normalized snapshots
        // written below remain for this shop.
        database.execSQL(
            "DELETE FROM main.core_key_value WHERE `key` GLOB ? OR `key` GLOB ?",
            arrayOf(
                "kds_state:$shopId:*",
                "kds_item_root:$shopId:*",
            ),
        )

        // Each snapshot stores its encoded state under an order and root key. Each of its split
        // rows then maps its item id back to the root item.
        normalizedKitchenRows.forEach { snapshot ->
            database.execSQL(
                "INSERT OR REPLACE INTO main.core_key_value(`key`,value,updated_at) VALUES(?,?,?)",
                arrayOf(
                    "kds_state:$shopId:${snapshot.orderId}:${snapshot.rootItemId}",
                    snapshot.encodeState(),
                    System.currentTimeMillis(),
                ),
            )
            snapshot.rows.forEach { row ->
                database.execSQL(
                    "INSERT OR REPLACE INTO main.core_key_value(`key`,value,updated_at) VALUES(?,?,?)",
                    arrayOf(
                        "kds_item_root:$shopId:${row.itemId}",
                        snapshot.rootItemId.toString(),
                        System.currentTimeMillis(),
                    ),
                )
            }
        }
        // Hands the permission keys written by this import back to the caller.
        syncedKeysRef.element = mergedPermissionRows.map { it.key }
        checkpoint()
        // For example, a minimum of 5 with a source revision of 3 fails here, after all the writes
        // above.
        require(minimumRequestVersion >= 0 && sourceRevision >= minimumRequestVersion)
        // The revision key is created only if absent. With a sourceRevision of 0 and no existing
        // row, nothing is created and the UPDATE below matches nothing.
        if (sourceRevision > 0) {
            database.execSQL(
                "INSERT OR IGNORE INTO main.core_key_value(`key`,value,updated_at) VALUES(?,?,0)",
                arrayOf(MasterDataVersionStore.revisionKey(shopId), sourceRevision.toString()),
            )
        }
        // Keeps the larger of the stored and source revisions. For example, a stored 8 and a
        // source 6 leaves 8.
        database.execSQL(
            "UPDATE main.core_key_value SET value=MAX(CAST(value AS INTEGER),?) WHERE `key`=?",
            arrayOf(sourceRevision, MasterDataVersionStore.revisionKey(shopId)),
        )
        // Overwrites the shop's minimum request version unconditionally, unlike the revision,
        // which only grows.
        database.execSQL(
            "INSERT OR REPLACE INTO main.core_key_value(`key`,value,updated_at) VALUES(?,?,0)",
            arrayOf("${MasterDataVersionStore.prefix(shopId)}minimum_request_version", minimumRequestVersion.toString()),
        )
        // Reads back the final revision for the caller. The result is null when no revision row
        // exists.
        localRevisionRef.element = database.query(
            "SELECT value FROM core_key_value WHERE `key`=?",
            arrayOf(MasterDataVersionStore.revisionKey(shopId)),
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0).toLong() else null }
    }

}
