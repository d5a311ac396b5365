package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

/**
 * Amounts are BigDecimal for exact decimals; data-class equality compares scale, so 1.0 and 1.00
 * make unequal requests.
 */
data class OrderProcessUploadRequest(
    val id: Long,
    val orderId: Long?,
    val recordId: Long?,
    val processType: String,
    val description: String?,
    val operatorId: Long?,
    val operatorName: String?,
    val createTime: String?,
    val goodsId: Long?,
    val goodsSnapshotId: Long?,
    val operationQuantity: BigDecimal?,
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
    val settleTime: String?,
    val businessDate: String?,
    val operationSource: String?
)
