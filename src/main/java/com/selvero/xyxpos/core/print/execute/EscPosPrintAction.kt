/*
 * Each invoke mutates target in place and stores its JSON text as a new entity under the original
 * key. Because completed is fixed at construction, calling invoke twice writes the same
 * incremented value both times.
 */
package com.selvero.xyxpos.core.print.execute

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueDao
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity

/** 把 "completed" 计数加一后写回同一键的键值记录。 */
internal class EscPosPrintAction(
    private val target: JSONObject,
    private val completed: Int,
    private val dao: CoreKeyValueDao,
    private val entity: CoreKeyValueEntity,
) : () -> Unit {
    override fun invoke() {
        target.put("completed", completed + 1)
        dao.insertOrReplace(CoreKeyValueEntity(entity.key, target.toJSONString()))
    }
}
