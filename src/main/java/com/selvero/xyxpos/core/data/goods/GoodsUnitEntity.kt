/*
 * Goods unit record whose hashCode and toString put name before deptId.
 */
package com.selvero.xyxpos.core.data.goods

data class GoodsUnitEntity(
    val id: Long,
    val deptId: Long?,
    val name: String?
) {
    // Hashed and printed in id, name, deptId order.
    override fun hashCode(): Int {
        // A null name or deptId counts as 0, so id 1 with both null hashes to 961.
        val result = (id.hashCode() * 31 + (name?.hashCode() ?: 0)) * 31
        return result + (deptId?.hashCode() ?: 0)
    }

    override fun toString(): String = "GoodsUnitEntity(id=$id, name=$name, deptId=$deptId)"
}
