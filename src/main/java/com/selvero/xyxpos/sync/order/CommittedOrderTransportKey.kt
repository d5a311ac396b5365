/*
 * Keys one order transport by database, token, command id, operation and target serial; a null
 * targetSn still takes part in equality.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

data class CommittedOrderTransportKey(
    val database: CoreRoomDatabase,
    val token: ShopDataScopeToken,
    val commandId: String,
    val operation: CommittedOrderTransportOperation,
    val targetSn: String?
)
