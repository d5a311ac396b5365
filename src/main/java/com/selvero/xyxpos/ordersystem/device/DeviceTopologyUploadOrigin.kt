/*
 * Pins a topology upload to the request and runtime state it started with; requireCurrent reruns
 * the request and shop-scope checks, then throws IllegalStateException if the live state has
 * drifted or a master handoff is reserved.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.data.order.MasterBusinessHandoff
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncLocalRuntimeState
import com.selvero.xyxpos.sync.order.OrderSyncTaskService

internal class DeviceTopologyUploadOrigin(
    val request: DeviceControlRequestContext,
    val runtime: SyncLocalRuntimeState
) {
    fun requireCurrent() {
        request.requireCurrent()
        ShopDataScope.requireUnchanged(request.token)
        val current = OrderSyncTaskService.currentLocalRuntimeState()
        // A null live state, a non-host or unready role, or any mismatch in shop, binding
        // generation, serial or master revision counts as a role change.
        if (
            current == null ||
            current.isHost != true ||
            !current.roleReady ||
            current.shopId != request.token.shopId ||
            current.bindingGeneration != request.token.generation ||
            current.sn != runtime.sn ||
            current.masterRevision != runtime.masterRevision ||
            DeviceIdentifierUtils.cachedDeviceSn() != runtime.sn
        ) {
            throw IllegalStateException("MASTER_ROLE_CHANGED origin=$runtime current=$current")
        }
        // An unset hook leaves this check passing.
        if (MasterBusinessHandoff.isReserved?.invoke() == true) {
            throw IllegalStateException("MASTER_SWITCH_IN_PROGRESS")
        }
    }
}
