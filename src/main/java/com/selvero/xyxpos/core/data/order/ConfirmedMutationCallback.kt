/*
 * Handles a value delivered after a mutation, in one of two ways fixed by which constructor built
 * the instance. Kind 0 takes a Boolean commit flag and passes two actions to
 * `refreshCommittedMutationViews`: a shop-scoped goods refresh, and, for a committed plan,
 * publishing the recovered local projection. Kind 1 takes settled order ids, drops the cached desk
 * snapshot and registers a desk status report for each order. Per-order failures are gathered into
 * one exception raised at the end. The supplied `function` is called before the per-order work in
 * kind 1, and in kind 0 before the projection is published.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.order.refreshCommittedMutationViews
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskStatusReportQueue
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncIsolatedRecordsException
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.DeskInfoUtil
import java.util.concurrent.CancellationException

class ConfirmedMutationCallback private constructor(
    private val database: CoreRoomDatabase,
    private val token: ShopDataScopeToken,
    private val function: () -> Unit,
    private val classId: Int
) : (Any?) -> Any? {

    /**
     * Only the argument order separates the two constructors: database first gives kind 0,
     * function first gives kind 1.
     */
    constructor(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        function: () -> Unit
    ) : this(
        database,
        token,
        function,
        0
    )

    constructor(
        function: () -> Unit,
        token: ShopDataScopeToken,
        database: CoreRoomDatabase
    ) : this(
        database,
        token,
        function,
        1
    )

    override fun invoke(value: Any?): Any? {
        return when (this.classId) {
            0 -> {
                // Any value that is not a Boolean fails here with `ClassCastException`.
                val committed = value as Boolean
                // The first action uses the database-first `ShopScopedRefreshAction` constructor,
                // which selects its goods inventory cache refresh.
                refreshCommittedMutationViews(
                    { ShopScopedRefreshAction(this.database, this.token, this.function).invoke(); Unit },
                    {
                        // A plan committed ahead of the backend shows its local rows (as
                        // SettingActivityLambda50 kind 2 does).
                        if (committed) {
                            this.function.invoke()
                            // `check` throws `IllegalStateException` when the publish call returns
                            // false.
                            check(OrderSyncBridge.publishRecoveredLocalProjection(this.token)) {
                                "恢复后的本地页面通知未全部完成"
                            }
                        }
                    }
                )
                Unit
            }

            else -> {
                // Through erasure only the list itself is cast here; element types are checked
                // when each id is used.
                val orderIds = value as List<Long>
                this.function.invoke()
                // The snapshot is cleared under `cacheLock` and only when at least one order
                // settled, so an empty list leaves the cache untouched.
                if (orderIds.isNotEmpty()) {
                    synchronized(DeskInfoUtil.cacheLock) {
                        DeskInfoUtil.cachedDeskSnapshot = null
                    }
                }
                val failures = ArrayList<Exception>()
                // Each order is tried on its own, so one failure does not skip the rest. A false
                // return is turned into an exception so that it is logged and counted.
                for (orderId in orderIds) {
                    try {
                        if (!DeskStatusReportQueue.enqueueCurrentForOrder(this.database, this.token, orderId)) throw IllegalStateException("结算已提交，桌态通知登记失败 shopId=${this.token.shopId} orderId=$orderId")
                    } catch (cause: CancellationException) {
                        // Cancellation is rethrown at once rather than logged as a registration
                        // failure.
                        throw cause
                    } catch (cause: Exception) {
                        CoreLogger.e("ConfirmedMutation", "结算桌态登记失败 shopId=${this.token.shopId} orderId=$orderId", cause)
                        failures.add(cause)
                    }
                }
                if (failures.isNotEmpty()) {
                    // The first failure becomes the cause and the rest are suppressed. For
                    // example, three failed orders give `count=3`, with two suppressed exceptions.
                    throw SyncIsolatedRecordsException(
                        "同步存在未完成的独立记录 count=${failures.size}",
                        failures.first()
                    ).also { failure -> failures.drop(1).forEach(failure::addSuppressed) }
                }
                Unit
            }
        }
    }
}
