/*
 * Immutable record pairing a goods id with a label id, carrying an optional label name.
 */
package com.selvero.xyxpos.core.data.goods

data class AssGoodsLabelEntity(
    val deptId: Long,
    val goodsId: Long,
    val labelId: Long,
    val labelName: String?
)
