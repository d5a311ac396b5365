package com.selvero.xyxpos.core.data.member

import java.math.BigDecimal

/**
 * 会员优惠规则。
 */
data class MemberPromotionEntity(
    val id: Long,
    val createBy: String?,
    val createTime: String?,
    val updateBy: String?,
    val updateTime: String?,
    val type: String?,
    val standards: BigDecimal,
    val value: BigDecimal,
    val status: Boolean,
    val remark: String?,
    val deptId: Long?
)
