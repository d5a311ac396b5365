/*
 * Buckets rows into a caller-owned LinkedHashMap keyed by Long. getOrPut creates each key's list
 * on first sight, so later rows with the same key are appended in arrival order and keys keep
 * first-seen order. Both secondary constructors fix the mode.
 */
package com.selvero.xyxpos.core.data.goods

import com.alibaba.fastjson.JSONObject
import com.hjq.toast.ToastParams

// Adds a row to lineByParent. Mode 0 keys a JSON relation row by its positive relation field,
// mode 1 keys any row by its own id.
internal class GroupRowsByParentTask private constructor(
    private val mode: Int,
    private val row: Any?,
    private val relationField: String,
    private val lineByParent: LinkedHashMap<Long, MutableList<Any?>>
) : () -> Unit {

    /**
     * Selects mode 0; relationField is the JSON key read for the parent id.
     */
    constructor(
        row: Any?,
        relationField: String,
        lineByParent: LinkedHashMap<Long, MutableList<Any?>>
    ) : this(0, row, relationField, lineByParent)

    /**
     * Selects mode 1; params is unused and group only appears in the error message.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(
        params: ToastParams,
        row: Any?,
        lineByParent: LinkedHashMap<Long, MutableList<Any?>>,
        group: String
    ) : this(1, row, group, lineByParent)

    override fun invoke() {
        when (mode) {
            0 -> {
                // A non-object row fails through error, which throws IllegalStateException rather
                // than IllegalArgumentException.
                val line = row as? JSONObject ?: error("商品关系行不是对象")
                val parentId: Long = SingleGoodsPayload.requirePositive(line, relationField)
                lineByParent.getOrPut(parentId) { mutableListOf() }.add(line)
            }
            else -> {
                // A null id throws before anything is added, so the map is left untouched.
                val id = ToastParams.rawId(row)
                    ?: throw IllegalArgumentException("商品聚合主键无效 group=$relationField")
                lineByParent.getOrPut(id.toLong()) { mutableListOf() }.add(row)
            }
        }
    }
}
