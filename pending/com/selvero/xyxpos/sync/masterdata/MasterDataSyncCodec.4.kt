package com.selvero.xyxpos.sync.masterdata

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.google.common.base.Preconditions

object MasterDataSyncCodec {
    fun buildEnvelope(
        database: CoreRoomDatabase,
        mode: MasterDataSyncMode,
        sourceSn: String,
        sourceRegisteredName: String?,
        targetSn: String,
        targetRegisteredName: String?,
        leaderSn: String,
        leaderEpochMillis: Long,
        leaderLeaseId: String,
        leaderRegisteredName: String?,
        sequence: Long,
        tableScope: MasterDataDistributionScope = MasterDataDistributionScope.lightweight()
    ): MasterDataSyncEnvelope {
        // Taken before the snapshot is built so the check below can catch a shop switch during the
        // build.
        val currentShopId = ShopDataScope.requireCurrentShopId()
        val template = buildSnapshotTemplate(database, mode, tableScope)
        // The template carries the shop of the token captured at its start, so a switch in between
        // fails here rather than sending another shop's data.
        require(template.shopId == currentShopId) { "主数据快照构建期间店铺已变化" }
        return buildEnvelope(
            template,
            sourceSn,
            sourceRegisteredName,
            targetSn,
            targetRegisteredName,
            leaderSn,
            leaderEpochMillis,
            leaderLeaseId,
            leaderRegisteredName,
            sequence,
        )
    }

    /**
     * 构建主数据快照模板。
     *
     * 在数据库事务内读取本地表，并使用构建开始时捕获的店铺令牌及其店铺 ID。
     */
    fun buildSnapshotTemplate(
        database: CoreRoomDatabase,
        mode: MasterDataSyncMode,
        tableScope: MasterDataDistributionScope = MasterDataDistributionScope.lightweight(),
    ): MasterDataSnapshotTemplate {
        // Captured once, outside the transaction, so every table read uses the same shop.
        val shopToken: ShopDataScopeToken = ShopDataScope.captureToken()
        val shopId = shopToken.shopId
        return database.runInTransaction(
            MasterDataSnapshotTransaction(
                shopToken = shopToken,
                mode = mode,
                tableScope = tableScope,
                database = database,
                currentShopId = shopId,
            ),
        ) as MasterDataSnapshotTemplate
    }

    /**
     * keys must not be empty, since keys.first() throws on an empty array.
     */
    fun booleanValue(map: Map<String, Any?>, vararg keys: String): Boolean? {
        val value = valueOf(map, *keys)
        return Preconditions.boolean(
            mapOf(keys.first() to value),
            keys.first(),
        )
    }

    fun buildSelectedTables(
        database: CoreRoomDatabase,
        shopId: Long,
        scope: MasterDataDistributionScope
    ): List<MasterDataTableSnapshot> {
        val tableNames = scope.tableNames
        // Every requested table must be one of FULL_TABLE_NAMES, and every cache task name must
        // exactly match a RealDataSyncTask entry name.
        val unsupportedTables = tableNames.filterNot { tableName -> FULL_TABLE_NAMES.contains(tableName) }
        require(unsupportedTables.isEmpty()) { "不支持的主数据表: ${unsupportedTables}" }
        val supportedCacheTasks = RealDataSyncTask.entries.mapTo(linkedSetOf()) { task -> task.name }
        val unsupportedCacheTasks = scope.cacheTaskNames - supportedCacheTasks
        require(unsupportedCacheTasks.isEmpty()) { "不支持的主数据缓存任务: ${unsupportedCacheTasks}" }
        // Output follows FULL_TABLE_NAMES order, not scope order, so duplicate names in the scope
        // still give one snapshot per table.
        return FULL_TABLE_NAMES
            .filter { tableName -> tableNames.contains(tableName) }
            .map { tableName ->
                buildTableSnapshot(
                    database,
                    shopId,
                    tableName,
                    scope.cacheTaskNames,
                    scope.rowSelectors[tableName],
                )
            }
            .filterShopRows(shopId)
    }

}
