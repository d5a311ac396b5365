package com.selvero.xyxpos.core.data.order

/**
 * 原始与当前的商品及套餐列表。
 */
data class OrderCurrentPricingItems(
    val originalItems: List<OrderGoodsItemEntity>,
    val originalPackages: List<OrderPackageItemEntity>,
    val items: List<OrderGoodsItemEntity>,
    val packages: List<OrderPackageItemEntity>,
)
