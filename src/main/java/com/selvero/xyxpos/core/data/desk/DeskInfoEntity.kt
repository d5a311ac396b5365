package com.selvero.xyxpos.core.data.desk

/**
 * 桌位信息实体。
 *
 * @property id 桌位主键ID。
 * @property name 桌位名称。
 * @property sort 桌位排序值。
 * @property status 桌位启用状态。
 * @property useStatus 桌位使用状态。
 * @property areaId 桌位所属区域ID。
 * @property modelId 桌位所属模型ID。
 * @property deptId 桌位所属部门ID。
 * @property remark 桌位备注。
 */
data class DeskInfoEntity(
    val id: Long,
    val name: String?,
    val sort: Int?,
    val status: Boolean?,
    val useStatus: String?,
    val areaId: Long?,
    val modelId: Long?,
    val deptId: Long?,
    val remark: String?
)
