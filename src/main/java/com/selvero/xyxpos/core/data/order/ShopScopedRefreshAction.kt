/*
 * Runs one of two shop-scoped refreshes, chosen by the constructor. Kind 0 retries queued offline
 * mutation plans, and only when this device is the host, the backend is usable and no handoff
 * reservation is held. It returns whether the shop's queue is empty afterwards. Kind 1 refreshes
 * the goods inventory cache and returns `Unit`. In kind 0 the supplied `function` is called
 * between steps, and `ShopDataScope.requireUnchanged` is re-checked after the main stages so a
 * shop switch stops the flush.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.order.overlaps
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.network.CoreOnlineCapability
import com.alibaba.fastjson.JSONObject
import java.util.concurrent.CancellationException

class ShopScopedRefreshAction private constructor(
    private val database: CoreRoomDatabase,
    private val token: ShopDataScopeToken,
    private val function: () -> Unit,
    private val classId: Int
) : () -> Any {

    /**
     * Database first selects kind 1 (inventory refresh); the function-first constructor below
     * selects kind 0 (offline flush).
     */
    constructor(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        function: () -> Unit
    ) : this(
        database,
        token,
        function,
        1
    )

    constructor(
        function: () -> Unit,
        token: ShopDataScopeToken,
        database: CoreRoomDatabase
    ) : this(
        database,
        token,
        function,
        0
    )

    override fun invoke(): Any {
        return when (this.classId) {
            0 -> {
                this.function.invoke()
                ShopDataScope.requireUnchanged(this.token)
                // This stays false when this device is not the host or the backend is unusable, so
                // the caller sees "not flushed" without any attempt being made.
                var flushed = false
                if (OrderSyncBridge.isHostProvider?.invoke() == true &&
                    CoreOnlineCapability.canUseBackend()
                ) {
                    this.function.invoke()
                    ShopDataScope.requireUnchanged(this.token)
                    // Host status is read again after the scope check. A null host provider counts
                    // as not host, and a null reservation provider counts as not reserved.
                    if (OrderSyncBridge.isHostProvider?.invoke() == true && MasterBusinessHandoff.isReserved?.invoke() != true) {
                        val blockedPlans = ArrayList<MutationSqlPlan>()
                        // Each pair holds the stored queue entry (`first`, whose key identifies
                        // it) and its journal text (`second`), which is decoded into a plan.
                        for ((first, second) in OfflineMutationRequestQueue.plans(
                            this.database,
                            this.token.shopId
                        )) {
                            val plan = ConfirmedLocalMutation.decodeJournal(second)
                            // A plan overlapping one that could not be sent waits for a later retry
                            if (blockedPlans.any { overlaps(plan, it) }) {
                                blockedPlans.add(plan)
                                continue
                            }
                            try {
                                this.function.invoke()
                                OfflineMutationRequestQueue.flushOne(
                                    first,
                                    this.database,
                                    this.token,
                                    this.function
                                )
                            } catch (cause: Exception) {
                                // Cancellation propagates. Any other error is logged with the shop
                                // id, storage key and raw journal, and the loop continues with the
                                // next plan.
                                if (cause is CancellationException) {
                                    throw cause
                                }
                                blockedPlans.add(plan)
                                val details = JSONObject()
                                details.put("shopId", this.token.shopId)
                                details.put("storageKey", first.key)
                                details.put("plan", second)
                                ConfirmedLocalMutation.logFailure("offline_retry", details, cause)
                            }
                        }
                    }
                    this.function.invoke()
                    // The result counts what is still queued, so any skipped or failed plan makes
                    // it false.
                    flushed = OfflineMutationRequestQueue.entries(this.database, this.token.shopId).isEmpty()
                    this.function.invoke()
                    ShopDataScope.requireUnchanged(this.token)
                }
                flushed
            }

            else -> {
                GoodsInventoryManager.refreshCache(
                    this.database,
                    this.token,
                    this.function
                )
                Unit
            }
        }
    }
}
