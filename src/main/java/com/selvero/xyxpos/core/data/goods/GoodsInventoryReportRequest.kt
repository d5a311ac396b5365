package com.selvero.xyxpos.core.data.goods

/**
 * 库存补报请求。
 *
 * - [trigger] 触发来源，用于日志。
 */
data class GoodsInventoryReportRequest(
    val schemaVersion: Int = 1,
    val shopId: Long,
    val idempotencyKey: String,
    val generatedAtMillis: Long,
    val trigger: String,
    val items: List<GoodsInventoryReportItem>
)
