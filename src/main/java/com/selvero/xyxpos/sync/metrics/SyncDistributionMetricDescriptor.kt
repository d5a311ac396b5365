/*
 * Pairs a distribution key with row and table counts, which both default to zero.
 */
package com.selvero.xyxpos.sync.metrics

/** 分发指标 key 及其行数、表数描述。 */
data class SyncDistributionMetricDescriptor(
    val key: SyncDistributionMetricKey,
    val rowCount: Int = 0,
    val tableCount: Int = 0,
    /** 是否携带业务实体主键。 */
    val hasBusinessEntityId: Boolean = false
) {
    /**
     * A negative count throws IllegalArgumentException, while zero is accepted.
     */
    init {
        require(rowCount >= 0) { "分发指标行数不能为负数" }
        require(tableCount >= 0) { "分发指标表数不能为负数" }
    }
}
