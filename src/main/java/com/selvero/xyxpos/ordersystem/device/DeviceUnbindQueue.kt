package com.selvero.xyxpos.ordersystem.device

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * The queued releases of one request: one key-value row per member sn, under [key]. Runs inside the
 * caller's shop transaction; a row already queued for the same request and sn is kept as it is.
 */
internal object DeviceUnbindQueue {
    fun insert(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        requestId: String,
        source: String,
        sns: List<String>,
    ) {
        val dao = database.coreKeyValueDao()
        sns.distinct().forEach { sn ->
            val row = JSONObject()
            row["shopId"] = token.shopId
            row["generation"] = token.generation
            row["requestId"] = requestId
            row["source"] = source
            row["sn"] = sn
            dao.upsertIfAbsent(CoreKeyValueEntity(key(token.shopId, source, requestId, sn), row.toJSONString()))
        }
    }
}
