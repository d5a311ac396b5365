/*
 * Carries the goods and package item entities to save for a split, along with the retain flag.
 */
package com.selvero.xyxpos.core.data.order

import java.util.ArrayList

data class SplitOrderSaveRequest(
    val orderId: Long?,
    val items: ArrayList<OrderGoodsItemEntity>,
    val packageItems: ArrayList<OrderPackageItemEntity>,
    val retainPrimaryOrder: Boolean,
)
