package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * The approval entry the sync service wires (OrderSyncApprovalActions.approveOrder): applies the
 * command on the master, or sends it to the leader from a LAN slave.
 */
object OrderApprovalCommands {
    @Volatile
    @JvmField
    var submit: (suspend (CoreRoomDatabase, OrderApprovalCommand, ShopDataScopeToken, BackendOrderRecoverySource?) -> OrderDetailAuditOutcome)? = null
}
