/*
 * Holds one shop note record with its code, optional details, default flag and department.
 */
package com.selvero.xyxpos.core.data.shop

data class ShopNoteEntity(
    val id: Long,
    val code: String,
    val details: String?,
    val isDefault: Boolean,
    val deptId: Long,
    val createBy: String?,
    val createTime: String?,
)
