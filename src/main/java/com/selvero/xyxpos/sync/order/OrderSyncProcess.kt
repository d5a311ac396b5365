/*
 * Holds one order process entry for sync as an immutable value, with quantities and amounts kept
 * as BigDecimal and times as strings. Only id is required and all other fields may be null, so
 * readers must handle absent order, goods, reason and amount data.
 */
package com.selvero.xyxpos.sync.order

import java.math.BigDecimal

data class OrderSyncProcess(
    val id: Long,
    val orderId: Long?,
    val recordId: Long?,
    val orderSn: String?,
    val goodsId: Long?,
    val goodsSnapshotId: Long?,
    val operationQuantity: BigDecimal?,
    val processType: String?,
    val operationSource: String?,
    val createBy: String?,
    val createTime: String?,
    val description: String?,
    val deptId: Long?,
    val operatorId: Long?,
    val operatorName: String?,
    val authorizerId: Long?,
    val authorizerName: String?,
    val authorizationTime: String?,
    val orderAmount: BigDecimal?,
    val impactAmount: BigDecimal?,
    val beforeAmount: BigDecimal?,
    val afterAmount: BigDecimal?,
    val reasonId: Long?,
    val reasonType: String?,
    val reasonText: String?,
    val reasonRemark: String?,
    val orderType: String?,
    val settleTime: String?,
    val businessDate: String?,
    val sourceDeskName: String?,
    val targetDeskName: String?
)
