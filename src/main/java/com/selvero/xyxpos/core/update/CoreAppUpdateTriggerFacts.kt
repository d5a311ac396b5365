package com.selvero.xyxpos.core.update

import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.device.CoreMasterConnection
import com.selvero.xyxpos.core.network.CoreConnectivityMonitor
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/** 由连接、主机角色、主机通信、主机版本与绑定代数组合出触发器事实。 */
internal fun triggerFacts(): Flow<CoreAppUpdateTrigger> = combine(
    CoreConnectivityMonitor.state,
    OrderSyncBridge.localHostState,
    OrderSyncBridge.masterCommunicationConnectedState,
    CoreMasterConnection.state,
    ShopDataScope.bindingGenerationState
) { state, host, masterConnected, masterConnection, bindingGeneration ->
    CoreAppUpdateTrigger(
        state.connected,
        host,
        masterConnected,
        masterConnection.localVersion,
        masterConnection.masterVersion,
        bindingGeneration,
        null,
        0L
    )
}
