/*
 * Tracks order import tasks awaiting acknowledgement, keyed by task id and target device serial.
 * Callers register to get a handle whose shared entry exposes a deferred to await, and unregister
 * that handle when done. The last unregister removes the entry and records a health metric if the
 * deferred was never completed. failTarget and clear remove entries, then complete their deferreds
 * with failure results outside the lock. A separate eight-entry preferences cache keeps the newest
 * entries.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.OrderReceiveSourcePreferences
import com.selvero.xyxpos.sync.metrics.LanLinkHealthMetrics
import com.selvero.xyxpos.sync.task.SyncDataTaskResult

import kotlinx.coroutines.CompletableDeferred

class OrderTaskImportAckRegistry {
    data class Key(val taskId: String, val targetSn: String)

    /**
     * One entry is shared by every registration of the same key, and registrationCount counts the
     * live handles.
     */
    class PendingEntry(val expectedShopId: Long, val localSn: String) {
        val deferred = CompletableDeferred<OrderTaskImportAck>()
        val startedAtNanos: Long = System.nanoTime()
        var registrationCount = 0
    }

    /** Handle returned by [register]; hand it back to [unregister]. */
    class Ack internal constructor(
        val key: Key,
        val entry: PendingEntry
    )

    /**
     * Every read or write of pending takes this lock, including from internal callers.
     */
    internal val pendingLock = Any()
    internal val pending = LinkedHashMap<Key, PendingEntry>()
    private val preferencesById = LinkedHashMap<Long, OrderReceiveSourcePreferences>()

    private fun recordLocalTermination(key: Key, entry: PendingEntry, reason: String) {
        /**
         * Elapsed nanoseconds become whole milliseconds and are clamped at zero, so 2_500_000 ns
         * gives 2.
         */
        val latency = ((System.nanoTime() - entry.startedAtNanos) / 1_000_000L).coerceAtLeast(0L)
        LanLinkHealthMetrics.recordReceipt(
            entry.expectedShopId,
            latency,
            entry.localSn,
            key.targetSn,
            key.taskId,
            "NO_FORMAL_ACK:$reason"
        )
    }

    fun matchesPending(shopId: Long, taskId: String, sourceSn: String): Boolean {
        // Blank ids or a non-positive shop return false instead of throwing as register does.
        if (taskId.isBlank() || sourceSn.isBlank() || shopId <= 0L) return false
        return synchronized(pendingLock) {
            // A missing entry yields null, which never equals shopId, so the result is false.
            pending[Key(taskId = taskId, targetSn = sourceSn)]?.expectedShopId == shopId
        }
    }

    /** Moves the entry to the newest position and keeps at most 8 entries, dropping the oldest. */
    fun putLocked(id: Long, preferences: OrderReceiveSourcePreferences) {
        // Removing before reinserting moves an existing id to the newest end; with ids 1 to 8
        // present, putting 9 evicts 1.
        preferencesById.remove(id)
        preferencesById[id] = preferences
        while (preferencesById.size > 8) {
            val oldest = preferencesById.entries.firstOrNull()?.key ?: break
            preferencesById.remove(oldest)
        }
    }

    fun register(
        shopId: Long,
        taskId: String,
        targetSn: String,
        localSn: String
    ): Ack {
        require(taskId.isNotBlank()) { "订单 ACK 缺少任务 ID" }
        require(targetSn.isNotBlank()) { "订单 ACK 缺少目标节点" }
        require(shopId > 0L) { "订单 ACK 缺少有效店铺" }
        val key = Key(taskId = taskId, targetSn = targetSn)
        synchronized(pendingLock) {
            // A second registration for the same key joins the existing entry and its deferred.
            val entry = pending.getOrPut(key) {
                PendingEntry(expectedShopId = shopId, localSn = localSn)
            }
            // A mismatch throws IllegalStateException before registrationCount changes.
            check(entry.expectedShopId == shopId) {
                "相同订单任务不能跨店共享 ACK: taskId=$taskId target=$targetSn"
            }
            check(entry.localSn == localSn) {
                "相同订单任务不能跨本机身份共享 ACK: taskId=$taskId"
            }
            // Each returned Ack should be unregistered exactly once to bring this count back down.
            entry.registrationCount += 1
            return Ack(key, entry)
        }
    }

    fun unregister(registration: Ack) {
        synchronized(pendingLock) {
            val current = pending[registration.key] ?: return
            // The identity check stops a stale handle from decrementing a newer entry registered
            // under the same key.
            if (current !== registration.entry) return
            current.registrationCount -= 1
            if (current.registrationCount <= 0) {
                pending.remove(registration.key)
                // The metric is recorded only when no result arrived; failTarget and clear already
                // removed their entries.
                if (!current.deferred.isCompleted) {
                    val latency = ((System.nanoTime() - current.startedAtNanos) / 1_000_000L).coerceAtLeast(0L)
                    LanLinkHealthMetrics.recordReceipt(
                        current.expectedShopId,
                        latency,
                        current.localSn,
                        registration.key.targetSn,
                        registration.key.taskId,
                        "NO_FORMAL_ACK"
                    )
                }
            }
        }
    }

    fun failTarget(targetSn: String) {
        // Matching entries are snapshotted and removed in one locked step, and their deferreds are
        // completed after the lock is released.
        val completions = synchronized(pendingLock) {
            pending.filterKeys { it.targetSn == targetSn }
                .toList().also { pending.keys.removeAll(it.map(Pair<Key, PendingEntry>::first)) }
        }
        // complete returns false for an already completed deferred, so the metric is recorded only
        // on the first completion.
        completions.forEach { (key, entry) ->
            if (entry.deferred.complete(
                    OrderTaskImportAck(
                        shopId = entry.expectedShopId,
                        result = SyncDataTaskResult(
                            key.taskId,
                            false,
                            "target device is offline",
                            0,
                            true,
                            "TARGET_OFFLINE"
                        )
                    )
                )
            ) {
                recordLocalTermination(key, entry, "TARGET_OFFLINE")
            }
        }
    }

    fun clear() {
        val completions = synchronized(pendingLock) {
            // Every entry is drained, and each awaiting caller receives a failure with the code
            // SYNC_CHANNEL_RESET.
            pending.toList().also { pending.clear() }
        }
        completions.forEach { (key, entry) ->
            if (entry.deferred.complete(
                    OrderTaskImportAck(
                        shopId = entry.expectedShopId,
                        result = SyncDataTaskResult(
                            key.taskId,
                            false,
                            "sync channel is rebuilding",
                            0,
                            true,
                            "SYNC_CHANNEL_RESET"
                        )
                    )
                )
            ) {
                recordLocalTermination(key, entry, "CHANNEL_RESET")
            }
        }
    }
}
