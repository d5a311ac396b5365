/*
 * Pairs a shop scope binding with receipt shop info; require throws IllegalArgumentException
 * unless both share one positive shop id.
 */
package com.selvero.xyxpos.core.diningqueue

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

data class DiningQueueTerminalShopSnapshot(
    val binding: ShopDataScopeToken,
    val shopInfo: DiningQueueReceiptShopInfo,
) {
    init {
        require(binding.shopId > 0 && shopInfo.shopId == binding.shopId)
    }
}
