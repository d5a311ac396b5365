/*
 * Room row for one operation on an order, recording who did it and who authorized it, its reason,
 * and the amounts before, after and affected; only the id is non-null.
 */
package com.selvero.xyxpos.core.data.order

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.math.BigDecimal

/**
 * The composite index starts with orderId, so it also serves lookups by orderId alone, but queries
 * filtering only by deptId cannot use it.
 */
@Entity(
    tableName = TableNames.ORDER_PROCESS,
    indices = [
        Index("orderId"),
        Index(value = ["orderId", "deptId"]),
        Index("processType"),
        Index("goodsId"),
        Index("settleTime"),
        Index("businessDate"),
        Index("sourceDeskName"),
        Index("targetDeskName")
    ]
)
/**
 * Fields that default to null may be omitted, but the other nullable fields must still be passed.
 * Room does not generate id, so callers supply it.
 */
data class OrderProcessEntity(
    @PrimaryKey
    val id: Long,
    val recordId: Long?,
    val processType: String?,
    val operationSource: String?,
    val createBy: String?,
    val createTime: String?,
    val description: String?,
    val deptId: Long?,
    val orderId: Long? = null,
    val operatorId: Long?,
    val operatorName: String?,
    val orderSn: String? = null,
    val goodsId: Long? = null,
    val goodsSnapshotId: Long? = null,
    val operationQuantity: BigDecimal? = null,
    val authorizerId: Long?,
    val authorizerName: String?,
    val authorizationTime: String?,
    val orderAmount: BigDecimal? = null,
    val impactAmount: BigDecimal? = null,
    val beforeAmount: BigDecimal? = null,
    val afterAmount: BigDecimal? = null,
    val reasonId: Long?,
    val reasonType: String?,
    val reasonText: String? = null,
    val reasonRemark: String?,
    val orderType: String? = null,
    val settleTime: String? = null,
    val businessDate: String? = null,
    val sourceDeskName: String? = null,
    val targetDeskName: String? = null,
)
