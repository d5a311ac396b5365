/*
 * Keeps a LinkedHashMap guarded by the instance lock, and its role depends on the constructor.
 * With a size function it is an access-ordered map plus a byte counter. With no arguments it is a
 * metrics table that folds LanLinkMetricKey samples into Bucket counters, using bytes as a cap on
 * distinct keys. record and clear both lock the instance, and clear bumps generation while
 * emptying the map. matches decides whether a cached Entry can serve a request.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.metrics.LanLinkMetricAccumulator
import com.selvero.xyxpos.sync.metrics.LanLinkMetricKey
import kotlin.math.max

internal class FrozenOrderSnapshotReuse {
    val sizeOf: Function<Any>
    val entries: LinkedHashMap<Any, Any>
    var generation: Long = 0L
    var bytes: Int = 0

    constructor(sizeOf: (Any?) -> Int) {
        this.sizeOf = sizeOf
        // Access order is true, so each get or getOrPut moves the entry to the end and iteration
        // runs from least to most recently used.
        entries = LinkedHashMap(16, 0.75f, true)
    }

    /** 指标累加用：bytes 在 record 中作为键数上限。 */
    constructor() {
        val clock: () -> Long = { System.currentTimeMillis() }
        sizeOf = clock
        entries = LinkedHashMap()
        // In this form generation starts at the wall-clock time rather than zero, and clear adds
        // one to it. The 256 lets record hold that many distinct keys before it redirects new
        // ones.
        generation = clock()
        bytes = 256
    }

    internal class Origin(
        val orderId : Long,
        val database: CoreRoomDatabase,
        val token: ShopDataScopeToken,
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Origin) return false
            return database == other.database && token == other.token && orderId == other.orderId
        }

        /**
         * The hash mixes the same three fields that equals compares, using factor 31, so equal
         * Origins always produce equal hashes.
         */
        override fun hashCode(): Int {
            var result = database.hashCode()
            result = 31 * result + token.hashCode()
            result = 31 * result + orderId.hashCode()
            return result
        }

        override fun toString(): String = "Origin(database=$database, token=$token, orderId=$orderId)"
    }

    internal data class Entry<out V>(
        val facts: OrderSyncEnvelope,
        val envelope: OrderSyncEnvelope,
        val value: V,
        val bytes: Int,
    )

    fun record(
        key: LanLinkMetricKey,
        durationMillis: Long = 0L,
        failed: Boolean,
        retry: Boolean = false,
        queueDepth: Int = 0,
        queueActiveCount: Int = 0,
        queueRejected: Boolean = false,
        result: String,
    ) = synchronized(this) {
        // 键数达到上限后，新的键并入 OVERFLOW 桶
        val storageKey = if (!entries.containsKey(key) && entries.size >= bytes) {
            // Only keys not already present are redirected, so existing keys keep counting after
            // the cap is reached. The replacement keeps kind, shopId and localSn and puts OVERFLOW
            // in the other two fields.
            LanLinkMetricKey(key.kind, key.shopId, key.localSn, "OVERFLOW", "OVERFLOW")
        } else {
            key
        }
        /**
         * The map holds Any, so the cast throws ClassCastException if a non-Bucket value sits
         * under this key.
         */
        val bucket = entries.getOrPut(storageKey) {
            LanLinkMetricAccumulator.Bucket().apply {
                samples = 0L
                failures = 0L
                durationTotalMillis = 0L
                durationMaxMillis = 0L
                retryAttempts = 0L
                queueMaxDepth = 0
                queueMaxActive = 0
                this.queueRejected = 0L
                lastResult = ""
            }
        } as LanLinkMetricAccumulator.Bucket
        bucket.samples += 1L
        if (failed) {
            bucket.failures += 1L
        }
        /**
         * Negative durations count as zero: a -5 ms sample adds 0 to the total and cannot lower
         * the max.
         */
        bucket.durationTotalMillis += durationMillis.coerceAtLeast(0L)
        bucket.durationMaxMillis = max(bucket.durationMaxMillis, durationMillis.coerceAtLeast(0L))
        if (retry) {
            bucket.retryAttempts += 1L
        }
        bucket.queueMaxDepth = max(bucket.queueMaxDepth, queueDepth.coerceAtLeast(0))
        bucket.queueMaxActive = max(bucket.queueMaxActive, queueActiveCount.coerceAtLeast(0))
        if (queueRejected) {
            bucket.queueRejected += 1L
        }
        /**
         * An empty result leaves the previous lastResult in place.
         */
        if (result.isNotEmpty()) {
            bucket.lastResult = result
        }
    }

    fun clear() {
        synchronized(this) {
            generation += 1L
            entries.clear()
            // The metrics constructor's clock is a Function0, so its 256-key cap survives clear.
            // With a size function, bytes resets to 0.
            if (sizeOf !is Function0<*>) bytes = 0
        }
    }

    companion object {
        /** 缓存项主数据版本不低于要求、事实一致且库存快照覆盖所需时可复用。 */
        @JvmStatic
        fun matches(
            masterDataVersion: Long,
            facts: OrderSyncEnvelope,
            required: OrderSyncEnvelope,
            entry: Entry<*>,
        ): Boolean {
            val cached = entry.envelope
            // Example: a cached version of 7 serves a request for 5 but not for 8, and an empty
            // required snapshot list always passes containsAll. The required envelope's own
            // version is not checked.
            return cached.masterDataVersion >= masterDataVersion && entry.facts == facts &&
                cached.inventorySnapshots.containsAll(required.inventorySnapshots)
        }
    }

}
