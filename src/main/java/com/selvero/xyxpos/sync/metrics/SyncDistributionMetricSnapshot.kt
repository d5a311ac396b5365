/*
 * Read-only totals for one distribution key. The fan-out payload and frame totals are kept apart
 * from the plain ones.
 */
package com.selvero.xyxpos.sync.metrics

/**
 * rowCount and tableCount are Long here, wider than the Int counts in
 * SyncDistributionMetricDescriptor.
 */
data class SyncDistributionMetricSnapshot(
    val key: SyncDistributionMetricKey,
    val attemptCount: Long,
    val targetCount: Long,
    val successTargetCount: Long,
    val payloadBytes: Long,
    val fanOutPayloadBytes: Long,
    val frameCount: Long,
    val fanOutFrameCount: Long,
    val rowCount: Long,
    val tableCount: Long,
    val durationMillis: Long,
    val maxDurationMillis: Long,
    /** 尝试分发中携带业务实体主键的次数。 */
    val businessEntityAttemptCount: Long
)
