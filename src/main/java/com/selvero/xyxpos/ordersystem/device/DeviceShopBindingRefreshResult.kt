/*
 * Result of refreshing the device's shop binding: change flags, previous and new shop ids, and
 * scope token.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal data class DeviceShopBindingRefreshResult(
    val shopBindingChanged: Boolean,
    val shopNameChanged: Boolean,
    val oldShopId: Long?,
    val newShopId: Long,
    val shopToken: ShopDataScopeToken
)
