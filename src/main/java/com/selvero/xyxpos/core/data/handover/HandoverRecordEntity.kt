/*
 * Plain value holder for one handover row. All money fields use BigDecimal, so cash figures keep
 * exact decimals.
 */
package com.selvero.xyxpos.core.data.handover

import java.math.BigDecimal

/**
 * deletedAt is a non-null Long, so it holds a value even when isDeleted is false.
 */
data class HandoverRecordEntity(
    val id: Long,
    val deptId: Long?,
    val empId: Long,
    val beginTime: String,
    val endTime: String,
    val originalCashReserve: BigDecimal,
    val modifiedCashReserve: BigDecimal,
    val originalCash: BigDecimal,
    val modifiedCash: BigDecimal,
    val cashierPayment: BigDecimal,
    val otherPayment: BigDecimal,
    val createTime: String,
    val remoteHandoverId: Long?,
    val isDeleted: Boolean,
    val deletedAt: Long,
)
