/*
 * Persists auto table clear tasks per shop as JSON strings in a string set, inside a
 * SharedPreferences file named after the shop id. Reads decode that set and log entries that fail
 * to decode. Saves rewrite only the entries that decode as this shop's tasks and write
 * synchronously. Read and remove hold the shared lock, so remove's read, filter and save run as
 * one step against other locked calls.
 */
package com.selvero.xyxpos.core.data.order

import android.content.Context
import android.util.Log
import com.selvero.xyxpos.core.data.order.decodeAutoTableClearTasks
import org.json.JSONObject

object AutoTableClearTaskStore {
    val lock = Any()
    fun preferences(context: Context, shopId: Long) =
        context.applicationContext.getSharedPreferences("auto_table_clear_tasks_${shopId}", Context.MODE_PRIVATE)
    fun read(context: Context, shopId: Long): List<AutoTableClearTask> = synchronized(lock) {
        val stored = preferences(context, shopId)
            .getStringSet("tasks", emptySet())
            .orEmpty()
        decodeAutoTableClearTasks(shopId, stored, ::logInvalidTask)
            .values
            .toList()
    }

    fun remove(context: Context, task: AutoTableClearTask): Boolean = synchronized(lock) {
        // Drops every stored task equal to the given one, including duplicates; the result is the
        // commit result, so it is true even when nothing matched.
        save(context, task.shopId, read(context, task.shopId).filterNot { it == task })
    }

    fun save(context: Context, shopId: Long, tasks: List<AutoTableClearTask>): Boolean {
        // A non-positive shop id, or any task from another shop, throws IllegalArgumentException;
        // an empty list is allowed and removes all of this shop's decodable tasks.
        require(shopId > 0 && tasks.all { it.shopId == shopId })
        val stored = preferences(context, shopId)
        val current = stored.getStringSet("tasks", emptySet()).orEmpty()
        // Entries that do not decode as tasks of this shop are kept untouched.
        val survivors = current - decodeAutoTableClearTasks(shopId, current, ::logInvalidTask).keys
        val values = survivors + tasks.map {
            JSONObject()
                .put("shopId", it.shopId)
                .put("deskId", it.deskId)
                .put("deskRecordId", it.deskRecordId)
                .put("executeAtMillis", it.executeAtMillis)
                .toString()
        }
        // commit writes synchronously, and its Boolean becomes the result of both save and remove.
        return stored.edit().putStringSet("tasks", values).commit()
    }

    private fun logInvalidTask(raw: String, error: Exception) {
        Log.w("AutoTableClearTaskStore", "Invalid auto table clear task: $raw", error)
    }
}
