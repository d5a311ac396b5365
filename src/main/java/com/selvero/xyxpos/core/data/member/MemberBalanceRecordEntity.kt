/*
 * Plain data holder for one member balance record of a shop; only shopId and id are non-null, and
 * every other field, including the nested member, may be null.
 */
package com.selvero.xyxpos.core.data.member

import java.math.BigDecimal

data class MemberBalanceRecordEntity(
    val shopId: Long,
    val id: Long,
    val memberId: Long?,
    val createBy: String?,
    val createTime: String?,
    val source: String?,
    val payNo: String?,
    val action: String?,
    val type: String?,
    val amount: BigDecimal?,
    val remark: String?,
    val shopName: String?,
    val member: MemUserEntity?,
    val balanceBucket: String?
)
