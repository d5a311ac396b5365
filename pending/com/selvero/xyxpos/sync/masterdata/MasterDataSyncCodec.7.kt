package com.selvero.xyxpos.sync.masterdata

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.google.common.base.Preconditions
import java.util.concurrent.CancellationException

object MasterDataSyncCodec {
    val SETTLEMENT_CONFIG_TABLE_NAMES = MasterDataSettlementImpactPolicy.settlementTableNames

    val ADVERTISEMENT_TABLE_NAMES = listOf(
        "ad_plan",
        "ad_material",
    )

    /**
     * Checks the envelope against the fence and the shop scope, then imports inventory rows and the other
     * tables domain by domain. Returns the action to run afterwards, or one that rethrows the import failure.
     */
    @Suppress("ThrowsCount")
    fun commitToDatabase(
        database: CoreRoomDatabase,
        envelope: MasterDataSyncEnvelope,
        fence: GoodsInventoryWriteAuthority.ServingMaster,
        fenceToken: () -> Unit,
        expectedShopToken: ShopDataScopeToken,
    ): () -> Unit {
        val syncMode = envelope.syncMode
        val tables = envelope.tables
        // Fence and shop scope are checked before any validation, and again inside every write
        // transaction, so a change between validation and a write is still caught at write time.
        fenceToken()
        ShopDataScope.requireUnchanged(expectedShopToken)

        require(envelope.taskType == "master_data_initial_sync") {
            "Unsupported master data sync task type: ${envelope.taskType}"
        }
        val actual = tables.map(MasterDataTableSnapshot::tableName)
        // Duplicates are rejected here because the set comparison below would hide them.
        require(actual.toSet().size == actual.size) {
            "主数据快照包含重复表名: $actual"
        }
        val expected = when (syncMode) {
            MasterDataSyncMode.FULL_FOR_BUSINESS_DEVICE -> FULL_TABLE_NAMES
            MasterDataSyncMode.SETTLEMENT_CONFIG_ONLY -> SETTLEMENT_CONFIG_TABLE_NAMES
            MasterDataSyncMode.ADVERTISEMENT_ONLY -> ADVERTISEMENT_TABLE_NAMES
            MasterDataSyncMode.TABLE_SNAPSHOT -> {
                require(tables.isNotEmpty()) { "TABLE_SNAPSHOT 至少需要一张表" }
                if (envelope.cacheTaskNames.isNotEmpty()) {
                    // Cache tasks need core_key_value in the same snapshot.
                    require("core_key_value" in actual) { "TABLE_SNAPSHOT 缓存任务缺少 core_key_value 表" }
                }
                // TABLE_SNAPSHOT accepts any non-empty subset of FULL_TABLE_NAMES, ordered as that
                // list orders them. For example, received [b, a] with full list [a, b, c] gives
                // expected [a, b].
                FULL_TABLE_NAMES.filter { it in actual }
            }
        }
        require(actual.toSet() == expected.toSet()) {
            "Invalid master data table set: expected=$expected, actual=$actual"
        }
        val shopId = expectedShopToken.shopId
        require(envelope.shopId == shopId) {
            "Master data shop mismatch: expected=$shopId, actual=${envelope.shopId}"
        }
        require(
            fence.shopId == shopId &&
                fence.leaderSn == envelope.sourceSn &&
                envelope.leaderSn == fence.leaderSn &&
                fence.revision == envelope.leaderEpoch &&
                fence.proofDigest == envelope.leaderLeaseId,
        ) {
            "Authoritative master data snapshot fence identity mismatch"
        }
        // With the sets equal and names unique, getValue below always finds each table. Only the
        // order can differ.
        val orderedTables = if (actual == expected) {
            tables
        } else {
            CoreLogger.w(
                "MasterDataSyncCodec",
                "主数据表顺序不同，按接收端顺序导入 shopId=$shopId mode=$syncMode " +
                    "actual=$actual expected=$expected",
            )
            val snapshotByName = tables.associateBy(MasterDataTableSnapshot::tableName)
            expected.map(snapshotByName::getValue)
        }
        // Dirty inventory keys are captured once, before any inventory write, and only when
        // goods_inventory is in the snapshot.
        val preservedDirtyInventoryKeys = if (
            tables.any { table -> table.tableName == "goods_inventory" }
        ) {
            GoodsInventoryManager.exportDirtyKeysForHandoff().toSet()
        } else {
            emptySet()
        }

        val postCommit = ArrayList<Any>()
        val changedDomains = mutableSetOf<String>()
        val changedDeskInfoIds = mutableSetOf<String>()
        val deskRuntimeResources = ArrayList<Any>()
        val deskRuntimeFailures = mutableSetOf<Any>()
        try {
            // goods_inventory is written row by row in its own transactions. All other tables are
            // written one domain per transaction.
            val (stockTables, snapshotTables) = orderedTables.partition { table ->
                table.tableName == "goods_inventory"
            }
            // Inventory tables are applied row by row, outside the per-domain transactions.
            for (table in stockTables) {
                // A structure failure is recorded and its domain marked changed, but the loop does
                // not stop here.
                listOf(table).mapNotNull { snapshot ->
                    try {
                        listOf(table).requireValidDomain(orderedTables)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        postCommit += error
                        changedDomains += snapshot.tableName.domain()
                        CoreLogger.e(
                            "MasterDataSyncCodec",
                            "master data inventory structure failed shopId=$shopId table=${snapshot.tableName} " +
                                "raw=${JSON.toJSONString(snapshot.rawRows())}",
                            error,
                        )
                        null
                    }
                }
                // A table whose JSON could not be read has no rows to apply, so it is skipped
                // after its structure failure is recorded.
                if (table.unreadableTableJson != null) {
                    continue
                }
                val sanitizedTables = listOf(table).mapNotNull { snapshot ->
                    try {
                        validateRowSelectors(listOf(snapshot), syncMode)
                        snapshot
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        postCommit += error
                        deskRuntimeResources += table.rows
                        changedDomains += table.tableName.domain()
                        CoreLogger.e(
                            "MasterDataSyncCodec",
                            "主数据库存选择器无效 shopId=$shopId table=$table",
                            error,
                        )
                        null
                    }
                }
                if (sanitizedTables.isNotEmpty()) {
                    applyIndependentRows(
                        table.rows,
                        { row -> "shopId=$shopId raw=${JSON.toJSONString(row)}" },
                        { rows ->
                            database.runInTransaction {
                                // Each inventory transaction re-checks fence and scope, so a lost
                                // fence stops later rows from being written.
                                fenceToken()
                                ShopDataScope.requireUnchanged(expectedShopToken)
                                database.shopScopedDao().replaceGoodsInventoryRows(
                                    shopId,
                                    rows,
                                    fence,
                                    preservedDirtyInventoryKeys,
                                    deskRuntimeFailures,
                                )
                            }
                            // This entry makes the returned action refresh Room's invalidation
                            // tracker.
                            changedDeskInfoIds += "goods_inventory"
                        },
                        { rows, error ->
                            postCommit += error
                            deskRuntimeResources += rows
                            changedDomains += "goods_inventory".domain()
                        },
                    )
                }
            }

            // Domains run in sorted name order, so the result does not depend on arrival order. A
            // failing domain is logged and skipped without stopping the others.
            snapshotTables.groupBy { it.tableName.domain() }.values
                .sortedWith(compareBy { domainTables -> domainTables.first().tableName.domain() })
                .mapNotNull { domainTables ->
                    try {
                        domainTables.requireValidDomain(orderedTables)
                        validateRowSelectors(domainTables, syncMode)
                        validateIncoming(shopId, domainTables)
                        domainTables.validateTarget(envelope.advertisementTargetSn) { table ->
                            table.tableName in ADVERTISEMENT_TABLE_NAMES
                        }
                        // Only domains marked changed so far count here, meaning inventory
                        // failures and earlier-sorted domains. Reordering the domains changes
                        // which cache tasks are passed on.
                        val dependentCacheTasks = if (domainTables.any { table -> table.tableName == "core_key_value" }) {
                            tasksDependingOnDomains(changedDomains)
                        } else {
                            emptySet()
                        }
                        val deskInfo = domainTables.firstOrNull { table -> table.tableName == "desk_info" }
                        // Every desk_info row needs a positive long id, otherwise the whole domain
                        // is rejected before its transaction starts.
                        val deskIds = (deskInfo?.rows ?: emptyList()).map { row ->
                            Preconditions.long_(row, "id")
                                ?.takeIf { it > 0L }
                                ?: throw IllegalArgumentException(
                                    "主数据桌台资料缺少有效桌台 ID raw=${JSON.toJSONString(row)}",
                                )
                        }
                        require(deskIds.distinct().size == deskIds.size) {
                            "主数据桌台资料含重复 ID: $deskIds"
                        }
                        // This is assigned inside the transaction lambda and read only after it
                        // returns.
                        var domainChangedTables: Set<String> = emptySet()
                        database.runInTransaction {
                            fenceToken()
                            ShopDataScope.requireUnchanged(expectedShopToken)
                            domainChangedTables = database.shopScopedDao().replaceMasterDataTables(
                                shopId,
                                domainTables,
                                deskIds,
                                dependentCacheTasks,
                                deskRuntimeFailures,
                            )
                        }
                        // Without a manual request id, every table in the domain counts as
                        // changed. With one, only the tables the DAO reports count.
                        if (envelope.manualRequestId == null) {
                            changedDeskInfoIds += domainTables.map { table -> table.tableName }
                        } else {
                            changedDeskInfoIds += domainChangedTables
                        }
                        if (deskInfo != null) {
                            // Desk runtime is applied after the desk_info transaction has
                            // committed. Its failures are collected without undoing that commit.
                            listOf(deskInfo).mapNotNull { desk ->
                                try {
                                    val result = applyDeskRuntime(
                                        database,
                                        envelope,
                                        desk,
                                        expectedShopToken,
                                        fenceToken,
                                    )
                                    if (result != null) {
                                        if (result.changedCount > 0) {
                                            changedDeskInfoIds.add("desk_info")
                                        }
                                        postCommit += result.failures
                                    }
                                    Unit
                                } catch (error: CancellationException) {
                                    throw error
                                } catch (error: Exception) {
                                    postCommit += error
                                    CoreLogger.e(
                                        "MasterDataSyncCodec",
                                        "主数据桌态导入未完成 shopId=$shopId version=${envelope.deskStatusVersion} " +
                                            "table=${JSON.toJSONString(deskInfo)} " +
                                            "records=${JSON.toJSONString(envelope.deskStatusRecords)} " +
                                            "raw=${envelope.unreadableDeskStatusJson}",
                                        error,
                                    )
                                    null
                                }
                            }
                        }
                        Unit
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        postCommit += error
                        changedDomains += domainTables.map { table -> table.tableName.domain() }
                        CoreLogger.e(
                            "MasterDataSyncCodec",
                            "master data domain import failed shopId=$shopId " +
                                "raw=${JSON.toJSONString(domainTables)}",
                            error,
                        )
                        null
                    }
                }

            // The returned action re-checks the shop scope when it runs. It refreshes Room
            // versions only if something was recorded as written.
            return {
                ShopDataScope.requireUnchanged(expectedShopToken)
                if (changedDeskInfoIds.isNotEmpty()) {
                    database.invalidationTracker.refreshVersionsAsync()
                }
            }
        } catch (error: Throwable) {
            // The failure is handed back to the caller, which rethrows it when running the action.
            return {
                ShopDataScope.requireUnchanged(expectedShopToken)
                if (changedDeskInfoIds.isNotEmpty()) {
                    database.invalidationTracker.refreshVersionsAsync()
                }
                throw error
            }
        }
    }

}
