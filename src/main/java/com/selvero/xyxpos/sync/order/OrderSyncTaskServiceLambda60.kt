/*
 * A no-argument callback re-checks the membership runtime for a captured sync manager and shop
 * scope token. Branch 2 skips the check when no manager was captured. Every other classId forces
 * the manager non-null with !!, so a null manager throws NullPointerException before the check
 * runs.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager

/** Membership runtime checks for [OrderSyncTaskService]; [classId] selects the branch. */
class OrderSyncTaskServiceLambda60 : () -> Unit {
    @JvmField val classId: Int
    @JvmField val slot0: MasterSlaveSyncManager?
    @JvmField val slot1: ShopDataScopeToken

    constructor(manager: MasterSlaveSyncManager, token: ShopDataScopeToken) {
        this.classId = 1
        val service = OrderSyncTaskService
        this.slot0 = manager
        this.slot1 = token
    }

    constructor(manager: MasterSlaveSyncManager?, token: ShopDataScopeToken, classId: Int) {
        this.classId = classId
        this.slot0 = manager
        this.slot1 = token
    }

    override fun invoke() {
        val token = slot1
        val manager = slot0
        when (classId) {
            // Only this branch accepts a null manager, which makes the whole callback a no-op.
            2 -> if (manager != null) {
                OrderSyncTaskService.requireMembershipRuntime(manager, token)
            }
            1 -> OrderSyncTaskService.requireMembershipRuntime(manager!!, token)
            0 -> OrderSyncTaskService.requireMembershipRuntime(manager!!, token)
            else -> OrderSyncTaskService.requireMembershipRuntime(manager!!, token)
        }
    }
}
