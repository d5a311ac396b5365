/*
 * Builds a JSON status record from the given outcome and writes it with insertOrReplace,
 * overwriting the previous record for the same task and shop, so only the latest run is kept.
 */
package com.selvero.xyxpos.core.data.realdata

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

// Stores the outcome of the last apply of a task under the shop-scoped "<key>.status" entry.
internal class RealDataSyncStatusWriter(
    private val task: RealDataSyncTask,
    private val token: ShopDataScopeToken,
    private val success: Boolean,
    private val rowCount: Int,
    private val changed: Boolean,
    private val message: String,
    private val appliedPayload: JSONObject?
) : () -> Unit {
    override operator fun invoke() {
        val shopId = token.shopId
        val status = JSONObject().apply {
            put("success", success)
            put("rowCount", rowCount)
            put("changed", changed)
            put("message", message)
            put("applyVersion", 14)
            // A fingerprint is stored only when the apply succeeded and a payload was given; a
            // failed task or a null payload stores null, even though the executor passes the
            // fetched body either way.
            put("appliedPayloadHash", if (success) appliedPayload?.let { Toaster.payloadFingerprint(it) } else null)
            put("updatedAtMillis", System.currentTimeMillis())
        }
        val kv = CoreKeyValueEntity(task.storageKeyForShop(shopId) + ".status", status.toJSONString())
        CoreDatabaseManager.getDatabase().coreKeyValueDao().insertOrReplace(kv)
    }
}
