/*
 * Checks that the master fence read from the request context still equals the captured token,
 * throwing IllegalStateException otherwise. Any non-zero variant first requires the request to
 * still be current.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken

internal class DeviceMasterSwitchCoordinatorSwitchLambda2(
    private val context: DeviceControlRequestContext,
    private val token: SyncLeaderFenceToken?,
    // 0: only verify the master fence is unchanged; otherwise also require the request to be current
    private val variant: Int,
) : () -> Unit {
    override fun invoke() {
        when (variant) {
            0 -> {
                val current = context.readMasterFence()
                val previous = token
                // A null token passes only when the context also reads a null fence.
                check(current == previous) {
                    "MASTER_HANDOFF_ORIGIN_CHANGED previous=$previous current=$current"
                }
            }
            else -> {
                context.requireCurrent()
                check(context.readMasterFence() == token)
            }
        }
    }

}
