package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.CommittedOrderPublicationSource
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncRoleDecision

/**
 * The scope an audit-request outbox recovery pass runs under: the database, the control request
 * and the role decision the pass started with. (The first commit kept this in
 * androidx.compose.ui.node.NodeChain.)
 */
internal class NodeChain(
    val database: CoreRoomDatabase,
    val context: DeviceControlRequestContext,
    val originalRole: SyncRoleDecision,
) {
    /** The shop scope of the pass. */
    val tail: ShopDataScopeToken
        get() = context.token

    /** The pass as a committed-order publication source; authoritative only on the host. */
    val current: CommittedOrderPublicationSource
        get() = CommittedOrderPublicationSource(
            database,
            context.token,
            originalRole.localProfile.isHost == true,
            ::validate,
        )

    /** Fails once the request went stale, the shop scope changed or the role the pass started under changed. */
    fun validate() {
        context.requireCurrent()
        ShopDataScope.requireUnchanged(context.token)
        val role = checkNotNull(context.readPublishedRole()) { "ROLE_CHANGED" }
        check(
            OrderSyncTaskService.roleDataConvergenceKey(role) ==
                OrderSyncTaskService.roleDataConvergenceKey(originalRole),
        ) { "ROLE_CHANGED" }
    }
}
