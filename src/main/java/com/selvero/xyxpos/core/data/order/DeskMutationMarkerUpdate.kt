/*
 * Rewrites or deletes the stored marker that records which desk mutation outputs are still due,
 * and returns true only when the marker is actually deleted. Nothing is written when the stored
 * value no longer equals this entity's value.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase

internal class DeskMutationMarkerUpdate(
    private val database: CoreRoomDatabase,
    private val entity: CoreKeyValueEntity,
    private val skipBackend: Boolean,
    private val skipLan: Boolean,
    private val skipFacts: Boolean,
    private val jsonObject: JSONObject,
) : () -> Boolean {
        override fun invoke(): Boolean  {
            val dao = database.coreKeyValueDao()
            if (dao.getByKey(entity.key)?.value != entity.value) return false
            // With all three skip flags set nothing remains due; the delete also matches on value,
            // and the result is true only if a row was removed.
            if (skipBackend && skipLan && skipFacts) {
                return dao.deleteByKeyAndValue(entity.key, entity.value) > 0
            }
            // The supplied JSON object is changed in place and then stored under the same key.
            jsonObject["reportBackend"] = !skipBackend
            jsonObject["publishLan"] = !skipLan
            jsonObject["publishFacts"] = !skipFacts
            dao.insertOrReplace(entity.copy(value = jsonObject.toJSONString()))
            // Only a removed marker counts as settled.
            return false
        }
}
