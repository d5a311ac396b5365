package com.selvero.xyxpos.ordersystem.device

import android.content.Context
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo
import com.selvero.xyxpos.sync.model.SyncRuntimeReadContext
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The shop's device list (loadDeviceRuntimeSnapshot) as the master-switch code reads it. */
internal object DeviceRuntimeSnapshotRepository {
    /** The device list of token's shop, read under origin (stale once origin or token is). */
    suspend fun load(
        context: Context,
        token: ShopDataScopeToken,
        discoverIfNeeded: Boolean,
        origin: SyncRuntimeReadContext,
    ): List<CoreDeviceRuntimeInfo> = withContext(Dispatchers.IO) {
        loadDeviceRuntimeSnapshot(context, token, discoverIfNeeded, origin) {
            ShopDataScope.requireUnchanged(token)
        }
    }

    /** The device list of the current shop, read under the sync runtime captured now. */
    suspend fun load(context: Context, discoverIfNeeded: Boolean): List<CoreDeviceRuntimeInfo> {
        val token = ShopDataScope.captureToken()
        return load(context, token, discoverIfNeeded, OrderSyncTaskService.captureRuntimeReadContext(token))
    }
}
