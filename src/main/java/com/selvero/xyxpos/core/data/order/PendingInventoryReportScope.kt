/*
 * Collects the distinct (target type, id) inventory pairs that a pending plan touches for one
 * department, reading both INVENTORY requests and guard queries on goods_inventory. Each entry
 * goes through target, which normalizes and checks the pair. Guard predicates are first cut out by
 * inventoryWhere and then read with number. An entry that cannot be read goes to onInvalid instead
 * of stopping the scan.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.goods.GoodsInventoryTargetType
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException

object PendingInventoryReportScope {
    /**
     * Captures everything after WHERE up to the end of the query, e.g. `dept_id IS 7 AND target_id
     * IS 42`.
     */
    val inventoryWhere = Regex("""\bFROM\s+"?goods_inventory"?\s+WHERE\s+(.+)$""")

    /**
     * Throws IllegalArgumentException when the column is absent or its digits overflow Long; with
     * the predicate above, "target_id" gives 42.
     */
    fun number(predicate: String, column: String): Long =
        requireNotNull(
            Regex(""""?$column"?\s+IS\s+(\d+)(?=\s|$)""").find(predicate)
                ?.groupValues?.get(1)?.toLongOrNull()
        )

    /**
     * SPECIFICATION is turned into SPEC before the check, so both spellings give the same pair.
     */
    fun target(id: Long, rawType: String?): Pair<String, Long> {
        val targetType = if (rawType == "SPECIFICATION") "SPEC" else rawType
        require(
            targetType in GoodsInventoryTargetType.entries.map(GoodsInventoryTargetType::value) &&
                id > 0L
        )
        return requireNotNull(targetType) to id
    }

    // Entries that cannot be read are reported through onInvalid and skipped.
    fun targets(
        deptId: Long,
        plan: JSONObject,
        onInvalid: (Any?, Exception) -> Unit
    ): LinkedHashSet<Pair<String, Long>> {
        // A plan for another shop throws here instead of reaching onInvalid.
        require(deptId > 0L && plan.getLongValue("shopId") == deptId)
        // The set drops duplicates and keeps request pairs ahead of guard pairs, in the order they
        // were first seen.
        return LinkedHashSet<Pair<String, Long>>().apply {
            plan.getJSONArray("requests").orEmpty().mapNotNull { element ->
                try {
                    val request = element as JSONObject
                    if (request.getString("kind") != "INVENTORY") return@mapNotNull emptySet<Pair<String, Long>>()
                    val body = requireNotNull(request.getJSONObject("body"))
                    require(body.getLongValue("deptId") == deptId)
                    setOf(target(body.getLongValue("id"), body.getString("type")))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    onInvalid(element, e)
                    null
                }
            }.forEach { addAll(it) }
            plan.getJSONArray("guards").orEmpty().mapNotNull { element ->
                try {
                    val where = requireNotNull((element as JSONObject).getString("query"))
                    val predicate = inventoryWhere.find(where)?.groupValues?.get(1)
                        ?: return@mapNotNull emptySet<Pair<String, Long>>()
                    require(number(predicate, "dept_id") == deptId)
                    val targetType = requireNotNull(
                        Regex(""""?target_type"?\s+IS\s+'([^']+)'""")
                            .find(predicate)?.groupValues?.get(1)
                    )
                    setOf(target(number(predicate, "target_id"), targetType))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    onInvalid(element, e)
                    null
                }
            }.forEach { addAll(it) }
        }
    }
}
