/*
 * Rechecks, before a role recovery or role dispatch step goes on, that the work it was started for
 * is still wanted. It first requires the device control request to be current. It then recomputes
 * the convergence key from the manager's latest role decision and compares it with the key
 * captured in decision. Both classId branches run the same steps and differ only in the exception
 * message.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncRoleDecision

// Fails when the manager's latest role decision no longer matches the expected convergence key.
class RoleConvergenceCheck(
    private val requestContext: DeviceControlRequestContext,
    private val broadcast: MasterSlaveSyncManager,
    private val decision: String,
    private val token: ShopDataScopeToken,
    private val syncRoleDecision: SyncRoleDecision,
    private val classId: Int
) : () -> Unit {
    override operator fun invoke() {
        when (classId) {
            0 -> {
                // Runs before the key is read, so a stale request is rejected before the role
                // decision is consulted.
                requestContext.requireCurrent()
                val currentKey = broadcast.latestRoleDecision?.let {
                    OrderSyncTaskService.roleDataConvergenceKey(it)
                }
                // A null latestRoleDecision gives a null key, which never equals the non-null
                // decision string, so having no decision counts as stale. syncRoleDecision is only
                // printed in the message and is never compared.
                if (currentKey != decision) {
                    throw RoleDataConvergenceObsoleteException(
                        "\u89d2\u8272\u6062\u590d\u4e0a\u4e0b\u6587\u5df2\u5931\u6548 shopToken=" + token + " decision=" + syncRoleDecision
                    )
                }
            }
            else -> {
                requestContext.requireCurrent()
                val currentKey = broadcast.latestRoleDecision?.let {
                    OrderSyncTaskService.roleDataConvergenceKey(it)
                }
                if (currentKey != decision) {
                    throw RoleDataConvergenceObsoleteException(
                        "\u89d2\u8272\u8c03\u5ea6\u6765\u6e90\u5931\u6548 token=" + token + " decision=" + syncRoleDecision
                    )
                }
            }
        }
    }
}
