/*
 * Holds one member as a single flat immutable value that combines profile, account, balance and
 * audit fields. Nearly every field may be null, so readers must handle missing values.
 */
package com.selvero.xyxpos.core.data.member

import java.math.BigDecimal

/**
 * Times and birthday are kept as raw strings rather than parsed dates.
 */
data class MemUserEntity(
    val id: Long,
    val name: String?,
    val mobile: String?,
    val userNo: String?,
    val email: String?,
    val avatar: String?,
    val idCard: String?,
    val startTime: String?,
    val endTime: String?,
    val sex: String?,
    val birthday: String?,
    val source: String?,
    val password: String?,
    val address: String?,
    val status: Boolean?,
    val remark: String?,
    val deptId: Long?,
    val shopName: String?,
    val totalAmount: BigDecimal?,
    val money: BigDecimal?,
    val presented: BigDecimal?,
    val points: Long?,
    val couponCount: Int?,
    val createTime: String?,
    val createBy: String?,
    val updateTime: String?,
    val updateBy: String?
)
