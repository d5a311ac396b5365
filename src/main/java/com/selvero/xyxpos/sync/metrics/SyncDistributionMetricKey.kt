/*
 * A dimension key whose checks run on every construction, including copy(), so a key that breaks
 * them cannot be built.
 */
package com.selvero.xyxpos.sync.metrics

/**
 * 分发指标维度 key。
 */
data class SyncDistributionMetricKey(
    val shopId: Long,
    val category: SyncDistributionCategory,
    val type: String,
    val domain: String,
    val granularity: SyncDistributionGranularity,
    val reason: String?,
    val sourceRoute: String
) {
    /**
     * A shopId of zero fails. A blank or whitespace-only string throws IllegalArgumentException.
     * The nullable reason is never checked.
     */
    init {
        require(shopId > 0L) { "分发指标缺少有效 shopId" }
        require(type.isNotBlank()) { "分发指标缺少类型" }
        require(domain.isNotBlank()) { "分发指标缺少业务域" }
        require(sourceRoute.isNotBlank()) { "分发指标缺少来源路由" }
    }
}
