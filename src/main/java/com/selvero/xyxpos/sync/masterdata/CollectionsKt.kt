package com.selvero.xyxpos.sync.masterdata

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.goods.GoodsStatusSnapshotVersion
import com.selvero.xyxpos.core.data.goods.Toaster
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.core.Preconditions

/**
 * Project code the shrinker had merged into kotlin.collections: the goods-status snapshot version
 * each goods row (and each table scope) of a master-data snapshot was taken at, kept beside
 * Toaster's status versions under the shop's "goods_status_snapshot:" keys.
 */
internal object CollectionsKt {

    /** The goods tables whose rows are versioned; goods_inventory keeps its own versions. */
    fun includes(tableName: String): Boolean =
        domain(tableName) == "goods" && tableName != "goods_inventory"

    /** The row's positive id, or null when it has none. */
    fun identity(tableName: String, row: Map<String, Any?>): Long? =
        Preconditions.long_(row, "id")?.takeIf { it > 0L }

    fun rowKey(tableName: String, identity: Long): String = "row:$tableName:$identity"

    /** The whole table, or each id of its row selector. */
    fun scopeKeys(table: MasterDataTableSnapshot): List<String> {
        val selector = table.rowSelector ?: return listOf("scope:${table.tableName}")
        return selector.ids.sorted().map { id -> "scope:${table.tableName}:${selector.column.name}:$id" }
    }

    /** Stores [version] for [key] of the token's shop; the version must be of the current term. */
    fun record(key: String, token: ShopDataScopeToken, version: GoodsStatusSnapshotVersion) {
        Toaster.validate(token, version)
        CoreDatabaseManager.database.coreKeyValueDao().insertOrReplace(
            CoreKeyValueEntity("goods_status_snapshot:${token.shopId}:$key", JSON.toJSONString(version))
        )
    }
}
