/*
 * Guards a unit of work so that it does not run after this device's sync role has moved on. Each
 * instance is a no-argument function that returns normally while its fence holds and throws
 * otherwise. Which public constructor is used fixes the private classId, and so the check; the two
 * constructors differ only in the order of the manager and token parameters. Both checks start by
 * testing the coroutine context, so a cancelled caller stops before any role state is read.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive

class LeaderFenceCheck private constructor(
    private val context: CoroutineContext,
    private val token: ShopDataScopeToken,
    private val manager: MasterSlaveSyncManager,
    private val leaderFenceToken: SyncLeaderFenceToken,
    private val classId: Int
) : () -> Unit {
    // Checks that this device still holds local order mutation authority under the coordinator token.
    constructor(
        context: CoroutineContext,
        token: ShopDataScopeToken,
        manager: MasterSlaveSyncManager,
        leaderFenceToken: SyncLeaderFenceToken
    ) : this(context, token, manager, leaderFenceToken, 0)

    // Checks that the local leader fence token has not changed.
    constructor(
        context: CoroutineContext,
        manager: MasterSlaveSyncManager,
        token: ShopDataScopeToken,
        leaderFenceToken: SyncLeaderFenceToken
    ) : this(context, token, manager, leaderFenceToken, 1)

    override operator fun invoke() {
        when (classId) {
            0 -> {
                context.ensureActive()
                ShopDataScope.requirePublishedBinding(token)
                // Reference equality requires that the published manager is this exact instance.
                // Once SyncManagerBindingAction publishes a different manager, this check fails
                // even if the coordinator token still matches.
                check(
                    OrderSyncTaskService.syncManager === manager &&
                        manager.currentRoleCoordinatorToken() == leaderFenceToken
                )
                // Runs only after the fence check passes. check throws IllegalStateException for
                // any authority mode other than LOCAL_AUTHORITY.
                check(OrderSyncTaskService.resolveOrderMutationAuthority(token) == OrderMutationAuthorityMode.LOCAL_AUTHORITY)
            }
            else -> {
                context.ensureActive()
                OrderSyncTaskService.requireMembershipRuntime(manager, token)
                if (manager.currentLocalLeaderFenceToken() != leaderFenceToken) {
                    // A changed leader fence is raised as CancellationException, not
                    // IllegalStateException, so coroutine callers treat it as cancellation rather
                    // than as a failure.
                    throw CancellationException(
                        "\u624b\u52a8\u540c\u6b65\u4e3b\u673a\u4efb\u671f\u5df2\u53d8\u5316 token=" + token
                    )
                }
            }
        }
    }
}
