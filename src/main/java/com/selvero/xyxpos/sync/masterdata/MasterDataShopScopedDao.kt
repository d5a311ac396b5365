package com.selvero.xyxpos.sync.masterdata

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryChangedItem
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryRemoteSnapshotPolicy
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.network.Preconditions

/** The shop-scoped writes of a master-data import, inside the caller's transaction. */
internal fun CoreRoomDatabase.shopScopedDao(): MasterDataShopScopedDao = MasterDataShopScopedDao(this)

internal class MasterDataShopScopedDao(private val database: CoreRoomDatabase) {

    /**
     * Imports one goods_inventory row as an absolute snapshot of the serving master ([fence]),
     * through the remote-snapshot merge. A target with local changes not yet handed off
     * ([preservedDirtyInventoryKeys], GoodsInventoryManager's cache keys) keeps its local row.
     */
    fun replaceGoodsInventoryRows(
        shopId: Long,
        row: Map<String, Any?>,
        fence: GoodsInventoryWriteAuthority.ServingMaster,
        preservedDirtyInventoryKeys: Set<String>,
        failures: MutableSet<Any>,
    ) {
        val token = ShopDataScope.captureToken()
        require(token.shopId == shopId && fence.shopId == shopId) { "主数据库存店铺不匹配 shopId=$shopId" }
        require(Preconditions.long_(row, "deptId", "dept_id") == shopId) { "主数据库存行不属于当前店铺 shopId=$shopId" }
        val item = GoodsInventoryChangedItem(
            targetType = requireNotNull(Preconditions.text(row, "targetType", "target_type")) { "主数据库存缺少目标类型" },
            targetId = requireNotNull(Preconditions.long_(row, "targetId", "target_id")) { "主数据库存缺少目标" },
            setCount = Preconditions.decimal(row, "count"),
            specId = Preconditions.long_(row, "specId", "spec_id") ?: 0L,
            isSpec = Preconditions.boolean_(row, "isSpec", "is_spec") ?: false,
            deductCount = Preconditions.decimal(row, "deductCount", "deduct_count"),
            remainToday = Preconditions.decimal(row, "remainToday", "remain_today"),
            inventoryMode = Preconditions.text(row, "inventoryMode", "inventory_mode"),
            dailyLimit = Preconditions.decimal(row, "dailyLimit", "daily_limit"),
            version = Preconditions.integer(row, "version"),
            warningEnabled = Preconditions.boolean_(row, "warningEnabled", "warning_enabled") ?: false,
            warningPercent = Preconditions.integer(row, "warningPercent", "warning_percent") ?: 0,
        )
        if (GoodsInventoryManager.cacheKey(item.targetId, item.targetType) in preservedDirtyInventoryKeys) {
            return
        }
        GoodsInventoryRemoteSnapshotPolicy.apply(
            database,
            listOf(item),
            INVENTORY_SNAPSHOT_PROTOCOL,
            fence,
            token,
        ) { ShopDataScope.requireUnchanged(token) }
    }

    /**
     * Replaces the tables of one domain: each table is cleared (to its row selector and shop) and
     * its rows written. Cached rows (core_key_value) of [dependentCacheTasks] stay as they are, their
     * source data having failed. [deskIds] are the desk_info ids the snapshot carries. Returns the
     * tables that were written.
     */
    fun replaceMasterDataTables(
        shopId: Long,
        tables: List<MasterDataTableSnapshot>,
        deskIds: List<Long>,
        dependentCacheTasks: Set<String>,
        failures: MutableSet<Any>,
    ): Set<String> {
        require(ShopDataScope.requireCurrentShopId() == shopId) { "主数据导入店铺已变化 shopId=$shopId" }
        val changed = LinkedHashSet<String>()
        tables.forEach { table ->
            val rows = if (table.tableName == "core_key_value") {
                val skippedPrefixes = dependentCacheTasks.mapNotNull { name ->
                    RealDataSyncTask.fromName(name)?.storageKeyForShop(shopId)
                }
                table.rows.filter { row ->
                    val key = Preconditions.text(row, "key").orEmpty()
                    skippedPrefixes.none { prefix -> key.startsWith(prefix) }
                }
            } else {
                table.rows
            }
            if (table.tableName == "desk_info") {
                val rowIds = rows.mapNotNull { row -> Preconditions.long_(row, "id") }
                require(rowIds == deskIds) { "主数据桌台资料与桌台 ID 不一致 ids=$deskIds" }
            }
            MasterDataSyncCodec.clearSnapshotTable(database, table)
            MasterDataSyncCodec.applyTable(database, table.copy(rows = rows))
            if (table.tableName != "core_key_value" || rows.isNotEmpty()) {
                changed += table.tableName
            }
        }
        return changed
    }

    private companion object {
        /** The absolute inventory snapshot protocol GoodsInventoryRemoteSnapshotPolicy accepts. */
        const val INVENTORY_SNAPSHOT_PROTOCOL = 4
    }
}
