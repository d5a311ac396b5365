/*
 * Holds a positive batch ID and a non-blank context, and construction throws otherwise.
 */
package com.selvero.xyxpos.core.data.order

/**
 * 自助人工接单的批次 ID 与审核上下文。
 */
data class DeferredSelfOrderApproval(
    val detailId: Long,
    val contextJson: String
) {
    init {
        require(detailId > 0L) { "自助人工接单缺少有效批次 ID" }
        require(contextJson.isNotBlank()) { "自助人工接单缺少审核上下文" }
    }
}
