@file:JvmName("TableInfoKt")
@file:JvmMultifileClass

package com.selvero.xyxpos.core.data.order

/* The part of the TableInfoKt facade that the order-line rules of HandlerCompat answer alone. */

fun OrderGoodsItemEntity.getOperationCount(): Int {
    return HandlerCompat.operationCount(quantity, weightDishes)
}
