package com.selvero.xyxpos.core.data.businesstime

/**
 * One business-day segment of a shop, with wall-clock start and end strings used for billing-date
 * matching.
 */
data class ShopBusinessTimeDetailSnapshot(
    val id: Long,
    val recordId: Long,
    val shopId: Long,
    val businessDate: String,
    // 业务方存的是 wall-clock 字符串，
    // 解析时一律按固定零时区解析后用于比较。
    val startTime: String,
    val endTime: String,
)
