/*
 * Runs one of six actions chosen by kind, each reading value in its own way: a generation to check
 * on a LanSyncTransport, a nanoTime start stamp for timing a mutation lock wait, an order id to
 * load a pending bundle, a binding generation to scope a goods status action, a queue key removed
 * after an approve step, or a nanoTime deadline checked after a retry step. The cast of target
 * depends on kind, so a mismatched pair fails with a ClassCastException when invoked.
 */
package com.selvero.xyxpos.sync.core

import androidx.core.os.HandlerCompat
import androidx.room.`RoomOpenHelper$$ExternalSyntheticOutline0`
import com.selvero.xyxpos.ad.ui.AdBannerContentKtBatchReader
import com.selvero.xyxpos.core.data.goods.GoodsStatusSyncManagerAction
import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutationLockedBlock
import com.selvero.xyxpos.core.data.order.KdsStateStoreFilter
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import com.selvero.xyxpos.core.data.order.OrderSyncBundle
import com.selvero.xyxpos.core.data.order.OrderSyncBundleBatchLoadResult
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.sync.SyncEventLedgerTokenAction
import com.selvero.xyxpos.core.log.CoreErrorLogStore
import com.selvero.xyxpos.core.log.CoreFlowTrace
import com.selvero.xyxpos.core.network.CoreAccessTokenStore
import com.selvero.xyxpos.sync.order.OrderSyncTaskServiceApproveStep
import com.selvero.xyxpos.sync.order.OrderSyncTaskServiceRetryStep

/**
 * Runs one of several actions that share a long value and a target object; [kind] selects the action.
 */
class LanSyncTransportLongAction(
    @JvmField val value: Long,
    @JvmField val target: Any,
    @JvmField val kind: Int,
) : () -> Any? {

    /**
     * Builds the same object with target first; only the order of arguments differs.
     */
    constructor(target: Any, value: Long, kind: Int) : this(value, target, kind)

    override fun invoke(): Any? {
        return when (kind) {
            0 -> (target as LanSyncTransport).isGenerationActive(value)
            1 -> {
                val block = target as ConfirmedLocalMutationLockedBlock
                val trace: CoreFlowTrace? = CoreErrorLogStore.current()
                // value is a System.nanoTime() stamp; dividing the difference by 1,000,000 gives
                // whole milliseconds, so 2,500,000 ns logs costMs=2. With no current trace nothing
                // is logged.
                trace?.event("mutation.lock_acquired", "costMs=" + (System.nanoTime() - value) / 1000000)
                // Built but not logged.
                val lockWaitMessage = `RoomOpenHelper$$ExternalSyntheticOutline0`.m(
                    (System.nanoTime() - value) / 1000000,
                    "phase=lock_wait costMs="
                )
                // The block runs after the timing, so its own run time is not counted; its return
                // value becomes the action's result.
                block.invoke()
            }
            2 -> {
                val repository = target as LocalTableOrderRepository
                // The repository snapshot is tried first; the batch read below runs only when it
                // returns null.
                var bundle: OrderSyncBundle? = repository.pendingOrderSnapshot(value)
                if (bundle == null) {
                    // A one-element list that KdsStateStoreFilter(22) may reduce to empty, in
                    // which case no batch read happens.
                    val orderIds = listOf(value).asSequence()
                        .filter(KdsStateStoreFilter(22))
                        .distinct()
                        .toList()
                    val result = if (orderIds.isEmpty()) {
                        OrderSyncBundleBatchLoadResult(emptyMap(), emptyMap(), emptySet(), emptyMap())
                    } else {
                        // The same captured token goes to both the reader and the ledger action so
                        // both work against one shop scope.
                        val token = ShopDataScope.captureToken()
                        HandlerCompat.readIndependentOrderSyncBatch(
                            orderIds,
                            AdBannerContentKtBatchReader(repository, 7, token),
                            SyncEventLedgerTokenAction(token, 5)
                        )
                    }
                    // Whether the result came from the batch read or is the empty result,
                    // requireCompleteSingleBundle decides the bundle for value.
                    bundle = LocalTableOrderRepository.requireCompleteSingleBundle(value, result)
                }
                bundle
            }
            3 -> {
                val tmpSn = target as String
                ShopDataScope.withActiveBindingGeneration(value, GoodsStatusSyncManagerAction(9, tmpSn))
                // The access token is cleared only after the scoped goods status action returns
                // normally.
                CoreAccessTokenStore.clearAccessToken()
            }
            4 -> {
                (target as OrderSyncTaskServiceApproveStep).invoke()
                // The queue entry is removed only after the approve step returns; if the step
                // throws, the entry stays.
                OrderApproveQueueManager.remove(value)
                Unit
            }
            else -> {
                (target as OrderSyncTaskServiceRetryStep).invoke()
                // value is a nanoTime deadline; check throws IllegalStateException when the retry
                // step finished at or after it.
                check(System.nanoTime() < value)
                Unit
            }
        }
    }
}
