/*
 * Holds three checks or lookups against the peer and role state kept in OrderSyncTaskService. The
 * public constructors take the same three values in different orders, and only that order sets the
 * private classId. isHost is compared as a role data convergence key in the first case, and is
 * used as the key into peerBackendDeviceIdentityBySn in the other two. The first case returns Unit
 * or throws RoleDataConvergenceObsoleteException. The second returns the matching identity or
 * null. The third returns the backend device id or throws.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager

class PeerBindingAction private constructor(
    private val syncManager: MasterSlaveSyncManager,
    private val shopId: ShopDataScopeToken,
    private val isHost: String,
    private val classId: Int
) : () -> Any? {
    // Checks that the standalone recovery binding and role context are still current.
    constructor(shopId: ShopDataScopeToken, isHost: String, syncManager: MasterSlaveSyncManager) :
        this(syncManager, shopId, isHost, 0)

    // Looks up the peer backend identity bound to this manager and shop token.
    constructor(syncManager: MasterSlaveSyncManager, shopId: ShopDataScopeToken, isHost: String) :
        this(syncManager, shopId, isHost, 1)

    // Resolves the peer's backend device id, failing when no identity is known.
    constructor(isHost: String, syncManager: MasterSlaveSyncManager, shopId: ShopDataScopeToken) :
        this(syncManager, shopId, isHost, 2)

    override operator fun invoke(): Any? {
        when (classId) {
            0 -> {
                try {
                    ShopDataScope.requirePublishedBinding(shopId)
                } catch (e: IllegalStateException) {
                    val failure = RoleDataConvergenceObsoleteException(
                        "\u72ec\u7acb\u6062\u590d\u7ed1\u5b9a\u6765\u6e90\u5931\u6548 token=" + shopId + " isHost=" + isHost
                    )
                    failure.initCause(e)
                    throw failure
                }
                // Passes only when the published manager is this instance and its latest role
                // decision maps to isHost. A null decision gives a null key, which never equals
                // the non-null isHost, so it falls through to the throw.
                if (OrderSyncTaskService.syncManager === syncManager) {
                    val currentKey = syncManager.latestRoleDecision?.let {
                        OrderSyncTaskService.roleDataConvergenceKey(it)
                    }
                    if (currentKey == isHost) {
                        return Unit
                    }
                }
                throw RoleDataConvergenceObsoleteException(
                    "\u72ec\u7acb\u6062\u590d\u4e0a\u4e0b\u6587\u5931\u6548 token=" + shopId + " isHost=" + isHost
                )
            }
            1 -> {
                // SyncManagerBindingAction takes this same lock when it publishes syncManager and
                // its binding fields.
                return synchronized(OrderSyncTaskService.peerBackendIdentityLock) {
                    OrderSyncTaskService.requireMembershipRuntime(syncManager, shopId)
                    val identity = OrderSyncTaskService.peerBackendDeviceIdentityBySn[isHost]
                    // An entry stored for this key under another manager or shop token counts as
                    // absent.
                    if (identity != null && identity.manager === syncManager && identity.shopToken == shopId) {
                        identity
                    } else {
                        null
                    }
                }
            }
            else -> {
                // A missing identity becomes IllegalArgumentException with a fixed code string
                // instead of a null result.
                val identity = OrderSyncTaskService.loadPeerBackendDeviceIdentity(shopId, isHost, syncManager)
                    ?: throw IllegalArgumentException("SHIFT_DEVICE_IDENTITY_MISSING")
                return identity.backendDeviceId
            }
        }
    }
}
