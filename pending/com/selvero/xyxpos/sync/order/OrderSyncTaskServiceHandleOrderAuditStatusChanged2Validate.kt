/*
 * Binds a manager, shop scope token and business message to validateSource, giving a no-argument
 * function that repeats that same check each time it is invoked.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.message.BusinessMessage

internal class OrderSyncTaskServiceHandleOrderAuditStatusChanged2Validate(
    private val manager: MasterSlaveSyncManager,
    private val token: ShopDataScopeToken,
    private val message: BusinessMessage
) : () -> Unit {
    override fun invoke() = validateSource(
        manager,
        token,
        message
    )
}
