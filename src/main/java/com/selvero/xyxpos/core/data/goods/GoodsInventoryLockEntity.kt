/*
 * Records how much of one target an owner has locked within a department, with create and update
 * times kept as optional strings.
 */
package com.selvero.xyxpos.core.data.goods

import java.math.BigDecimal

data class GoodsInventoryLockEntity(
    val deptId: Long,
    val ownerId: String,
    val targetType: String,
    val targetId: Long,
    val lockedCount: BigDecimal,
    val createTime: String?,
    val updateTime: String?,
)
