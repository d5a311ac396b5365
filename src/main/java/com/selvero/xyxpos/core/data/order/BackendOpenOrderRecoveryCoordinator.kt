/*
 * Recovers this shop's open orders from the backend and refreshes each one locally, running the
 * work as background tasks keyed by database and source identity. request handles a single order
 * after a conflict. requestServingRecovery first checks that the current shop scope still matches
 * and that the local side holds mutation authority. It then starts a terminal-state sweep, a
 * missed-push recovery and a full open-order pass. The open-order pass fetches the in-progress
 * list, filters it to valid non-terminal rows of this shop, and refreshes each candidate.
 * recoveredStartupSource records the database and identity of the last pass that completed, so
 * later non-reconnect requests for the same pair are skipped.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.network.requireSuccess
import com.selvero.xyxpos.core.app.CoreFirstFrameGate
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.awaitNetworkText
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal object BackendOpenOrderRecoveryCoordinator {
    /**
     * Holds the database and identity pair of the last open-order pass that returned completed, or
     * null. The value is compared with Pair equality against each new request's pair.
     */
    internal val recoveredStartupSource = AtomicReference<Pair<CoreRoomDatabase, BackendOrderRecoveryIdentity>?>()
    /**
     * Tasks run on the IO dispatcher under a SupervisorJob, so one failing child does not cancel
     * its siblings.
     */
    private val recoveryTasks = Logger(
        CoroutineScope(
            SupervisorJob() + Dispatchers.IO + CoroutineName("BackendOpenOrderRecoveryCoordinator"),
        ),
    )

    private suspend fun recoverForServingMaster(
        database: CoreRoomDatabase,
        source: BackendOrderRecoverySource,
        reason: String,
    ) {
        // The execution view of the source is bound to the running coroutine's context and is
        // checked before any work starts.
        val executionSource = source.forExecution(currentCoroutineContext())
        executionSource.requireCurrent()
        // APP启动停留只允许补一次；网络重连必须重新拉取。
        val bypassOnce = reason.endsWith(":network_reconnected")
        // This pair is the key that is compared with, and stored in, recoveredStartupSource.
        val sourceKey = database to executionSource.identity
        if (!bypassOnce && recoveredStartupSource.get() == sourceKey) {
            return
        }
        // Only a reconnect can get this far with a matching key. The marker is cleared before the
        // rerun, so it is set again only if this new pass completes.
        val attemptedSource = recoveredStartupSource.get()
        if (attemptedSource == sourceKey) {
            recoveredStartupSource.compareAndSet(attemptedSource, null)
        }
        try {
            val recovered = recoverOnce(database, executionSource, reason)
            if (recovered) {
                // A cancelled task stops here rather than recording a completed pass.
                currentCoroutineContext().ensureActive()
                // The marker is written inside ShopDataScope.withUnchanged for the source's token,
                // after one last requireCurrent check.
                ShopDataScope.withUnchanged(executionSource.identity.token) {
                    executionSource.requireCurrent()
                    recoveredStartupSource.set(sourceKey)
                }
            }
        } catch (throwable: CancellationException) {
            // This catch must stay ahead of the Exception catch, because CancellationException is
            // itself an Exception. The cancellation is reported and then rethrown so it still
            // propagates.
            Toaster.logSyncFailure(
                "BackendOrderRecovery",
                "未结订单原恢复退出",
                "source=${executionSource.identity} reason=$reason",
                throwable,
            )
            throw throwable
        } catch (e: Exception) {
            // Any other failure, including a missing data array, is only logged. The marker stays
            // unset, so the next request runs the pass again.
            CoreLogger.e(
                "BackendOrderRecovery",
                "事件触发订单补查失败 source=${executionSource.identity} reason=$reason",
                e,
            )
        }
    }

    fun request(database: CoreRoomDatabase, orderId: Long, source: BackendOrderRecoverySource) {
        val scopeIdentity = source.identity
        try {
            // Tasks made obsolete by this source's identity are cancelled first. If that call
            // throws, the request is reported and no task is launched.
            recoveryTasks.cancelObsolete(scopeIdentity, source::requireCurrent)
        } catch (e: Exception) {
            Toaster.logSyncFailure(
                "BackendOrderRecovery",
                "订单冲突原补查来源失效",
                "orderId=$orderId source=$scopeIdentity",
                e,
            )
            return
        }
        recoveryTasks.launch(
            database to ("backendClosedOrder" to orderId),
            scopeIdentity,
            source::requireCurrent,
            { "orderId=$orderId source=${source.identity}" },
        ) {
            // Other exceptions are not caught in this block and are left to recoveryTasks.launch.
            val executionSource = source.forExecution(currentCoroutineContext())
            try {
                // 冷启动首页首帧结束前，补查需要等待。
                CoreFirstFrameGate.awaitStartupDestinationFrame()
                // The source is checked again after the first-frame wait, because the shop scope
                // can change while the task waits.
                executionSource.requireCurrent()
                val result = OrderApproveQueueManager.refreshBackendOrderFacts(
                    database,
                    orderId,
                    executionSource,
                    true,
                    false,
                )
                CoreLogger.i(
                    "BackendOrderRecovery",
                    "订单冲突后补查结束 orderId=$orderId source=${source.identity} result=$result",
                )
            } catch (error: CancellationException) {
                Toaster.logSyncFailure(
                    "BackendOrderRecovery",
                    "订单冲突原补查退出",
                    "orderId=$orderId source=${source.identity}",
                    error,
                )
                throw error
            }
        }
    }

    fun requestServingRecovery(
        expectedScope: ShopDataScopeToken,
        reason: String,
    ) {
        // The request is silently dropped when the active scope token no longer equals the token
        // the caller expected.
        if (ShopDataScope.captureTokenOrNull() != expectedScope) return
        val authorityResolution = OrderSyncBridge.resolveOrderMutationAuthority(expectedScope)
        // Recovery only runs when OrderSyncBridge resolves the local side as the authority for
        // order mutations.
        if (authorityResolution != OrderMutationAuthorityMode.LOCAL_AUTHORITY) return
        val recoverySource: BackendOrderRecoverySource
        val scopeIdentity: BackendOrderRecoveryIdentity
        try {
            recoverySource = OrderSyncBridge.captureBackendOrderRecoverySource(expectedScope)
            scopeIdentity = recoverySource.identity
            recoveryTasks.cancelObsolete(scopeIdentity, recoverySource::requireCurrent)
        } catch (error: CancellationException) {
            Toaster.logSyncFailure(
                "BackendOrderRecovery",
                "未结订单原来源已经失效",
                "scope=$expectedScope reason=$reason",
                error,
            )
            return
        } catch (error: Exception) {
            CoreLogger.e("BackendOrderRecovery", "未结订单原来源不可用 scope=$expectedScope reason=$reason", error)
            return
        }
        val database = CoreDatabaseManager.getDatabase()
        // Each of the two launched tasks gets its own key, both paired with the same database.
        val pendingDeskSource = "pendingDeskSettlements" to null
        recoveryTasks.launch(
            database to pendingDeskSource,
            scopeIdentity,
            recoverySource::requireCurrent,
            { "source=${recoverySource.identity}" },
        ) {
            OrderTerminalStateSweep.runOnce(recoverySource, database)
        }
        // This recovery is called directly rather than launched through recoveryTasks.
        BackendMissedPushRecovery.request(recoverySource, database, reason)
        recoveryTasks.launch(
            database to "backendOrders",
            scopeIdentity,
            recoverySource::requireCurrent,
            { "source=${recoverySource.identity} reason=$reason" },
        ) {
            recoverForServingMaster(database, recoverySource, reason)
        }
    }

    private suspend fun recoverOnce(
        database: CoreRoomDatabase,
        source: BackendOrderRecoverySource,
        reason: String,
    ): Boolean {
        val shopToken = source.identity.token
        // The method waits for the first frame, checks that the coroutine is active and that the
        // source is current, and only then makes the network call.
        CoreFirstFrameGate.awaitStartupDestinationFrame()
        currentCoroutineContext().ensureActive()
        source.requireCurrent()
        val responseText = CoreNetwork
            .createService(
                OrderDetailAuditApiService::class.java,
                CoreNetwork.defaultConfig.defaultBaseUrl,
            )
            .fetchInProgressOrders()
            .awaitNetworkText()
        // The source is checked again after the network await, so a response that arrives for a
        // scope that has since changed is discarded.
        source.requireCurrent()
        // A missing data array throws, and recoverForServingMaster logs that failure.
        val orderItems = requireSuccess(responseText).body.getJSONArray("data")
            ?: throw IllegalArgumentException("未结算订单列表缺少 data")
        // The linked set keeps the server's order and drops duplicate ids. For example, for shop 7
        // the rows id 5 (dept 7, non-terminal), id 5 again, and id 9 (dept 8) yield the candidates
        // {5}, and the row for id 9 is logged.
        val candidateOrderIds = linkedSetOf<Long>()
        for (index in 0 until orderItems.size) {
            try {
                val item = requireNotNull(orderItems.getJSONObject(index))
                val rowShopId = item.getLong("deptId")
                require(rowShopId != null && rowShopId == shopToken.shopId) { "未结算订单不属于当前店铺 row=$item" }
                val orderId = requireNotNull(item.getLong("id"))
                require(orderId > 0L)
                val status = OrderLifecycleStatus.requireFromStorageValue(item.getString("orderStatus"))
                if (status !in OrderLifecycleStatus.terminalStatuses) {
                    candidateOrderIds += orderId
                }
            } catch (error: Exception) {
                // 单条候选损坏不能阻断其余订单补查。
                CoreLogger.e(
                    "BackendOrderRecovery",
                    "未结算列表记录无效 shopId=${shopToken.shopId} row=${orderItems[index]}",
                    error,
                )
            }
        }
        // 逐单补查未结候选；任一候选未能补齐时本轮记为未完成。
        var approveQueueCompleted = true
        // With no candidates the loop does nothing and the method returns true, so an empty list
        // still counts as a completed pass.
        recoverBackendOpenOrdersOnce(
            candidateOrderIds,
            { source.requireCurrent() },
            { orderId: Long ->
                source.requireCurrent()
                OrderApproveQueueManager.refreshBackendOrderFacts(database, orderId, source, true, false)
            },
            { orderId: Long ->
                approveQueueCompleted = false
                CoreLogger.i(
                    "BackendOrderRecovery",
                    "未结订单补查未完成 shopId=${shopToken.shopId} orderId=$orderId",
                )
            },
        )
        // A scope change during the refresh loop throws here instead of reporting the pass as
        // completed.
        source.requireCurrent()
        val identity = source.identity
        val candidateCount = candidateOrderIds.size
        val elapsedCompleted = approveQueueCompleted
        CoreLogger.i(
            "BackendOrderRecovery",
            "事件触发订单补查结束 source=$identity reason=$reason count=$candidateCount completed=$elapsedCompleted",
        )
        return approveQueueCompleted
    }

    /**
     * Refreshes each candidate in turn under a current source. A candidate whose refresh fails,
     * or ends other than applied or unchanged, is handed to [onIncomplete] and the others still
     * run; cancellation ends the round.
     */
    private suspend fun recoverBackendOpenOrdersOnce(
        orderIds: Collection<Long>,
        requireCurrent: () -> Unit,
        refresh: suspend (Long) -> BackendOrderProjectionResult,
        onIncomplete: (Long) -> Unit,
    ) {
        for (orderId in orderIds) {
            // A stale source throws here, outside the try, and ends the whole loop.
            requireCurrent()
            val completed = try {
                // Any disposition other than APPLIED or UNCHANGED counts as incomplete.
                refresh(orderId).disposition in setOf(
                    BackendOrderProjectionDisposition.APPLIED,
                    BackendOrderProjectionDisposition.UNCHANGED,
                )
            } catch (error: CancellationException) {
                // Cancellation is rethrown before the general catch, which would otherwise turn it
                // into an incomplete result.
                throw error
            } catch (error: Exception) {
                CoreLogger.e("BackendOrderRecovery", "未结订单补查失败 orderId=$orderId", error)
                false
            }
            if (!completed) {
                onIncomplete(orderId)
            }
        }
    }
}
