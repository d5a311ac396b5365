/*
 * Holds one ingredient-category row of a shop; only id is non-null.
 */
package com.selvero.xyxpos.core.data.goods

data class GoodsIngredientCategoryEntity(
    val id: Long,
    val name: String?,
    val deptId: Long?,
    val createBy: String?,
    val createTime: String?,
)
