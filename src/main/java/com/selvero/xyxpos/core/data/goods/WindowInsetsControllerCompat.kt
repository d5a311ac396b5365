package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase

/**
 * Goods row checks (project code the shrinker had merged into the library class of this name).
 */
internal object WindowInsetsControllerCompat {
    object Impl23 {
        /**
         * Every row to be written must belong to [shopId]: its own shop (dept) id is that shop's.
         * A row of any unregistered type throws, as relation replacement does.
         */
        fun <T> requireSameOwners(@Suppress("UNUSED_PARAMETER") database: CoreRoomDatabase, shopId: Long, rows: List<T>) {
            rows.forEach { row ->
                val owner: Long? = when (row) {
                    is GoodsCategoryEntity -> row.deptId
                    is GoodsUnitEntity -> row.deptId
                    is GoodsLabelEntity -> row.deptId
                    is GoodsInfoEntity -> row.deptId
                    is GoodsPackageEntity -> row.deptId
                    is GoodsSpecificationEntity -> row.deptId
                    is GoodsPracticeCategoryEntity -> row.deptId
                    is GoodsPracticeEntity -> row.deptId
                    is GoodsIngredientCategoryEntity -> row.deptId
                    is GoodsIngredientEntity -> row.deptId
                    is AssGoodsSpecificationEntity -> row.deptId
                    is AssGoodsPracticeEntity -> row.deptId
                    is AssGoodsIngredientEntity -> row.deptId
                    is AssGoodsLabelEntity -> row.deptId
                    is AssPackageGoodsEntity -> row.deptId
                    else -> error("未登记的商品资料类型 ${row!!::class.java.name}")
                }
                require(owner == shopId) { "商品资料不属于当前店铺 shopId=$shopId row=$row" }
            }
        }
    }
}
