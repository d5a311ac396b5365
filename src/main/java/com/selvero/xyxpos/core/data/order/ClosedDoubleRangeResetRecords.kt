@file:JvmName("ClosedDoubleRange")
@file:JvmMultifileClass

package com.selvero.xyxpos.core.data.order

import android.content.SharedPreferences
import org.json.JSONArray

/*
 * The indexed preference records (queued reports) that a business-data reset captures and clears:
 * the part of the ClosedDoubleRange facade that needs nothing of the order store.
 */

fun captureResetIndexedRecords(
    preferences: SharedPreferences,
    indexKey: String?,
    prefixes: List<String>,
): LinkedHashMap<String, String> {
    val all = preferences.all
    val ids = preferences.getStringSet(indexKey, emptySet()) ?: emptySet()
    // The LinkedHashMap keeps the index set's iteration order, so clearing visits ids in capture
    // order.
    return ids.associateWithTo(LinkedHashMap()) { id -> encodeResetIndexedRecord(all, id, prefixes) }
}

/**
 * Clears the indexed records whose stored values are gone or still equal the captured snapshot.
 */
fun clearResetIndexedRecords(
    preferences: SharedPreferences,
    snapshots: LinkedHashMap<String, String>,
    indexKey: String?,
    prefixes: List<String>,
): Boolean {
    val all = preferences.all
    val clearable = LinkedHashMap<String, String>()
    entries@ for ((id, snapshot) in snapshots) {
        // When no prefixed key remains for an id, its record is already gone and the id is cleared
        // from the index without any comparison.
        if (prefixes.any { prefix -> all.containsKey(prefix + id) }) {
            val array = JSONArray(snapshot)
            val fields = (0 until array.length()).map { index -> array.getJSONArray(index).getString(0) }
            // A snapshot with repeated fields, or with a field outside prefixes, throws
            // IllegalStateException before any edit is made, so nothing is committed.
            check(fields.distinct().size == fields.size && fields.all { field -> field in prefixes }) {
                "\u8865\u62a5\u6e05\u7406\u5feb\u7167\u5b57\u6bb5\u7ec4\u65e0\u6548 id=$id snapshot=$snapshot"
            }
            // a value written after the snapshot keeps the record
            if ((prefixes - fields.toSet()).any { prefix -> all.containsKey(prefix + id) }) {
                continue@entries
            }
            // The current values are re-encoded in the snapshot's own field order. Any changed
            // value, type or presence keeps the record.
            if (encodeResetIndexedRecord(all, id, fields) != snapshot) {
                continue@entries
            }
        }
        clearable[id] = snapshot
    }
    val cleared = clearable.keys
    val editor = preferences.edit()
        .putStringSet(indexKey, (preferences.getStringSet(indexKey, emptySet()) ?: emptySet()) - cleared)
    for (id in cleared) {
        for (prefix in prefixes) {
            editor.remove(prefix + id)
        }
    }
    // commit writes synchronously and returns whether the write succeeded. With no snapshots, the
    // index is rewritten unchanged.
    return editor.commit()
}

fun encodeResetIndexedRecord(values: Map<String, *>, id: String, prefixes: List<String>): String {
    val array = JSONArray()
    for (prefix in prefixes) {
        val value = values[prefix + id]
        // Only values SharedPreferences can hold as scalars are accepted. A Float or a string set
        // throws IllegalStateException.
        check(value == null || value is String || value is Long || value is Int || value is Boolean) {
            "\u8865\u62a5\u6e05\u7406\u5feb\u7167\u5b57\u6bb5\u7c7b\u578b\u65e0\u6548 key=$prefix$id value=$value"
        }
        // each field is stored as [prefix, value class, value]
        array.put(JSONArray().put(prefix).put(value?.javaClass?.name).put(value))
    }
    return array.toString()
}
