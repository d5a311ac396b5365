package com.selvero.xyxpos.core.data.ad

/** 广告素材实体。 */
data class AdMaterialEntity(
    val id: Long,
    val planId: Long?,
    val name: String?,
    val type: String?,
    val url: String?,
    val thumbnailUrl: String?,
    val duration: Int?,
    val linkType: String?,
    val linkUrl: String?,
    val linkParam: String?,
    val sortOrder: Int?,
    val status: Boolean?,
    val deptId: Long?,
    val positionCode: String?,
    val createBy: String?,
    val createTime: String?,
    val updateBy: String?,
    val updateTime: String?,
)
