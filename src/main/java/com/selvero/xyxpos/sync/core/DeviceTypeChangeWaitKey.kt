/*
 * Keys a pending device-type change wait by manager, shop scope token and request message id.
 */
package com.selvero.xyxpos.sync.core

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager

data class DeviceTypeChangeWaitKey(
    val manager: MasterSlaveSyncManager,
    val token: ShopDataScopeToken,
    val requestMessageId: String,
)
