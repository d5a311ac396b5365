/*
 * Checks a shop's stored export against the handoff identity and, if the checks pass, restores it
 * on this device. Without an export, only a completed-handoff record for the same identity is
 * accepted, and nothing is written. Otherwise the export must match the identity, each entry key
 * must carry this shop's offline-request or inventory-marker prefix, and no key may repeat. After
 * validate passes, HandoffRestoreRunnable applies the entries in one transaction inside
 * ShopDataScope.withUnchanged.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope

import kotlin.jvm.internal.Ref

internal class HandoffImportValidator(
    private val identity: MasterBusinessHandoffIdentity,
    private val ref: Ref.ObjectRef<String>
) : (CoreRoomDatabase, () -> Unit) -> Unit {
    override fun invoke(database: CoreRoomDatabase, validate: () -> Unit) {
        val dao = database.coreKeyValueDao()
        val token = identity.token
        val shopId = token.shopId
        val value =
            dao.getByKey(MasterBusinessHandoff.exportKey(shopId))?.value
        if (value == null) {
            // 没有导出记录时，只接受同一身份已完成的交接
            val completed = dao.getByKey("master_handoff_completed:$shopId")?.value
            // A completed record matching the identity means the import was already applied, so a
            // repeated call returns without restoring again.
            if (completed != null && MasterBusinessHandoff.matches(JSON.parseObject(completed), identity)) {
                validate()
                return
            }
            throw IllegalArgumentException("HANDOFF_EXPORT_PROOF_MISSING identity=$identity")
        }
        ref.element = value
        val exported = JSON.parseObject(value)!!
        require(MasterBusinessHandoff.matches(exported, identity)) { "HANDOFF_IDENTITY_CHANGED" }
        val entries = exported.getJSONArray("entries").map {
            val entry = it as JSONObject
            val key = requireNotNull(entry.getString("key"))
            // For shop 7, a key such as "offline_business_request:8:3" fails here, as does any key
            // with another prefix.
            require(
                key.startsWith("offline_business_request:$shopId:") ||
                    key.startsWith("goods.inventory.dirty.v1:$shopId:")
            ) { "HANDOFF_ENTRY_SCOPE_CHANGED" }
            CoreKeyValueEntity(
                key,
                requireNotNull(entry.getString("value"))
            )
        }
        // Duplicate keys would collapse into one row on insertOrReplace, so they are rejected
        // before any write.
        require(entries.map { it.key }.distinct().size == entries.size) { "HANDOFF_DUPLICATE_ENTRY" }
        validate()
        ShopDataScope.withUnchanged(token) {
            // The full export text is passed as the completed record; it keeps the three identity
            // fields, so the check above matches it on a later call.
            database.runInTransaction(
                HandoffRestoreRunnable(
                    entries,
                    database,
                    shopId,
                    dao,
                    "master_handoff_completed:$shopId",
                    ref.element
                )
            )
        }
    }
}
