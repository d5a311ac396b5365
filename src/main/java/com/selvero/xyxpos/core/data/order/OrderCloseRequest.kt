/*
 * Order close request that rejects invalid input at construction.
 */
package com.selvero.xyxpos.core.data.order

data class OrderCloseRequest(
    val orderId: Long,
    val shopId: Long,
    val orderStatus: String,
    val remark: String?,
    val scrap: Boolean,
) {
    init {
        require(orderId > 0 && shopId > 0)
        // Only an exact CANCEL or RETURN passes; anything else throws.
        require(orderStatus == "CANCEL" || orderStatus == "RETURN")
    }
}
