/*
 * Pairs a goods snapshot with the shop scope token it was loaded for and a revision number.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * The defaults describe an unloaded cache: no source token, revision 0, and a snapshot with empty
 * lists and relation maps, so its derived id maps are empty too.
 */
data class GoodsInfoCacheState(
    val sourceToken: ShopDataScopeToken? = null,
    val revision: Long = 0L,
    val snapshot: GoodsInfoCacheSnapshot = GoodsInfoCacheSnapshot(
        categories = emptyList(),
        units = emptyList(),
        labels = emptyList(),
        goods = emptyList(),
        packages = emptyList(),
        specifications = emptyList(),
        practiceCategories = emptyList(),
        practices = emptyList(),
        ingredientCategories = emptyList(),
        ingredients = emptyList(),
        specificationsByGoodsId = emptyMap(),
        practicesByGoodsId = emptyMap(),
        ingredientsByGoodsId = emptyMap(),
        packageGoodsByPackageId = emptyMap(),
        labelsByGoodsId = emptyMap(),
    ),
)
