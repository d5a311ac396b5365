/*
 * Reads one field of a fastjson object into ref. classId 0 requires a JSONArray and stores it as a
 * list, while other values require a JSONObject. A missing or mistyped field throws
 * IllegalStateException naming the field.
 */
package com.selvero.xyxpos.core.data.desk

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

import kotlin.jvm.internal.Ref

class SnapshotFieldReader(
    private val ref: Ref.ObjectRef<Any?>,
    private val obj: JSONObject,
    private val key: String,
    private val classId: Int,
) : () -> Any? {
    override fun invoke(): Unit {
        when (classId) {
            0 -> ref.element = (obj.get(key) as? JSONArray ?: error("餐桌快照字段不是数组 field=$key")).toList()
            else -> ref.element = obj.get(key) as? JSONObject ?: error("商品来源不是对象 field=$key")
        }
    }
}
