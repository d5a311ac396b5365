package com.selvero.xyxpos.core.data.goods

/**
 * SingleGoodsRelationPresence holds one flag for each relation kind of a single goods item.
 */
internal class GoodsInfoManager {

    data class SingleGoodsRelationPresence(
        val specifications: Boolean,
        val practices: Boolean,
        val ingredients: Boolean,
        val labels: Boolean,
    )
}
