/*
 * Holds one recharge setting row as a plain value, where every field except id and deptId may be
 * null.
 */
package com.selvero.xyxpos.core.data.member

import java.math.BigDecimal

data class MemRechargeSettingEntity(
    val id: Long,
    val type: String?,
    val standards: BigDecimal?,
    val value: BigDecimal?,
    val status: Boolean?,
    val remark: String?,
    val deptId: Long,
    val createTime: String?,
    val createBy: String?,
    val updateTime: String?,
    val updateBy: String?
)
