package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * Schedules the LAN publication of an approval detail's final state, in the form the sync's
 * approval publication coordinator takes it.
 */
fun interface ApprovalPublicationDispatcher {
    fun schedule(
        database: CoreRoomDatabase,
        detailId: Long,
        parentOrderId: Long?,
        token: ShopDataScopeToken,
        source: BackendOrderRecoverySource,
    )
}
