/*
 * Plain label record; every field but id may be null.
 */
package com.selvero.xyxpos.core.data.goods

data class GoodsLabelEntity(
    val id: Long,
    val type: String?,
    val name: String?,
    val deptId: Long?,
    val createBy: String?,
    val createTime: String?,
)
