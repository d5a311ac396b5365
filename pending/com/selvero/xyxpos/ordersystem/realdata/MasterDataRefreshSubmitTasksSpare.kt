package com.selvero.xyxpos.ordersystem.realdata

// syncManualStoreItems of the first commit's MasterDataRefreshSubmitTasks.kt, word for word: the
// master's transfer of a replica's manual store tasks (RecompositionRunnerCoroutine
// .refreshManualStoreForReplica's transferTasks), which no file passes; it needs sync's
// OrderSyncTaskServiceAction and BusinessMessageManagerPeerSyncAction, which no file holds.

import com.elvishew.xlog.Logger
import com.selvero.xyxpos.core.data.realdata.RealDataSyncRepositoryAction
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.message.BusinessMessageManagerPeerSyncAction
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.order.ManualStoreItems
import com.selvero.xyxpos.sync.order.OrderSyncTaskServiceAction
import io.reactivex.internal.operators.single.SingleError
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import kotlinx.coroutines.CoroutineScope

/**
 * The task list is copied from the item keys before the work starts. blockingGet holds the
 * coroutine's thread until the work returns or throws.
 */
internal fun syncManualStoreItems(
    taskAction: OrderSyncTaskServiceAction,
    items: ManualStoreItems,
    scopeToken: ShopDataScopeToken,
    manager: MasterSlaveSyncManager,
    peer: SyncPeer,
    requestContext: DeviceControlRequestContext,
    fenceToken: SyncLeaderFenceToken,
): suspend CoroutineScope.() -> Any? = {
    val builder = Logger.Builder(null, taskAction, 1)
    val tasks = items.tasks.keys.toList()
    val peerSync = BusinessMessageManagerPeerSyncAction(
        items,
        taskAction,
        scopeToken,
        manager,
        peer,
        requestContext,
        fenceToken,
    )
    val work = RealDataSyncRepositoryAction(builder, scopeToken, tasks, null, peerSync)
    SingleError<Any>(work, 3).blockingGet()
}
