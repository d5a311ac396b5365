/*
 * Reads JSON arrays of goods rows from several sources into a Rows holder, groups them by row id
 * or parent id, and merges duplicate copies of one goods row. Each risky read or grouping runs
 * through step. step checks the shop scope token held in style before and after the work, and adds
 * any failure to the exception list held in strategy. A failing field or row is skipped and marks
 * rows.complete false, so the loop goes on. Callers must set style and strategy before using the
 * instance methods.
 */
package com.hjq.toast

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.goods.GoodsAggregateSnapshotWriter.Rows
import com.selvero.xyxpos.core.data.goods.SingleGoodsPayload
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException

class ToastParams {
    @JvmField
    var duration: Int = 0

    @JvmField
    var interceptor: Any? = null

    /**
     * List that step casts to ArrayList<Exception> and appends each caught failure to.
     */
    @JvmField
    var strategy: Any? = null

    /**
     * Cast by step to ShopDataScopeToken; step throws ClassCastException from outside its try
     * block if this holds anything else.
     */
    @JvmField
    var style: Any? = null

    @JvmField
    var text: Any? = null

    /**
     * A row whose rawId is null makes checkNotNull throw inside step, so that row is dropped. For
     * example, {"id":"0"} or a row with no id is skipped and sets complete to false.
     */
    internal fun groups(rows: Rows, group: String): LinkedHashMap<Long, MutableList<Any?>> {
        val grouped = LinkedHashMap<Long, MutableList<Any?>>()
        for (row in rows.values) {
            if (!step("group=" + group + " raw=" + JSON.toJSONString(row)) {
                    val id = checkNotNull(rawId(row))
                    grouped.getOrPut(id) { ArrayList() }.add(row)
                }
            ) {
                rows.complete = false
            }
        }
        return grouped
    }

    /**
     * Returns null when the key is absent, and also when getJSONObject fails, because step records
     * the error and part stays null.
     */
    fun objectPart(source: JSONObject, key: String): JSONObject? {
        if (!source.containsKey(key)) {
            return null
        }
        var part: JSONObject? = null
        step("source=" + key + " raw=" + JSON.toJSONString(source.get(key))) {
            part = source.getJSONObject(key)
        }
        return part
    }

    internal fun read(vararg sources: Pair<JSONObject?, String>): Rows {
        val rows = Rows()
        for (pair in sources) {
            val source = pair.first
            val field = pair.second
            if (source != null && source.containsKey(field)) {
                // Set as soon as any source has the field, even if reading its array then fails.
                rows.present = true
                if (!step("field=" + field + " raw=" + JSON.toJSONString(source.get(field))) {
                        rows.values.addAll(source.getJSONArray(field))
                    }
                ) {
                    rows.complete = false
                }
            }
        }
        return rows
    }

    internal fun relationsByParent(rows: Rows, parentKey: String, relation: String): LinkedHashMap<Long, MutableList<Any?>> {
        val byParent = LinkedHashMap<Long, MutableList<Any?>>()
        for (row in rows.values) {
            if (!step("relation=" + relation + " raw=" + JSON.toJSONString(row)) {
                    // Unlike rawId, this accepts zero or negative parent ids. Only a non-object
                    // row or an unparsable or missing value is dropped.
                    val parentId = checkNotNull((row as JSONObject).get(parentKey)?.toString()?.toLongOrNull())
                    byParent.getOrPut(parentId) { ArrayList() }.add(row)
                }
            ) {
                rows.complete = false
            }
        }
        return byParent
    }

    /**
     * Runs one aggregation step inside the current shop scope; failures are logged and collected
     * instead of aborting the whole aggregation.
     */
    @Suppress("UNCHECKED_CAST")
    fun step(context: String, block: () -> Unit): Boolean {
        val token = style as ShopDataScopeToken
        try {
            // The scope is checked both before and after block, so a scope change during block
            // makes the step fail.
            ShopDataScope.requireUnchanged(token)
            block()
            ShopDataScope.requireUnchanged(token)
            return true
        } catch (e: CancellationException) {
            // Rethrown so that cancellation is never logged or counted as a step failure.
            throw e
        } catch (e: Exception) {
            CoreLogger.e(
                "GoodsInfoManager",
                "\u5546\u54c1\u805a\u5408\u5931\u8d25 shopId=" + token.shopId + " " + context,
                e
            )
            (strategy as ArrayList<Exception>).add(e)
            // Called again after a failure; anything it throws here escapes the catch instead of
            // returning false.
            ShopDataScope.requireUnchanged(token)
            return false
        }
    }

    companion object {
        /** Owners whose relation ids are also claimed by another owner. */
        @JvmStatic
        fun conflictingOwners(
            rowsByOwner: LinkedHashMap<Long, List<Any?>>,
            relationKeys: Map<String, *>,
            relationsByOwner: Map<String, Map<Long, List<Any?>>>
        ): Set<Long> {
            // Maps each pair of relation key and relation id to the set of owners that reference
            // it.
            val owners = LinkedHashMap<Pair<String, Long>, MutableSet<Long>>()
            for ((ownerId, rows) in rowsByOwner) {
                for (key in relationKeys.keys) {
                    val relations = ArrayList<Any?>()
                    for (row in rows) {
                        // Non-object rows, and values that are not arrays, add nothing.
                        relations.addAll(((row as? JSONObject)?.get(key) as? JSONArray)?.toList() ?: emptyList())
                    }
                    val all = relations + (relationsByOwner[key]?.get(ownerId) ?: emptyList())
                    // Relations under this key never count toward conflicts.
                    if (key != "assGoodsLabelList") {
                        for (relation in all) {
                            val relationId = rawId(relation) ?: continue
                            owners.getOrPut(Pair(key, relationId)) { LinkedHashSet() }.add(ownerId)
                        }
                    }
                }
            }
            // Example: owners 1 and 2 both list relation id 7 under the same key, so both are
            // returned. The same id under different keys is not a conflict.
            return owners.values.filter { it.size > 1 }.flatten().toSet()
        }

        /** Merges duplicate copies of one goods row; relation arrays are unioned, other fields must match. */
        @JvmStatic
        fun mergeCopies(copies: List<Any?>, relationKeys: Set<String>): JSONObject {
            // Copy of the row without its relation arrays.
            fun main(row: JSONObject): JSONObject {
                // Shallow copy, so removing relation keys leaves the source row unchanged.
                val copy = JSONObject(HashMap(row))
                for (key in relationKeys) {
                    copy.remove(key)
                }
                return copy
            }

            val rows = copies.map {
                it as? JSONObject ?: throw IllegalStateException("\u5546\u54c1\u884c\u4e0d\u662f\u5bf9\u8c61")
            }
            for (row in rows) {
                SingleGoodsPayload.requireIdentity(row, true)
            }
            // Copies that differ only in relation arrays pass. A difference in any other field
            // throws.
            if (rows.map { main(it) }.distinct().size != 1) {
                throw IllegalArgumentException("\u5546\u54c1\u91cd\u590d\u4e14\u5185\u5bb9\u51b2\u7a81")
            }
            val merged = main(rows.first())
            for (key in relationKeys) {
                // A relation key is written only if at least one copy has it. Its arrays are
                // concatenated, then duplicates are removed by equality.
                if (rows.any { it.containsKey(key) }) {
                    val relations = ArrayList<Any?>()
                    for (row in rows) {
                        relations.addAll(SingleGoodsPayload.relations(row.get(key), key))
                    }
                    merged.put(key, JSONArray(relations.distinct()))
                }
            }
            return merged
        }

        @JvmStatic
        fun rawId(row: Any?): Long? {
            // Numeric strings and numbers both parse, so "12" and 12 give 12. Zero, negative or
            // non-numeric ids give null.
            val id = (row as? JSONObject)?.get("id")?.toString()?.toLongOrNull() ?: return null
            return if (id > 0L) id else null
        }
    }
}
