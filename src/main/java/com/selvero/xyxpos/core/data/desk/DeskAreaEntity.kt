package com.selvero.xyxpos.core.data.desk

/**
 * 桌态区域实体。
 *
 * @property id 区域主键ID。
 * @property name 区域名称。
 * @property remark 区域备注。
 * @property deptId 区域所属部门ID。
 */
data class DeskAreaEntity(
    val id: Long,
    val name: String?,
    val remark: String?,
    val deptId: Long?
)
