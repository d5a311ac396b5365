/*
 * Runs as one transaction body that replaces this shop's local offline requests and inventory
 * markers with the exported ones. Each exported marker is first checked against the version of the
 * live inventory row, and a failure there throws before any write. Then the current requests and
 * markers are deleted and the exported entries inserted. The offline sequence counter is raised to
 * cover the new entries, and the completion record is written last.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreKeyValueDao
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.parse

internal class HandoffRestoreRunnable(
    private val entries: List<CoreKeyValueEntity>,
    private val database: CoreRoomDatabase,
    private val shopId: Long,
    private val dao: CoreKeyValueDao,
    private val key: String,
    private val value: String
) : Runnable {
    override fun run() {
        // 库存快照在导出后不得变化
        entries.filter {
            it.key.startsWith("goods.inventory.dirty.v1:$shopId:")
        }.forEach {
            val marker =
                requireNotNull(parse(shopId, it.key, it.value))
            val row = database.goodsInventoryDao()
                .getBySpecId(
                    marker.targetId,
                    marker.specId,
                    shopId,
                    marker.targetType
                )
            // A null row version counts as 0, so a marker with version 0 passes against it; a
            // missing row always fails.
            require(row != null && (row.version ?: 0) == marker.version) {
                "HANDOFF_INVENTORY_SNAPSHOT_CHANGED"
            }
        }
        // Deleting first means local entries absent from the export do not survive the swap.
        OfflineMutationRequestQueue.entries(database, shopId).forEach { dao.deleteByKey(it.key) }
        dao.getByKeyPrefix("goods.inventory.dirty.v1:$shopId:").forEach {
            dao.deleteByKey(it.key)
        }
        entries.forEach(dao::insertOrReplace)
        // Takes the highest "sequence" among exported requests, or 0 when there are none. For
        // example, exported 4 and 9 with a stored 12 keeps 12; with a stored 5 it writes 9.
        val highestSequence = entries.filter { it.key.startsWith("offline_business_request:") }
            .maxOfOrNull { JSON.parseObject(it.value).getLongValue("sequence") } ?: 0L
        // 离线序号只前进不后退
        val sequenceKey = "offline_business_sequence:$shopId"
        val storedSequence = dao.getByKey(sequenceKey)?.value?.toLong() ?: 0L
        dao.insertOrReplace(
            CoreKeyValueEntity(sequenceKey, maxOf(highestSequence, storedSequence).toString())
        )
        dao.insertOrReplace(CoreKeyValueEntity(key, value))
    }
}
