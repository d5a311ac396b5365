/*
 * Keeps backend push retry entries as one JSON array string under "entries" in a private
 * SharedPreferences file. Each public operation holds storeLock while it loads a Snapshot, edits
 * the raw array by index and saves it with commit; load and save do not lock on their own. An
 * entry is claimed through processingAttemptId and processingProcessId. markFailed releases a
 * claim and schedules a backoff, recoverEndedProcessClaims frees claims made by other processes,
 * and remove deletes entries by key. Rows that fail to decode are logged and skipped, but they
 * stay in the raw array and survive rewrites.
 */
package com.selvero.xyxpos.ordersystem.realdata

import android.content.Context
import com.selvero.xyxpos.core.util.CoreProcessIdentity
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.core.data.order.Toaster
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

internal object BackendPushRetryStore {
    val storeLock = Any()
    val executingAttempts = linkedSetOf<Any>()

    /**
     * Returns only the decoded entries whose identity matches, with the earliest nextRetryAtMillis
     * first.
     */
    fun forIdentity(context: Context, identity: BackendPushIdentity): List<BackendPushRetryEntry> {
        synchronized(storeLock) {
            return load(context).entries
                .map { it.value }
                .filter { it.identity == identity }
                .sortedBy { it.nextRetryAtMillis }
        }
    }

    fun markFailed(
        context: Context,
        key: BackendPushRetryKey,
        processingAttemptId: String,
        lastError: String,
    ): Boolean {
        synchronized(storeLock) {
            require(processingAttemptId.isNotBlank())
            val snapshot = load(context)
            // Only the first entry with this key is considered. The call returns false when no
            // entry has the key or when another attempt holds the claim, so a stale attempt cannot
            // overwrite a newer claim.
            val existing = snapshot.entries.firstOrNull { it.value.key == key } ?: return false
            if (existing.value.processingAttemptId != processingAttemptId) return false
            // The count is incremented as a Long and clamped, so it stays at Int.MAX_VALUE instead
            // of wrapping.
            val retryCount = (existing.value.retryCount + 1L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            // Exponential backoff: 5 s doubled per retry, capped at 5 minutes.
            val exponent = (retryCount.coerceAtLeast(1) - 1).coerceAtMost(6)
            // For example, retryCount 1 gives exponent 0 and 5 s, and retryCount 3 gives exponent
            // 2 and 20 s. Any retryCount of 7 or more gives exponent 6, which is 320 s and is
            // clamped to 300 s.
            val delayMillis = ((1L shl exponent) * 5_000L).coerceAtMost(300_000L)
            // The new row is written at the entry's original index, so other rows, including
            // undecodable ones, keep their positions. Emptying both processing fields releases the
            // claim.
            snapshot.raw.put(
                existing.index,
                encode(
                    existing.value.copy(
                        retryCount = retryCount,
                        nextRetryAtMillis = System.currentTimeMillis() + delayMillis,
                        lastError = lastError,
                        processingAttemptId = "",
                        processingProcessId = "",
                    )
                ),
            )
            save(context, snapshot.raw)
            return true
        }
    }

    // Releases claims held by other processes so the entries can be retried right away.
    fun recoverEndedProcessClaims(context: Context, identity: BackendPushIdentity) {
        synchronized(storeLock) {
            val snapshot = load(context)
            var changed = false
            // Claims held by the current process are left alone. Matching entries keep their
            // retryCount and lastError.
            snapshot.entries.forEach { entry ->
                if (
                    entry.value.identity == identity &&
                    !entry.value.processingAttemptId.isNullOrBlank() &&
                    entry.value.processingProcessId != CoreProcessIdentity.id
                ) {
                    snapshot.raw.put(
                        entry.index,
                        encode(
                            entry.value.copy(
                                nextRetryAtMillis = 0L,
                                processingAttemptId = "",
                                processingProcessId = "",
                            )
                        ),
                    )
                    changed = true
                }
            }
            // The file is written only when at least one claim was released.
            if (changed) save(context, snapshot.raw)
        }
    }

    fun remove(context: Context, key: BackendPushRetryKey, processingAttemptId: String?) {
        synchronized(storeLock) {
            val snapshot = load(context)
            // A null processingAttemptId removes every entry with this key, claimed or not.
            // Otherwise only entries claimed by that attempt are removed.
            val targetIndexes = snapshot.entries
                .filter { it.value.key == key && (processingAttemptId == null || it.value.processingAttemptId == processingAttemptId) }
                .map { it.index }
                .toSet()
            if (targetIndexes.isEmpty()) return
            // Builds a fresh array that skips the target indexes and keeps every other row,
            // including undecodable ones.
            val array = JSONArray()
            for (index in 0 until snapshot.raw.length()) {
                if (index !in targetIndexes) array.put(snapshot.raw.get(index))
            }
            save(context, array)
        }
    }

    /**
     * Missing data gives an empty Snapshot. A read failure, a non-string value or unparseable JSON
     * is logged and rethrown. A CancellationException is rethrown without logging.
     */
    fun load(context: Context): Snapshot {
        val stored: Any?
        try {
            stored = context.applicationContext
                .getSharedPreferences("backend_push_retry_store", Context.MODE_PRIVATE)
                .all["entries"]
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Toaster.logSyncFailure("BackendPushRetry", "读取推送重试存储失败", null, error)
            throw error
        }
        return try {
            // This return leaves load directly with an empty array.
            if (stored == null) return Snapshot(JSONArray(), emptyList())
            require(stored is String) { "推送重试存储类型错误 type=${stored.javaClass.name}" }
            val raw = JSONArray(stored)
            val entries = buildList {
                for (index in 0 until raw.length()) {
                    try {
                        add(IndexedValue(index, decode(raw.getJSONObject(index))))
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        // The bad row is left out of entries but remains in raw.
                        Toaster.logSyncFailure("BackendPushRetry", "推送重试坏行 index=$index", raw.get(index).toString(), error)
                    }
                }
            }
            Snapshot(raw, entries)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Toaster.logSyncFailure("BackendPushRetry", "读取推送重试存储失败", stored?.toString(), error)
            throw error
        }
    }

    fun save(context: Context, array: JSONArray) {
        val committed = context.applicationContext
            .getSharedPreferences("backend_push_retry_store", Context.MODE_PRIVATE)
            .edit()
            .putString("entries", array.toString())
            .commit()
        // commit writes synchronously and reports failure by returning false. check turns that
        // into an IllegalStateException.
        check(committed) { "CateringX 推送重试记录保存失败" }
    }

    /**
     * The identity fields are flattened next to the entry fields under the same keys that decode
     * reads.
     */
    fun encode(entry: BackendPushRetryEntry): JSONObject {
        val identity = entry.identity
        return JSONObject()
            .put("deviceId", identity.deviceId)
            .put("shopId", identity.shopId)
            .put("bindingGeneration", identity.bindingGeneration)
            .put("deviceSn", identity.deviceSn)
            .put("deviceType", identity.deviceType.name)
            .put("host", identity.host)
            .put("batchNo", entry.batchNo)
            .put("payload", entry.payload)
            .put("retryCount", entry.retryCount)
            .put("nextRetryAtMillis", entry.nextRetryAtMillis)
            .put("createdAtMillis", entry.createdAtMillis)
            .put("lastError", entry.lastError)
            .put("processingAttemptId", entry.processingAttemptId)
            .put("processingProcessId", entry.processingProcessId)
    }

    /**
     * deviceId and shopId must be at least 1, and the other numbers at least 0. deviceType must be
     * an enum name and host must be a JSON boolean. lastError and the processing fields may be
     * empty, but other text must not be blank. Any failure throws, which load treats as a bad row.
     */
    fun decode(json: JSONObject): BackendPushRetryEntry {
        val identity = BackendPushIdentity(
            deviceId = json.decodeNumber("deviceId", 1),
            shopId = json.decodeNumber("shopId", 1),
            bindingGeneration = json.decodeNumber("bindingGeneration", 0),
            deviceSn = json.decodeText("deviceSn"),
            deviceType = SyncDeviceType.valueOf(json.decodeText("deviceType")),
            host = requireNotNull(json.get("host") as? Boolean),
        )
        val retryCount = json.decodeNumber("retryCount", 0)
        require(retryCount <= Int.MAX_VALUE)
        return BackendPushRetryEntry(
            identity = identity,
            batchNo = json.decodeText("batchNo"),
            payload = json.decodeText("payload"),
            retryCount = retryCount.toInt(),
            nextRetryAtMillis = json.decodeNumber("nextRetryAtMillis", 0),
            createdAtMillis = json.decodeNumber("createdAtMillis", 0),
            lastError = requireNotNull(json.get("lastError") as? String),
            processingAttemptId = requireNotNull(json.get("processingAttemptId") as? String),
            processingProcessId = requireNotNull(json.get("processingProcessId") as? String),
        )
    }

    private fun JSONObject.decodeText(key: String): String {
        // JSONObject.get throws when the key is absent. A non-string value becomes null and fails
        // requireNotNull.
        val text = requireNotNull(get(key) as? String)
        require(text.isNotBlank())
        return text
    }

    private fun JSONObject.decodeNumber(key: String, minimum: Long): Long {
        val value = get(key)
        // The value is parsed through its string form, so a fractional value such as 1.5, or even
        // 1.0, is rejected rather than truncated.
        return requireNotNull((value as? Number)?.toString()?.toLongOrNull()?.takeIf { it >= minimum }) {
            "无效推送字段 $key=$value"
        }
    }

    /**
     * raw holds every stored row. entries holds only the decoded rows, each paired with its index
     * in raw.
     */
    data class Snapshot(
        val raw: JSONArray,
        val entries: List<IndexedValue<BackendPushRetryEntry>>,
    )
}
