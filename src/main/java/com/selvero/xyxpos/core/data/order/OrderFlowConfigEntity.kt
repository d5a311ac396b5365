/*
 * Plain holder for one order-flow configuration row; every field except id may be null.
 */
package com.selvero.xyxpos.core.data.order

data class OrderFlowConfigEntity(
    val id: Long,
    val orderType: String?,
    val payModel: String?,
    val autoSettle: Boolean?,
    val payTimeoutMin: Int?,
    val createBy: String?,
    val createTime: String?,
    val autoReceiving: Boolean?,
    val deptId: Long?
)
