/*
 * Pairs resolved ingredient inventory selections with unresolved strings, which default to empty.
 */
package com.selvero.xyxpos.core.data.order

internal data class OrderIngredientInventoryResolution(
    val selections: List<OrderIngredientInventorySelection>,
    val unresolved: List<String> = emptyList(),
)
