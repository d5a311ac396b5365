/*
 * Pairs a changed flag with an optional shop scope token.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal data class DeviceShopBindingTransition(
    val changed: Boolean,
    val token: ShopDataScopeToken?
)
