/*
 * Immutable record pairing a goods id with a practice id, with optional creator and creation-time
 * text.
 */
package com.selvero.xyxpos.core.data.goods

data class AssGoodsPracticeEntity(
    val id: Long,
    val deptId: Long,
    val goodsId: Long,
    val practiceId: Long,
    val createBy: String?,
    val createTime: String?
)
