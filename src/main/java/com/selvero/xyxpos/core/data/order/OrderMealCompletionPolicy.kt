package com.selvero.xyxpos.core.data.order

/**
 * 桌台就餐完成语义。
 *
 * 不要求每一道成品都已经“完成出餐”，而是要求当前仍参与就餐/加菜的每一行商品
 * 都已经“就餐完毕”。
 */
internal object OrderMealCompletionPolicy {
    data class ItemSnapshot(
        val quantity: Int?,
        val kdsProcess: String?,
        val mealEndTime: String?,
    )

    /**
     * Rows with null or zero quantity are ignored, and an empty list counts as completed.
     * kdsProcess is not checked.
     */
    fun allDiningItemsCompleted(items: List<ItemSnapshot>): Boolean =
        items.none { item ->
            (item.quantity ?: 0) > 0 &&
                item.mealEndTime.isNullOrBlank()
        }

    /**
     * Latest meal end time of the items still ordered, or [fallback] when none has one.
     * Null while any such item is not completed in the KDS, or when no item is left.
     */
    fun resolveMealEndTime(fallback: String?, items: List<OrderMealCompletionPolicy.ItemSnapshot>): String? {
        // A null quantity counts as 0, so the item is ignored.
        val orderedItems = items.filter { (it.quantity ?: 0) > 0 }
        if (orderedItems.isEmpty()) {
            return null
        }
        if (orderedItems.any { OrderGoodsKdsProcess.fromStorageValue(it.kdsProcess) != OrderGoodsKdsProcess.COMPLETED }) {
            return null
        }
        // Times compare as strings, so the maximum is the latest only when all times share one
        // fixed-width format.
        return orderedItems.mapNotNull { it.mealEndTime }.maxOrNull() ?: fallback
    }
}
