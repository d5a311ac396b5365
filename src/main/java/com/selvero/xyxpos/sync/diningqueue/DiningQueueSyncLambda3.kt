/*
 * Runs one key-value store action on a captured entity, chosen by classId: 0 inserts or replaces
 * the entity, 2 deletes the key and value pair and drops the key from the settlement notification
 * round budget, and every other value deletes the pair and returns the DAO result.
 */
package com.selvero.xyxpos.sync.diningqueue

import com.selvero.xyxpos.core.data.db.CoreKeyValueDao
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.order.H5OrderSettlementNotificationQueue

class DiningQueueSyncLambda3(@JvmField val dao: CoreKeyValueDao, @JvmField val entity: CoreKeyValueEntity, @JvmField val classId: Int) : () -> Any? {
    override fun invoke(): Any? {
        return when (classId) {
            0 -> {
                dao.insertOrReplace(entity)
                Unit
            }
            1 -> dao.deleteByKeyAndValue(entity.key, entity.value)
            2 -> {
                dao.deleteByKeyAndValue(entity.key, entity.value)
                // The budget entry is removed only after the row delete, so a delete that throws
                // leaves the entry in place.
                H5OrderSettlementNotificationQueue.roundBudget.map.remove(entity.key)
                Unit
            }
            3 -> dao.deleteByKeyAndValue(entity.key, entity.value)
            4 -> dao.deleteByKeyAndValue(entity.key, entity.value)
            5 -> dao.deleteByKeyAndValue(entity.key, entity.value)
            6 -> dao.deleteByKeyAndValue(entity.key, entity.value)
            else -> dao.deleteByKeyAndValue(entity.key, entity.value)
        }
    }
}
