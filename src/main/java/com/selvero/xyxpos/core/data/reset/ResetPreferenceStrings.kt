package com.selvero.xyxpos.core.data.reset

import android.content.SharedPreferences

/**
 * The string records stored under [prefix] (full key to raw text), in key order. A business reset
 * captures them before it commits and clears the same records afterwards.
 */
internal fun SharedPreferences.captureResetStrings(prefix: String, indexKey: String?): LinkedHashMap<String, String> {
    val all = all
    val indexed = indexKey?.let { key -> (all[key] as? Set<*>)?.map { it.toString() }?.toSet() }
    val captured = LinkedHashMap<String, String>()
    all.keys.sorted().forEach { key ->
        val value = all[key]
        // With an index, only records it still names are captured.
        if (key.startsWith(prefix) && value is String &&
            (indexed == null || key.removePrefix(prefix) in indexed)
        ) {
            captured[key] = value
        }
    }
    return captured
}

/**
 * Removes the captured records whose stored text is unchanged, and their ids from the index; a
 * record written again after the capture stays. True when anything was removed.
 */
internal fun SharedPreferences.clearResetStrings(
    snapshot: Map<String, String>,
    prefix: String,
    indexKey: String?,
): Boolean {
    val all = all
    val removable = snapshot.filter { (key, value) -> key.startsWith(prefix) && all[key] == value }.keys
    if (removable.isEmpty()) return false
    val editor = edit()
    removable.forEach { editor.remove(it) }
    if (indexKey != null) {
        val ids = getStringSet(indexKey, emptySet()).orEmpty() - removable.map { it.removePrefix(prefix) }.toSet()
        editor.putStringSet(indexKey, ids)
    }
    return editor.commit()
}
