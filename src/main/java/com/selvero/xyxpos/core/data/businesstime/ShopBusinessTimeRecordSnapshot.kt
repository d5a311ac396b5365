package com.selvero.xyxpos.core.data.businesstime

/**
 * A shop's business-time record, holding its origin time, an optional new time and its detail
 * segments.
 */
data class ShopBusinessTimeRecordSnapshot(
    val shopId: Long,
    val recordId: Long?,
    val originTime: String,
    val newTime: String?,
    val details: List<ShopBusinessTimeDetailSnapshot>,
)
