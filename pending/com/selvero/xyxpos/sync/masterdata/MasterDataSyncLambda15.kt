/*
 * Turns one raw inventory row map into a goods inventory entity plus its warning settings, then
 * writes it inside a database transaction through MasterDataSyncLambda29. Each field is read
 * through Preconditions under both a camelCase and a snake_case key. After the write returns, the
 * shared changedTables and changedKeys sets record what was touched. If the transaction throws,
 * neither set is updated for this row.
 */
package com.selvero.xyxpos.sync.masterdata

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventorySnapshotWarnings
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.order.OrderSyncTaskServiceLambda124
import com.selvero.xyxpos.sync.core.Preconditions
import okio.Okio

class MasterDataSyncLambda15(
    val lookupShopId: Long,
    val database: CoreRoomDatabase,
    val changedTables: LinkedHashSet<String>,
    val changedKeys: LinkedHashSet<Pair<String, Long>>,
    val token: ShopDataScopeToken,
    val keySet: Set<Pair<String, Long>>,
    val master: GoodsInventoryWriteAuthority.ServingMaster,
    val lambda: OrderSyncTaskServiceLambda124,
) : Function1<Map<*, *>, Unit> {
    override fun invoke(row: Map<*, *>) {
        val shopId = lookupShopId
        // identity supplies the shop id, type, id and spec id used both for the entity and for the
        // changed key.
        val identity = Okio.header(row, shopId)
        // Either setting may come back null; the check further down depends on that.
        val warningEnabled = Preconditions.boolean_(row, "warningEnabled", "warning_enabled")
        val warningPercent = Preconditions.integer(row, "warningPercent", "warning_percent")
        // The warning settings go to the write step separately from the entity, with nulls kept as
        // they are.
        val warnings = GoodsInventorySnapshotWarnings(
            warningEnabled = warningEnabled,
            warningPercent = warningPercent,
        )
        // A missing isSpec becomes false, and text fields are converted with toString, so
        // non-string values are accepted; the last two arguments are fixed at true and 20 for
        // every row.
        val item =
            GoodsInventoryEntity(
                identity.shopId,
                identity.type,
                identity.id,
                identity.specId,
                Preconditions.boolean_(row, "isSpec", "is_spec") ?: false,
                Preconditions.value(row, "goodsName", "goods_name")?.toString(),
                Preconditions.value(row, "specName", "spec_name")?.toString(),
                Preconditions.decimal(row, "count"),
                Preconditions.integer(row, "version"),
                Preconditions.decimal(row, "deductCount", "deduct_count"),
                Preconditions.decimal(row, "remainToday", "remain_today"),
                Preconditions.value(row, "inventoryMode", "inventory_mode")?.toString(),
                Preconditions.decimal(row, "dailyLimit", "daily_limit"),
                true,
                20,
            )
        // Missing warning settings fall back to the stored configuration.
        if (warningEnabled == null || warningPercent == null) {
            CoreLogger.w(
                "MasterDataSyncCodec",
                "主数据库存缺少预警配置，使用已保存配置 shopId=$shopId raw=${JSON.toJSONString(row)}"
            )
        }
        // The write runs before the bookkeeping below, so a failing write leaves both sets
        // untouched.
        database.runInTransaction(
            MasterDataSyncLambda29(
                database,
                token,
                item,
                warnings,
                keySet,
                shopId,
                master,
                lambda
            )
        )
        changedTables += "goods_inventory"
        // The key holds only type and id, so rows that differ only in spec id add a single entry
        // to the set.
        changedKeys += identity.type to identity.id
    }
}
