/*
 * Runs follow-up work for a peer in two separate steps. One step sends initial master data in
 * advertisement-only mode for a live refresh, and forces the send when the connection was
 * recovered. The other step converges the inventory rows for the changed targets and reads back
 * the persisted rows. Committed inventory state is published and listeners are notified only when
 * at least one changed row matches its persisted counterpart. The shop binding is checked before
 * and after publication, and every non-cancellation failure ends in a log entry.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsStatusSyncManagerInventoryConvergence
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.masterdata.MasterDataSyncMode
import com.selvero.xyxpos.sync.model.SyncPeer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/** Sends the advertisement-only initial master data to a confirmed peer. */
internal suspend fun sendInitialMasterDataForConfirmedPeer(
    request: DeviceControlRequestContext,
    manager: MasterSlaveSyncManager,
    peer: SyncPeer,
    connectionRecovered: Boolean,
    token: ShopDataScopeToken,
) {
    // The request context is checked before anything else, so the send runs only after that check
    // passes.
    request.requireCurrent()
    // A recovered connection sets force, so the send happens even when it would otherwise be
    // skipped.
    OrderSyncTaskService.sendInitialMasterDataIfNeeded(
        manager = manager,
        peer = peer,
        force = connectionRecovered,
        masterDataPurpose = MasterDataTransferPurpose.LIVE_DATA_REFRESH,
        binding = token,
        masterDataSyncMode = MasterDataSyncMode.ADVERTISEMENT_ONLY,
    )
}

/**
 * Converges the changed inventory rows and publishes the committed inventory state
 * when at least one of them was persisted unchanged. Failures are logged, not thrown.
 */
internal suspend fun CoroutineScope.publishInventoryAfterConfirmedPeer(
    token: ShopDataScopeToken,
    list: List<GoodsInventoryEntity>,
    connectionRecovered: Boolean,
    database: CoreRoomDatabase,
) {
    try {
        ShopDataScope.requirePublishedBinding(token)
        // Types and ids are de-duplicated independently; rows (A,1), (A,2), (B,1) yield types [A,
        // B] and ids [1, 2].
        val changedTargetTypes = list.map { it.targetType }.distinct()
        val changedTargetIds = list.map { it.targetId }.distinct()
        val convergeInventory = GoodsStatusSyncManagerInventoryConvergence(
            token,
            database,
            changedTargetTypes,
            changedTargetIds,
        )
        // After a recovered connection, the convergence callable runs inside a Room transaction
        // and its Object result is cast back; otherwise it is called directly on this coroutine.
        val persisted = if (connectionRecovered) {
            @Suppress("UNCHECKED_CAST")
            database.runInTransaction(convergeInventory) as List<GoodsInventoryEntity>
        } else {
            convergeInventory.call()
        }
        // Throws if the scope was cancelled during convergence, so nothing is published for a
        // cancelled run.
        ensureActive()
        // Rows sharing a key collapse to the last one, so each key maps to one persisted row.
        val persistedByKey = persisted.associateBy {
            GoodsInventoryManager.entityKey(it.targetId, it.specId, it.targetType)
        }
        // An empty change list publishes nothing and sends no notification.
        if (list.isNotEmpty()) {
            // The result is true as soon as any changed row equals the persisted row under the
            // same target id, spec id and target type.
            val transactionCommitted = list.any { changed ->
                persistedByKey[GoodsInventoryManager.entityKey(
                    changed.targetId,
                    changed.specId,
                    changed.targetType
                )] == changed
            }
            // Listeners are notified only when the best-effort publication returns true.
            if (transactionCommitted &&
                GoodsInventoryManager.publishCommittedInventoryStateBestEffort(
                    database = database,
                    binding = token,
                    reason = "transaction_committed",
                )
            ) {
                // The binding is checked again because publication happened in between; a failed
                // check skips the notification and is logged below.
                ShopDataScope.requirePublishedBinding(token)
                OrderSyncBridge.notifyInventoryChanged()
            }
        }
    } catch (failure: Throwable) {
        // Cancellation is rethrown so the coroutine ends normally; every other Throwable, Errors
        // included, is only logged.
        if (failure is CancellationException) {
            throw failure
        }
        CoreLogger.e(
            "GoodsInv",
            "inventory post-transaction publication failed shopId=${token.shopId}",
            failure,
        )
    }
}
