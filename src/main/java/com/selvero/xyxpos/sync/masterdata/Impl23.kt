package com.selvero.xyxpos.sync.masterdata

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * Project code the shrinker had merged into WindowInsetsControllerCompat.Impl23: the table-status
 * snapshot sequence of a shop, kept under its "table_status_snapshot:" key.
 */
internal object Impl23 {

    /**
     * The next snapshot sequence under [authority]; a stored sequence of another authority (another
     * leader term) is ignored, so numbering starts again at 1 with each term.
     */
    fun next(database: CoreRoomDatabase, token: ShopDataScopeToken, authority: TableStatusSnapshotAuthority): Long {
        ShopDataScope.requireUnchanged(token)
        require(authority.isValid && authority.shopId == token.shopId) { "TABLE_STATUS_AUTHORITY_INVALID" }
        val dao = database.coreKeyValueDao()
        val key = "table_status_snapshot:${token.shopId}:sequence"
        val current = dao.getByKey(key)?.value
            ?.let(JSONObject::parseObject)
            ?.takeIf { stored ->
                stored.getLongValue("shopId") == authority.shopId &&
                    stored.getString("leaderSn") == authority.leaderSn &&
                    stored.getLongValue("epoch") == authority.epoch &&
                    stored.getString("leaseId") == authority.leaseId
            }
            ?.getLongValue("sequence") ?: 0L
        check(current >= 0L && current < Long.MAX_VALUE) { "TABLE_STATUS_SEQUENCE_INVALID" }
        val next = current + 1L
        dao.insertOrReplace(
            CoreKeyValueEntity(
                key,
                JSONObject()
                    .fluentPut("shopId", authority.shopId)
                    .fluentPut("leaderSn", authority.leaderSn)
                    .fluentPut("epoch", authority.epoch)
                    .fluentPut("leaseId", authority.leaseId)
                    .fluentPut("sequence", next)
                    .toJSONString(),
            )
        )
        return next
    }
}
