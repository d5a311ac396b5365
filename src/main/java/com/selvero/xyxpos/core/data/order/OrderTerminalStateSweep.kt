/*
 * Runs two background loops for order sync. runSweepLoop polls every 5 s: once a sync manager and
 * application context exist, it schedules role recovery, publication, reset and peer-discovery
 * steps at most once per 15 s. It then schedules one heartbeat step per business peer and attaches
 * a presence snapshot only when the local device is host. start launches, for a shop under local
 * mutation authority, a loop that every 8 hours reloads unsettled reported orders and refreshes
 * each one's backend facts, four at a time with a 5 s limit per order. The order path calls
 * source.requireCurrent before and between its steps.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.order.BusinessPublicationRecovery
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.recovery.sendDeviceHeartbeat
import kotlinx.coroutines.delay
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.util.CoreTimeManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

internal object OrderTerminalStateSweep {
    private suspend fun waitBeforeRun(delayMillis: Long) {
        delay(delayMillis)
    }

    /**
     * Logs the remaining time under the TokenRenewal tag, then suspends for that same duration, so
     * the caller resumes only after remainingMillis has passed.
     */
    private suspend fun tokenRenewalLog(remainingMillis: Long) {
        CoreLogger.i("TokenRenewal", "设备凭据提前续签已调度 remainingMillis=$remainingMillis")
        delay(remainingMillis)
    }

    /**
     * Returns only when cancelled or when a call inside throws, since nothing here catches
     * exceptions. Every round ends with a 5 s delay, including rounds skipped for a missing
     * manager, context, shop token or role decision.
     */
    internal suspend fun runSweepLoop() {
        // Starting at 0 makes the first round with a manager always scan, because nowMs minus 0
        // exceeds 15 s. Afterwards, with 5 s rounds, the scan runs about every third round.
        var lastRecoveryScanAtMs = 0L
        delay(5_000L)
        while (true) {
            val manager = OrderSyncTaskService.ensureManager()
            val appContext = OrderSyncTaskService.applicationContext
            if (manager == null || appContext == null) {
                delay(5_000L)
                continue
            }
            val nowMs = System.currentTimeMillis()
            if (nowMs - lastRecoveryScanAtMs >= 15_000L) {
                OrderSyncTaskService.scheduleInitializedRoleRecovery(manager)
                // The time is recorded before the token and decision checks, so a round skipped
                // below still waits a full 15 s before the next scan.
                lastRecoveryScanAtMs = nowMs
                val recoveryToken = ShopDataScope.captureTokenOrNull()
                val decision = recoveryToken?.let { manager.latestRoleDecision }
                if (recoveryToken == null || decision == null) {
                    // Without a shop scope or a role decision this round also skips the heartbeats.
                    delay(5_000L)
                    continue
                }
                // The publication recovery steps for this device type come first, followed by
                // reset cleanup, reset publication and peer discovery. All of them are scheduled
                // together under roleDataConvergenceKey(decision).
                val recoverySteps = arrayOf<Pair<String, suspend () -> Unit>>(
                    *BusinessPublicationRecovery.steps(
                        recoveryToken,
                        decision.localProfile.deviceType
                    ).toTypedArray(),
                    "resetCleanup" to suspend {
                        OrderSyncTaskService.runResetCleanup(recoveryToken)
                    },
                    "resetPublication" to suspend {
                        OrderSyncTaskService.publishResetState(recoveryToken)
                    },
                    "peerDiscovery" to suspend {
                        OrderSyncTaskService.discoverPeers(manager, recoveryToken, appContext)
                    },
                )
                OrderSyncTaskService.scheduleRecoverySteps(
                    manager,
                    recoveryToken,
                    recoverySteps,
                    OrderSyncTaskService.roleDataConvergenceKey(decision)
                )
            }
            // The decision is read again here, so heartbeats still go out in rounds where the 15 s
            // gate skipped the recovery block.
            val localRoleDecision = manager.latestRoleDecision
            val localProfile = localRoleDecision?.localProfile
            if (localRoleDecision != null && localProfile != null) {
                val peers = manager.getBusinessPeers()
                val heartbeatTracker = OrderSyncTaskService.deviceHeartbeatTracker
                // Limits the tracker to the serial numbers of the peers from this round's first
                // read.
                heartbeatTracker.retainDevices(
                    peers.mapTo(LinkedHashSet<String>()) { it.profile.sn },
                )
                // isHost is compared to true, so a null value counts as not host and clears the
                // snapshot.
                val presenceSnapshot = if (localProfile.isHost == true) {
                    val communicationConfirmedSns =
                        OrderSyncTaskService.deviceHeartbeatTracker.communicationConfirmedSns()
                    // The host itself plus every peer whose communication has been confirmed.
                    val onlineSns = buildSet {
                        add(localProfile.sn)
                        // Peers are fetched again here, so the online set comes from this second
                        // read, while the heartbeats below go to the first list.
                        manager.getBusinessPeers().asSequence()
                            .map { it.profile.sn }
                            .filter { it in communicationConfirmedSns }
                            .forEach { add(it) }
                    }
                    // Null when the same online set was already published within the last 15 s.
                    OrderSyncTaskService.devicePresenceSnapshotPublisher.snapshotForRound(onlineSns, nowMs)
                } else {
                    OrderSyncTaskService.devicePresenceSnapshotPublisher.clearSnapshot()
                    null
                }
                // Each peer captures its own shop token. If none is available, only that peer's
                // heartbeat is skipped this round.
                peers.forEach { peer ->
                    val peerToken = ShopDataScope.captureTokenOrNull()
                    if (peerToken != null) {
                        val deviceControlRequestContext =
                            OrderSyncTaskService.requireControlRequestContext(
                                manager,
                                peerToken
                            )
                        // The step name is heartbeat: followed by the serial number, so each peer
                        // gets a distinct step. These steps are scheduled with a null convergence
                        // key.
                        val stepKey = "heartbeat:${peer.profile.sn}"
                        val heartbeatSteps = arrayOf<Pair<String, suspend () -> Unit>>(
                            stepKey to suspend {
                                sendDeviceHeartbeat(
                                    deviceControlRequestContext,
                                    appContext,
                                    peer,
                                    presenceSnapshot,
                                )
                            }
                        )
                        OrderSyncTaskService.scheduleRecoverySteps(
                            manager,
                            peerToken,
                            heartbeatSteps,
                            null
                        )
                    }
                }
            }
            delay(5_000L)
        }
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the scope or its other children; the
     * work runs on the IO dispatcher.
     */
    private val tasks = Logger(
        CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("OrderTerminalSweep"))
    )

    /**
     * True only for reported, non-OFFLINE orders with an unsettled status. Take-out and no-table
     * orders must also have been created within the last 48 h (172,800,000 ms), and an unparseable
     * create time still counts. For example, a take-out order created 49 h before nowMillis gives
     * false, and one created 47 h before gives true.
     */
    private fun shouldCheck(entity: OrderInfoEntity, nowMillis: Long): Boolean {
        if (!entity.reported || entity.orderMode == "OFFLINE") {
            return false
        }
        if (entity.orderStatus !in OrderLifecycleStatus.unsettledStorageValues) {
            return false
        }
        // 外卖/无桌订单创建超过 48 小时后不再检查
        if (entity.orderType == "TAKE_OUT" || entity.orderType == "NO_TABLE_IN") {
            val createAt = CoreTimeManager.parseStorageDateTimeMillis(entity.createTime)
                ?: return true
            return createAt >= nowMillis - 172_800_000L
        }
        return true
    }

    fun start(token: ShopDataScopeToken) {
        try {
            // For any mode other than LOCAL_AUTHORITY, start returns without launching anything.
            if (OrderSyncBridge.resolveOrderMutationAuthority(token) != OrderMutationAuthorityMode.LOCAL_AUTHORITY) {
                return
            }
            val database = CoreDatabaseManager.getDatabase()
            val source = OrderSyncBridge.captureBackendOrderRecoverySource(token)
            // Launched as terminalSweep, keyed by the database and source identity, with
            // source::requireCurrent and a callback that logs the failure along with the source
            // identity.
            tasks.launch(
                "terminalSweep",
                database to source.identity,
                source::requireCurrent,
                { _, e ->
                    CoreLogger.e("OrderTerminalSweep", "定时终态检查退出 source=${source.identity}", e)
                }
            ) {
                runScheduled(
                    database = database,
                    source = source,
                    delayFn = { delay(it) }
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            CoreLogger.e("OrderTerminalSweep", "定时终态检查未启动 token=$token", e)
        }
    }

    /** One sweep round over the shop's unsettled orders. */
    internal suspend fun runOnce(source: BackendOrderRecoverySource, database: CoreRoomDatabase) {
        // now is read once per round, so every order in the round, including the recheck in
        // checkTerminalStateWithTimeout, is judged against the same 48 h cutoff.
        val now = System.currentTimeMillis()
        withContext(Dispatchers.IO) {
            source.requireCurrent()
            val token = source.identity.token
            // The DAO query already filters by status. shouldCheck then applies the reported, mode
            // and age rules, and orders with a null id are dropped.
            val candidates = database.orderInfoDao()
                .getByStatuses(token.shopId, OrderLifecycleStatus.unsettledStorageValues)
                .filter { shouldCheck(it, now) }
                .mapNotNull { it.id }
            source.requireCurrent()
            // coroutineScope waits for every launch in a chunk before the next chunk starts, so at
            // most four checks run at once; 10 candidates run as chunks of 4, 4 and 2. Each check
            // catches its own non-cancellation failures, so a failing order does not cancel the
            // rest of its chunk.
            for (chunk in candidates.chunked(4)) {
                coroutineScope {
                    for (orderId in chunk) {
                        launch {
                            checkTerminalStateWithTimeout(orderId, token, source, database, now)
                        }
                    }
                }
            }
            source.requireCurrent()
            // count is the number of candidates, not the number of successful checks.
            CoreLogger.i("OrderTerminalSweep", "本轮终态检查结束 token=$token count=${candidates.size}")
        }
    }

    /**
     * delayFn is passed in so the 8 h wait can be swapped out; start passes kotlinx delay.
     */
    internal suspend fun runScheduled(
        database: CoreRoomDatabase,
        source: BackendOrderRecoverySource,
        delayFn: suspend (Long) -> Unit
    ) {
        while (currentCoroutineContext().isActive) {
            source.requireCurrent()
            // A failed round is logged and the loop keeps going. A requireCurrent failure outside
            // this try ends the loop instead.
            try {
                runOnce(source, database)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                CoreLogger.e("OrderTerminalSweep", "本轮终态检查失败 source=${source.identity}", e)
            }
            source.requireCurrent()
            // 28,800,000 ms is 8 hours, measured from the end of one round to the start of the
            // next.
            delayFn(28_800_000L)
        }
    }

    /**
     * Rereads the order because its state may have changed since the round's query. A missing
     * order, or one that no longer passes shouldCheck, is skipped without a backend call;
     * otherwise its backend facts are refreshed through an execution-bound source and the result
     * is logged.
     */
    internal suspend fun checkTerminalStateWithTimeout(
        orderId: Long,
        token: ShopDataScopeToken,
        source: BackendOrderRecoverySource,
        database: CoreRoomDatabase,
        now: Long
    ) {
        try {
            withTimeout(5_000L) {
                val executionSource = source.forExecution(currentCoroutineContext())
                executionSource.requireCurrent()
                val entity = database.orderInfoDao().getByIdForShop(orderId, token.shopId) ?: return@withTimeout
                if (!shouldCheck(entity, now)) {
                    return@withTimeout
                }
                val result = OrderApproveQueueManager.refreshBackendOrderFacts(
                    database,
                    orderId,
                    executionSource,
                    false,
                    false
                )
                CoreLogger.i(
                    "OrderTerminalSweep",
                    "终态检查结束 orderId=$orderId token=$token result=$result"
                )
            }
        } catch (e: TimeoutCancellationException) {
            currentCoroutineContext().ensureActive()
            CoreLogger.e("OrderTerminalSweep", "终态检查超时 orderId=$orderId token=$token", e)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            CoreLogger.e("OrderTerminalSweep", "终态检查失败 orderId=$orderId token=$token", e)
        }
    }
}
