package com.selvero.xyxpos.core.data.desk

/**
 * 桌态模型实体。
 *
 * @property id 模型主键ID。
 * @property name 模型名称。
 * @property standard 模型容量标准。
 * @property deptId 模型所属部门ID。
 * @property remark 模型备注。
 */
data class DeskModelEntity(
    val id: Long,
    val name: String?,
    val standard: Int?,
    val deptId: Long?,
    val remark: String?
)
