/*
 * Immutable goods specification record in which only id is non-null.
 */
package com.selvero.xyxpos.core.data.goods

data class GoodsSpecificationEntity(
    val id: Long,
    val name: String?,
    val deptId: Long?,
    val createBy: String?,
    val createTime: String?
)
