package com.selvero.xyxpos.core.data.order

import com.elvishew.xlog.Logger
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.CoreTimeManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

internal object OrderTerminalStateSweep {
    private val tasks = Logger(
        CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("OrderTerminalSweep"))
    )

    private fun shouldCheck(entity: OrderInfoEntity, nowMillis: Long): Boolean {
        if (!entity.reported || entity.orderMode == "OFFLINE") {
            return false
        }
        if (entity.orderStatus !in OrderLifecycleStatus.unsettledStorageValues) {
            return false
        }
        // 外卖/无桌订单创建超过 48 小时后不再检查
        if (entity.orderType == "TAKE_OUT" || entity.orderType == "NO_TABLE_IN") {
            // An unparseable creation time keeps the order in the sweep.
            val createAt = CoreTimeManager.parseStorageDateTimeMillis(entity.createTime)
                ?: return true
            // 172,800,000 ms is 48 × 3,600,000, so an order created 49 hours before now is
            // skipped.
            return createAt >= nowMillis - 172_800_000L
        }
        return true
    }

    fun start(token: ShopDataScopeToken) {
        try {
            if (OrderSyncBridge.resolveOrderMutationAuthority(token) != OrderMutationAuthorityMode.LOCAL_AUTHORITY) {
                return
            }
            val database = CoreDatabaseManager.getDatabase()
            val source = OrderSyncBridge.captureBackendOrderRecoverySource(token)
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

    internal suspend fun runScheduled(
        database: CoreRoomDatabase,
        source: BackendOrderRecoverySource,
        delayFn: suspend (Long) -> Unit
    ) {
        while (currentCoroutineContext().isActive) {
            source.requireCurrent()
            try {
                // Taken once per round so the filter and each per-order recheck use the same
                // 48-hour cutoff.
                val now = System.currentTimeMillis()
                withContext(Dispatchers.IO) {
                    source.requireCurrent()
                    val token = source.identity.token
                    val candidates = database.orderInfoDao()
                        .getByStatuses(token.shopId, OrderLifecycleStatus.unsettledStorageValues)
                        .filter { shouldCheck(it, now) }
                        .mapNotNull { it.id }
                    source.requireCurrent()
                    // coroutineScope waits for all four launches before the next chunk starts, so
                    // at most four checks run at once, each capped at 5 s.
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
                    CoreLogger.i("OrderTerminalSweep", "本轮终态检查结束 token=$token count=${candidates.size}")
                }
            } catch (e: CancellationException) {
                // Rethrown so the generic catch below never swallows cancellation.
                throw e
            } catch (e: Exception) {
                CoreLogger.e("OrderTerminalSweep", "本轮终态检查失败 source=${source.identity}", e)
            }
            // This call and the one at the loop top sit outside the try, so an exception from them
            // ends the loop rather than being logged.
            source.requireCurrent()
            // 28,800,000 ms is 8 hours; a failed round waits the same interval.
            delayFn(28_800_000L)
        }
    }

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
                // The order is re-read and re-filtered because its status may have changed since
                // the candidate list was built.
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
            // Only a timeout of this order's own check is logged here; if the enclosing job was
            // cancelled meanwhile, this rethrows instead.
            currentCoroutineContext().ensureActive()
            CoreLogger.e("OrderTerminalSweep", "终态检查超时 orderId=$orderId token=$token", e)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            CoreLogger.e("OrderTerminalSweep", "终态检查失败 orderId=$orderId token=$token", e)
        }
    }

}
