package com.selvero.xyxpos.core.data.order

/**
 * 原始与当前的商品及套餐列表。
 */
data class OrderCurrentPricingItems(
    val originalItems: List<OrderItemEntity>,
    val originalPackages: List<OrderPackageEntity>,
    val items: List<OrderItemEntity>,
    val packages: List<OrderPackageEntity>,
)
