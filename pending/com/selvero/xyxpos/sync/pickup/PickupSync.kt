package com.selvero.xyxpos.sync.pickup

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken

object PickupSync {

    /**
     * `fence` may be null, but issuing a pickup command requires it.
     */
    data class Origin(
        val manager: MasterSlaveSyncManager,
        val token: ShopDataScopeToken,
        val db: CoreRoomDatabase,
        val fence: SyncLeaderFenceToken?,
    )
}
