/*
 * Plain category record; only id and name are non-null.
 */
package com.selvero.xyxpos.core.data.goods

data class GoodsPracticeCategoryEntity(
    val id: Long,
    val name: String,
    val sort: Int?,
    val deptId: Long?,
    val createBy: String?,
    val createTime: String?,
)
