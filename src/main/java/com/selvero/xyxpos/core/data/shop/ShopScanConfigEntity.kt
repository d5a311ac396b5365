/*
 * Immutable record of a shop's scan ordering settings; every field except id, including flags and
 * payTimeoutMin, is nullable.
 */
package com.selvero.xyxpos.core.data.shop

data class ShopScanConfigEntity(
    val id: Long,
    val open: Boolean?,
    val source: String?,
    val type: String?,
    val mode: String?,
    val orderType: String?,
    val payModel: String?,
    val autoReceiving: Boolean?,
    val autoSettle: Boolean?,
    val current: Boolean?,
    val payTimeout: Boolean?,
    val payTimeoutMin: Int?,
    val deptId: Long?,
    val createBy: String?,
    val createTime: String?
)
