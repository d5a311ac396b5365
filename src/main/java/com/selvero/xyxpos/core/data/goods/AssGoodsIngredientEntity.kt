/*
 * Immutable record pairing a goods id with an ingredient id per deptId, with an optional maxCount.
 */
package com.selvero.xyxpos.core.data.goods

data class AssGoodsIngredientEntity(
    val id: Long,
    val deptId: Long,
    val goodsId: Long,
    val ingredientId: Long,
    val maxCount: Int?
)
