/*
 * Builds, or reuses, one shop's stored handoff export. The export is a JSON object holding the
 * identity fields, every pending offline request and inventory-dirty marker as key/value pairs,
 * and a serialized inventory row per marker. A stored export whose shopId, transactionId and
 * candidateSn match the identity is returned as it is. Otherwise a new export is assembled,
 * validate runs, and the export is saved under the shop's export key in a transaction inside
 * ShopDataScope.withUnchanged. The ref ends up holding the returned string.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.parse
import com.selvero.xyxpos.core.data.shop.ShopDataScope

import kotlin.jvm.internal.Ref

internal class HandoffExportLookup(
    private val identity: MasterBusinessHandoffIdentity,
    private val ref: Ref.ObjectRef<String>
) : (CoreRoomDatabase, () -> Unit) -> String {
    override fun invoke(database: CoreRoomDatabase, validate: () -> Unit): String {
        val dao = database.coreKeyValueDao()
        val token = identity.token
        val existingValue = dao.getByKey(MasterBusinessHandoff.exportKey(token.shopId))?.value
        if (existingValue != null) {
            // The ref holds the stored text even when it belongs to another identity; the rebuilt
            // export replaces it further down.
            ref.element = existingValue
            val existing = JSON.parseObject(existingValue)!!
            // 已有同一身份的导出则直接复用
            if (MasterBusinessHandoff.matches(existing, identity)) {
                validate()
                return existingValue
            }
        }
        val shopId = token.shopId
        val export = JSONObject()
        export["shopId"] = shopId
        export["transactionId"] = identity.transactionId
        export["candidateSn"] = identity.candidateSn
        // The trailing colon in the marker prefix keeps shop 1 from picking up shop 12's markers
        // ("…:1:" versus "…:12:").
        val entries = JSONArray()
        (OfflineMutationRequestQueue.entries(database, shopId) +
            dao.getByKeyPrefix("goods.inventory.dirty.v1:$shopId:")).forEach {
            entries.add(
                JSONObject().apply {
                    this["key"] = it.key
                    this["value"] = it.value
                }
            )
        }
        export["entries"] = entries
        val inventoryRows = JSONObject()
        // Markers for which parse returns null get no inventory row; each row is stored as a JSON
        // string under the same key as its marker.
        dao.getByKeyPrefix("goods.inventory.dirty.v1:$shopId:").forEach { entry ->
            parse(shopId, entry.key, entry.value)?.let {
                inventoryRows[entry.key] = JSON.toJSONString(
                    database.goodsInventoryDao().getBySpecId(
                        it.targetId,
                        it.specId,
                        shopId,
                        it.targetType
                    )
                )
            }
        }
        export["inventoryRows"] = inventoryRows
        ref.element = export.toJSONString()
        // validate runs before anything is written, so a failed check leaves the stored export
        // untouched.
        validate()
        ShopDataScope.withUnchanged(token) {
            database.runInTransaction {
                // There is one export slot per shop: insertOrReplace overwrites a stored export
                // left by a different identity.
                dao.insertOrReplace(
                    CoreKeyValueEntity(MasterBusinessHandoff.exportKey(shopId), ref.element)
                )
            }
        }
        return ref.element
    }
}
