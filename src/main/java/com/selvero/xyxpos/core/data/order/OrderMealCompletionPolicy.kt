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
}
