/*
 * Runs a received order replica through CoreAppUpdateBusinessWork.track and then does the
 * follow-up work that depends on its result. invoke builds a LocalTableOrderReplicaPersistLambda
 * that shares two BooleanRef flags, hands it over with the database, token and lanLambda, and then
 * reads the flags. committed triggers KdsStateStore.committed, and inventoryChanged triggers a
 * cache refresh and an inventory notice. A sync-marker suppression depth held by
 * OrderSyncRequiredMarkerStore is raised for the whole call and restored in finally.
 */
package com.selvero.xyxpos.core.data.order

import android.util.Log
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreErrorLogStore
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.core.util.ADManagerUtilLambda10
import com.selvero.xyxpos.sync.core.LanSyncCallbackLambda
import kotlin.jvm.internal.Ref

internal class LocalTableOrderTransactionLambda(
    private val repository: LocalTableOrderRepository,
    private val token: ShopDataScopeToken,
    private val bundle: OrderSyncBundle,
    private val authority: GoodsInventoryWriteAuthority,
    private val inboxKey: String,
    private val inboxId: Long,
    private val lanLambda: LanSyncCallbackLambda
) : () -> Boolean {
    override fun invoke(): Boolean {
        // Sync-required markers are suppressed while the replica is applied; the outer depth is restored afterwards.
        val suppressionDepth = OrderSyncRequiredMarkerStore.suppressionDepth
        val depth = suppressionDepth.get() ?: 0
        // Nested calls stack: with an outer depth of 1 this sets 2, and the finally block puts
        // back 1.
        suppressionDepth.set(depth + 1)
        try {
            // An order without an id throws before any write or log event.
            val orderId = requireNotNull(bundle.order.id)
            val shopId = token.shopId
            // The authority must belong to the token's shop; otherwise require throws
            // IllegalArgumentException with the given message.
            require(authority.shopId == shopId) { "订单接收凭据店铺不一致" }
            val committed = Ref.BooleanRef()
            val inventoryChanged = Ref.BooleanRef()
            CoreErrorLogStore.current()?.event("replica.transaction.wait", "orderId=$orderId")
            val database = repository.database
            val persistLambda = LocalTableOrderReplicaPersistLambda(
                orderId = orderId,
                token = token,
                lanLambda = lanLambda,
                bundle = bundle,
                inventoryChanged = inventoryChanged,
                authority = authority,
                shopId = shopId,
                repository = repository,
                committed = committed,
                inboxKey = inboxKey,
                inboxId = inboxId,
            )
            // The flags are read only after this call returns, so they hold whatever the persist
            // lambda wrote.
            CoreAppUpdateBusinessWork.track(
                "shop-transaction token=$token database=${System.identityHashCode(database)}",
                ADManagerUtilLambda10(database, token, lanLambda, persistLambda, 1)
            )
            CoreErrorLogStore.current()?.event(
                "replica.transaction.committed",
                "orderId=$orderId applied=${committed.element} inventoryChanged=${inventoryChanged.element}"
            )
            // A non-master authority is passed as null.
            if (committed.element) KdsStateStore.committed(
                repository.database,
                token,
                bundle,
                authority as? GoodsInventoryWriteAuthority.ServingMaster
            )
            if (inventoryChanged.element) {
                // A failed refresh is logged and swallowed so it cannot change the result, and a
                // failed notifyInventoryChanged is dropped without a log.
                runCatching {
                    GoodsInventoryManager.refreshCache(repository.database, token)
                }.onFailure {
                    Log.e(
                        "mDeskClear",
                        "\u4e3b\u673a\u5E93\u5B58\u5DF2\u63D0\u4EA4\u4F46\u526F\u672C\u7F13\u5B58\u5237\u65B0\u5931\u8D25 orderId=$orderId",
                        it
                    )
                }
                runCatching {
                    OrderSyncBridge.notifyInventoryChanged()
                }
            }
            // Returns the committed flag as the persist step left it.
            return committed.element
        } finally {
            // Depth 0 means no outer call held a value, so the entry is removed instead of being
            // left at 0.
            if (depth == 0) {
                suppressionDepth.remove()
            } else {
                suppressionDepth.set(depth)
            }
        }
    }
}
