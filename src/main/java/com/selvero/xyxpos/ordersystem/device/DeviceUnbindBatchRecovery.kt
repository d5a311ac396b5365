package com.selvero.xyxpos.ordersystem.device

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * Runs the local side of the shop's recorded unbinds again: members the backend has confirmed
 * (reported) are cleaned up, then this device's own unbind is completed.
 */
internal class DeviceUnbindBatchRecovery {

    /** Cleans up every confirmed member other than this device, checking the generation before each. */
    suspend fun cleanupConfirmed(
        token: ShopDataScopeToken,
        load: () -> List<JSONObject>,
        action: suspend (JSONObject) -> Unit,
        requireGeneration: () -> Unit,
    ) {
        requireGeneration()
        load().filter { it.getBooleanValue("reported") && !it.getBooleanValue("isLocal") }
            .forEach { item ->
                requireGeneration()
                action(item)
            }
    }

    /**
     * With no backend route (no ready role, or a replica without a master) the unconfirmed records
     * stay and the shop's phase says so; otherwise the device types are synced, confirmed members
     * are cleaned up and this device's own unbind is completed.
     */
    suspend fun recover(
        token: ShopDataScopeToken,
        load: () -> List<JSONObject>,
        currentRoute: () -> DeviceBackendRoute?,
        deviceTypeSync: () -> Unit,
        orphanPhaseUpdater: (Long, String, String) -> Unit,
        action: suspend (JSONObject) -> Unit,
        requireGeneration: () -> Unit,
        completeLocal: suspend () -> Unit,
        requireActive: () -> Unit,
    ) {
        requireActive()
        val records = load()
        if (records.isEmpty()) return
        if (currentRoute() == null) {
            if (records.any { !it.getBooleanValue("reported") }) {
                orphanPhaseUpdater(token.shopId, "ROUTE_PENDING", "等待主机连接后继续解绑。")
            }
            return
        }
        deviceTypeSync()
        cleanupConfirmed(token, load, action, requireGeneration)
        requireActive()
        completeLocal()
    }
}
