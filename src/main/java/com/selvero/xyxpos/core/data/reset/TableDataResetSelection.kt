/*
 * Holds the ids chosen for one shop's table-data reset and decides which stored task documents
 * refer to the selected orders. filterTasks parses each raw task and passes its tree to
 * referencesOrder. referencesOrder walks objects, arrays and JSON text found under certain keys.
 * containsOrder is the single membership test at every leaf. The id sets are passed in as
 * LinkedHashSets, so their contents at call time decide every result. The nested row types and
 * state sets are not consulted by these methods.
 */
package com.selvero.xyxpos.core.data.reset

import org.json.JSONArray
import org.json.JSONObject

class TableDataResetSelection(
    val shopId: Long,
    val orderIds: LinkedHashSet<Long>,
    val removableRecordIds: LinkedHashSet<Long>,
    val occupiedDeskIds: LinkedHashSet<Long>,
    val occupiedRecordIds: LinkedHashSet<Long>,
) {

    /**
     * Matches by string form, so Long 7, Int 7 and "7" all match order 7; null or text such as
     * "abc" or "7.5" gives false.
     */
    fun containsOrder(value: Any?): Boolean {
        val id = value?.toString()?.toLongOrNull() ?: return false
        return id in orderIds
    }

    // Keeps the tasks that reference a selected order, plus (when sceneProtected) order documents sourced from one.
    fun filterTasks(tasks: LinkedHashMap<String, String>, sceneProtected: Boolean): LinkedHashMap<String, String> {
        val result = LinkedHashMap<String, String>()
        // Each value must be JSON object text; JSONObject throws JSONException otherwise, which
        // aborts the whole filter.
        tasks.forEach { (key, raw) ->
            val root = JSONObject(raw)
            // Only the listed document types qualify here, and only when sceneProtected is true
            // and sourceId is a selected order; any other task needs referencesOrder to match.
            val protectedByOrder = sceneProtected &&
                    root.optString("documentType") in setOf(
                        "CUSTOMER",
                        "BILL",
                        "REFUND",
                        "CANCEL",
                        "PRE_CHECK",
                        "KITCHEN",
                        "KITCHEN_CANCEL",
                        "KITCHEN_DINNER_CANCEL",
                        "TABLE_TRANSFER",
                        "MERGE_ORDERS",
                        "KDS_SINGLE_GOODS",
                        "KDS_GOODS_LIST",
                        "LABEL_GOODS",
                    ) &&
                    containsOrder(root.opt("sourceId"))
            if (referencesOrder(root) || protectedByOrder) {
                result[key] = raw
            }
        }
        return result
    }

    /**
     * keyHint is the key the value was found under. With 7 selected, {"order":{"id":7}} matches,
     * but {"item":{"id":7}} does not, because 7 is then reached as a plain number under hint "id".
     */
    fun referencesOrder(value: Any?, keyHint: String = ""): Boolean = when (value) {
        is JSONObject -> value.keys().asSequence().any { key ->
            val child = value.opt(key)
            // Any key not listed here is searched recursively, and any() stops at the first match.
            when (key) {
                "orderId", "order_id", "paymentOrderId", "sourceOrderId", "targetOrderId" -> containsOrder(child)
                "id" -> if (keyHint in setOf("order", "orderInfo")) containsOrder(child) else referencesOrder(child, key)
                "orders", "orderIds", "affectedOrderIds" ->
                    if (child is JSONArray) {
                        (0 until child.length()).any { containsOrder(child.opt(it)) }
                    } else {
                        referencesOrder(child, key)
                    }
                "revisions" ->
                    if (child is JSONObject) {
                        // Under revisions, the object's keys are the order ids, so {"7":{}}
                        // matches order 7; the values are not inspected.
                        child.keys().asSequence().any { containsOrder(it) }
                    } else {
                        referencesOrder(child, key)
                    }
                else -> referencesOrder(child, key)
            }
        }
        is JSONArray -> (0 until value.length()).any { referencesOrder(value.opt(it), keyHint) }
        is String -> when {
            // Text is parsed only under these keys, and the parsed root is searched with an empty
            // hint; malformed text starting with "{" or "[" throws JSONException.
            keyHint in setOf("body", "payload", "request", "rawPlan") && value.trimStart().startsWith("{") ->
                referencesOrder(JSONObject(value))
            keyHint in setOf("body", "payload", "request", "rawPlan") && value.trimStart().startsWith("[") ->
                referencesOrder(JSONArray(value))
            else -> false
        }
        else -> false
    }

    data class ResetOrder(
        val id: Long,
        val recordId: Long,
        val deskId: Long,
        val status: String?,
        val unpaid: Boolean,
    )

    data class ResetDeskRecord(
        val id: Long,
        val deskId: Long,
        val orderId: Long,
        val flow: String?,
    )

    companion object {
        val activeOrderStates = setOf("INIT", "PAY")
        val activeDeskStates = setOf("USING", "DINING", "TO_BE_CLEANED")
    }
}
