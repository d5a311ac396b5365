/*
 * Lets the host publish committed order mutations, one page of publication keys per run, by
 * scheduling each key it reads. A NodeChain validator built from the control context and role must
 * pass before the read and again before the cursor moves. The cursor lives in
 * OrderSyncTaskService's shared mutationPublicationCursors map, keyed by database, shop token and
 * role key, so a later run resumes where this one stopped.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncRoleDecision

internal class OrderSyncTaskServiceBusinessRecoverySweep7(
    private val recoveryDatabase: CoreRoomDatabase,
    private val recoveryManager: MasterSlaveSyncManager,
    private val recoveryShopToken: ShopDataScopeToken,
    private val recoveryRole: SyncRoleDecision,
) {
    suspend fun run() {
        // Only the host publishes committed mutations.
        if (recoveryRole.localProfile.isHost != true) return
        // The context is required before any scan state is built, so a missing context ends the
        // run early.
        val context = OrderSyncTaskService.requireControlRequestContext(recoveryManager, recoveryShopToken)
        val chain = NodeChain(recoveryDatabase, context, recoveryRole)
        val requireCurrent = chain::validate
        val localRole = OrderSyncTaskService.roleDataConvergenceKey(recoveryRole)
        val scanKey = CommittedMutationPublicationScanKey(
            recoveryDatabase,
            recoveryShopToken,
            localRole,
        )
        requireCurrent()
        val dao = recoveryDatabase.coreKeyValueDao()
        val shopId = recoveryShopToken.shopId
        // A non-positive shop id fails with IllegalArgumentException before its id is put into the
        // key prefix.
        require(shopId > 0L)
        // Pages of 24 keys; the cursor resumes after the last key of a full page.
        val entries = dao.getByKeyPrefixPage(
            24,
            "order_mutation_publication:$shopId:",
            OrderSyncTaskService.mutationPublicationCursors[scanKey].orEmpty(),
        )
        // Checking again after the read keeps a role that went stale during it from moving the
        // cursor or scheduling keys.
        requireCurrent()
        OrderSyncTaskService.mutationPublicationCursors[scanKey] =
            if (entries.size >= 24) entries.last().key else ""
        entries.forEach { entry ->
            OrderSyncTaskService.scheduleCommittedMutationPublicationKey(chain, entry.key)
        }
    }
}
