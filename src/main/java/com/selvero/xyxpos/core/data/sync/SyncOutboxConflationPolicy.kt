/*
 * Produces key-order-independent JSON text and its SHA-256 digest, and decides when a newer outbox
 * projection covers an older one.
 */
package com.selvero.xyxpos.core.data.sync

import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal
import java.security.MessageDigest

object SyncOutboxConflationPolicy {
    /**
     * Exact, case-sensitive event type strings.
     */
    val types = setOf("TABLE_STATUS_CHANGED", "INVENTORY_CHANGED", "KDS_STATE_CHANGED", "ORDER_SYNC_TASK_OUTBOX", "ROLE_PERMISSIONS_CHANGED", "TABLE_CLEAR_SETTINGS_CHANGED", "HANDOVER_CHANGED", "ORDER_AUDIT_STATUS_CHANGED")

    /** Stable JSON text: object keys sorted, numbers normalised, strings quoted. */
    fun canonical(value: Any?): String = when (value) {
        // Numbers go through BigDecimal: 1.50 becomes 1.5, 100 stays 100 via toPlainString, and
        // any zero such as 0.00 becomes 0.
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(",", "{", "}") {
            "${JSONObject.quote(it)}:${canonical(value.get(it))}"
        }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value.get(it)) }
        is Number -> BigDecimal(value.toString()).let { if (it.signum() == 0) BigDecimal.ZERO else it.stripTrailingZeros() }.toPlainString()
        is Boolean -> value.toString()
        else -> JSONObject.quote(value.toString())
    }

    /**
     * Two notifications need a later commitOrder; otherwise each older state needs a newer entry
     * with a greater first, or an equal first and second, so (3,x) is covered by (4,y) but not by
     * (3,y), and empty older states are never covered.
     */
    fun covers(newer: SyncOutboxProjection, older: SyncOutboxProjection): Boolean = older.group == newer.group &&
        newer.facts.containsAll(older.facts) && if (older.notification && newer.notification) newer.commitOrder > older.commitOrder
        else older.states.isNotEmpty() && older.states.all { (s, d) ->
            val n = newer.states[s]; n != null && (n.first > d.first || n.first == d.first && n.second == d.second)
        }

    /**
     * Lowercase hex, 64 characters, of the UTF-8 canonical text.
     */
    fun digest(value: Any?): String = MessageDigest.getInstance("SHA-256")
        .digest(canonical(value).toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

    /**
     * Sorts the strings lexicographically, so [b,a] becomes [a,b].
     */
    fun sortedStrings(array: JSONArray): JSONArray = JSONArray((0 until array.length()).map(array::getString).sorted())
}
