package com.selvero.xyxpos.sync.recovery

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import kotlinx.coroutines.sync.Mutex

/**
 * Database snapshot transfer between sync peers.
 */
internal object DatabaseBootstrapExchange {

    internal class SnapshotPreparation(val origin: SnapshotOrigin) {
        val mutex = Mutex()
        /**
         * Linked map iterates snapshots in the order they were first inserted.
         */
        val snapshots = linkedMapOf<com.selvero.xyxpos.sync.TransactionalSqliteSnapshotToken, SharedSnapshot>()
        var operations = 0
    }

    /**
     * As a data class, two origins are equal only when all five fields match.
     */
    internal data class SnapshotOrigin(
        val token: ShopDataScopeToken,
        val manager: MasterSlaveSyncManager,
        val authority: String,
        val protocol: Int,
        val keyId: String,
    )

}
