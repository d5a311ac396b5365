/*
 * Groups a shop scope token, binding generation, sn, device type and host flag into one value
 * compared by all five fields.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.model.SyncDeviceType

data class BackendHostConfirmationKey(
    val shopToken: ShopDataScopeToken,
    val bindingGeneration: Long,
    val sn: String,
    val deviceType: SyncDeviceType,
    val host: Boolean
)
