/*
 * Reports changed goods inventory for a shop, either as a remote job pushed to the backend or,
 * when the backend can't be used, as an INVENTORY_CHANGED business message. enqueueOriginalReport
 * launches reportTargetWithClaim on the shared background scope, and that method lets one report
 * run per database, scope token and target key. Callers that arrive while a report is running
 * leave a trigger for one rerun. runTargetReport makes up to three passes, each loading dirty rows
 * sorted by goodsCode and handing them to reportInventoryTarget, whose verify step compares fresh
 * reloads against that same sorted list. ShopDataScope.requireUnchanged is called with the token
 * between steps.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.member.canRetryBackendProjectionFailure
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreErrorLogStore
import com.selvero.xyxpos.core.log.CoreFlowTrace
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreOnlineCapability
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.channels.Channel
import kotlin.coroutines.coroutineContext

object GoodsInventoryReportManager {
    /**
     * The SupervisorJob keeps one failed report coroutine from cancelling this scope or the other
     * reports launched in it.
     */
    val backgroundScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("GoodsInventoryReportManager"))
    private val started = AtomicBoolean(false)
    /**
     * Shared by every report; its map is read and written only inside synchronized(reportClaims)
     * in reportTargetWithClaim.
     */
    val reportClaims = InventoryReportClaimRegistry()
    val inventoryLockDispatchQueue = Channel<Unit>(Channel.UNLIMITED)

    init {
        backgroundScope.launch {
            for (snapshotRequest in inventoryLockDispatchQueue) {
                dispatchInventoryLockSnapshot()
            }
        }
    }

    private suspend fun dispatchInventoryLockSnapshot() {
        throw NullPointerException()
    }

    @JvmStatic
    fun dispatchAndReportInventoryChangedAsync(
        database: CoreRoomDatabase,
        scopeToken: ShopDataScopeToken?,
        trigger: String
    ) {
        // An explicit token wins; otherwise the current scope's token is used, and with neither
        // nothing is queued.
        val token = scopeToken ?: ShopDataScope.captureTokenOrNull() ?: return
        enqueueOriginalReport(database, token, trigger)
    }

    @JvmStatic
    internal fun enqueueOriginalReport(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        trigger: String
    ) {
        // Only an explicit true from the host-provider check lets the report go on; a null
        // provider stops it here.
        if (OrderSyncBridge.isHostProvider?.invoke() != true) return
        // Reuses the error log record already current for this flow, or opens a new one tagged
        // with the trigger, so the queued event and the later report share one record.
        val tokenSource = CoreErrorLogStore.current()
            ?: CoreErrorLogStore.create("inventory.async_sync", "trigger=$trigger", false)
        tokenSource.event("inventory.async_sync.queued", "trigger=$trigger token=$token")
        // The ThreadLocal context element sets CoreFlowTrace.active to tokenSource while the
        // launched coroutine runs, on whichever IO thread resumes it.
        backgroundScope.launch(CoreFlowTrace.active.asContextElement(tokenSource)) {
            reportTargetWithClaim(database, token, GoodsInventoryManager.eligibleSyncTarget(), trigger)
        }
    }

    /**
     * Returned only when the outbox message got a non-blank id; businessKey is the key that
     * message was sent under.
     */
    data class InventoryLanOutboxReceipt(
        val messageId: String,
        val businessKey: String
    )

    suspend fun dispatchInventoryChangedSnapshot(
        database: CoreRoomDatabase,
        trigger: String,
        expectedShopId: Long,
        scopeToken: ShopDataScopeToken?,
        savedEntities: List<GoodsInventoryEntity>
    ): InventoryLanOutboxReceipt? {
        /**
         * Unlike enqueueOriginalReport, a null provider does not stop dispatch here; only an
         * explicit false does.
         */
        if (OrderSyncBridge.isHostProvider?.invoke() == false) return null
        val shopId = ShopDataScope.currentShopIdOrNull()
        /**
         * The current shop must match the caller's shop, so rows saved for one shop are never sent
         * under another.
         */
        if (shopId == null || shopId != expectedShopId) return null
        scopeToken?.let { ShopDataScope.requireUnchanged(it) }
        if (savedEntities.isEmpty()) return null
        OrderSyncBridge.notifyInventoryChanged()
        /**
         * The schema version written into the payload and the one the batch is validated against
         * are both 4; changing one without the other would send items checked against a different
         * schema.
         */
        val payload = GoodsInventoryChangedSyncPayload(
            shopId = shopId,
            trigger = trigger,
            schemaVersion = 4,
            items = savedEntities.mapTo(ArrayList()) { entity -> entity.toChangedItem() }
                .also { snapshots ->
                    GoodsInventoryRemoteSnapshotPolicy.requireValidBatch(4, snapshots)
                }
        )
        val payloadJson = JSON.toJSONString(payload)
        /**
         * Built from the same shop, trigger and entities as the payload, prefixed with
         * inventory_changed_.
         */
        val businessKey = "inventory_changed_${
            GoodsInventoryMode.create(
                shopId = shopId,
                trigger = trigger,
                entities = savedEntities
            ).idempotencyKey
        }"
        val result = OrderSyncBridge.dispatchBusinessMessage(
            type = BusinessMessageType.INVENTORY_CHANGED,
            payload = payloadJson,
            businessKey = businessKey,
            shopId = shopId,
            scopeToken = scopeToken,
            database = database
        )
        CoreLogger.i(
            "GoodsInv",
            "inventory changed message queued trigger=$trigger persisted=${result.messageId.isNotBlank()} success=${result.successSns.size} failed=${result.failedSns.size}"
        )
        /**
         * A blank message id means nothing was stored in the outbox (the log above reports it as
         * persisted=false), so no receipt is returned.
         */
        if (result.messageId.isBlank()) return null
        return InventoryLanOutboxReceipt(result.messageId, businessKey)
    }

    suspend fun reportInventoryTarget(
        db: CoreRoomDatabase,
        trigger: String,
        token: ShopDataScopeToken,
        dirty: List<GoodsInventoryEntity>
    ): InventoryReportOutcome {
        ShopDataScope.requireUnchanged(token)
        val mode = GoodsInventoryMode.create(
            shopId = token.shopId,
            trigger = trigger,
            entities = dirty
        )
        // supervisorScope keeps a failing child of the remote operation from cancelling the
        // caller's coroutine.
        return supervisorScope {
            CoreIdempotentRemoteOperation.run(
                claim = {
                    GoodsInventoryRemoteJobPolicy.claim(
                        mode = mode,
                        dirtyRecords = dirty,
                        db = db,
                        direction = CoreRemoteJobDirection.OUTBOUND,
                        resourceId = "inventory:${token.shopId}:${mode.trigger}"
                    )
                },
                onBusy = {
                    InventoryReportOutcome.RETRY
                },
                block = block@{ job ->
                    val latestEntities = reloadDirty(db, token, dirty)
                    // The rows were already cleared by another path, so there is nothing to push.
                    if (latestEntities.isEmpty()) return@block InventoryReportOutcome.CONFIRMED
                    // Rows edited since the job was claimed refresh the job's records, so the
                    // remote job carries the latest values.
                    if (latestEntities != job.targetRecords) {
                        GoodsInventoryRemoteJobPolicy.refresh(
                            job = job,
                            source = latestEntities,
                            db = db
                        )
                    }
                    GoodsInventoryRemoteJobPolicy.toRemoteJob(
                        job = job,
                        latestRecords = latestEntities,
                        token = token,
                        trigger = trigger
                    ).let { remoteJob ->
                        inventoryRemoteJobScheduler.push(remoteJob, db)
                    }
                },
                verify = {
                    val currentDirty = reloadDirty(db, token, dirty)
                    if (currentDirty.isEmpty()) {
                        // Nothing left dirty means the push was applied. A dirty set that differs
                        // from the one reported, or a scope token that no longer matches, asks for
                        // another pass. The same set under the same token is still pending.
                        InventoryReportOutcome.CONFIRMED
                    } else if (currentDirty != dirty) {
                        InventoryReportOutcome.RETRY
                    } else if (ShopDataScope.captureTokenOrNull() != token) {
                        InventoryReportOutcome.RETRY
                    } else {
                        InventoryReportOutcome.WAITING
                    }
                }
            )
        }.also { outcome ->
            CoreLogger.i(
                "GoodsInv",
                "inventory report finish trigger=$trigger entities=${dirty.size} success=$outcome"
            )
        }
    }

    /** The rows of [dirty] that are still dirty now, read again, in the same order. */
    private fun reloadDirty(
        db: CoreRoomDatabase,
        token: ShopDataScopeToken,
        dirty: List<GoodsInventoryEntity>
    ): List<GoodsInventoryEntity> {
        // Loads the dirty rows with a null target, keeps those whose goodsCode was in dirty, and
        // sorts by goodsCode to match runTargetReport's order, so list equality compares row for
        // row.
        val codes = dirty.mapTo(HashSet()) { it.goodsCode }
        return GoodsInventoryManager.loadDirtyEntities(db, token, null)
            .filter { it.goodsCode in codes }
            .sortedBy { it.goodsCode }
    }

    /**
     * 同一目标只允许一个上报；已有上报时只记下新的触发，结束后若仍在同一店铺上下文则用该触发再跑一次。
     */
    private suspend fun reportTargetWithClaim(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        target: InventoryReportTarget,
        trigger: String
    ): InventoryReportOutcome {
        // Key is database, token and target. When a report for that key is running, the new
        // trigger overwrites any earlier pending one, so only the latest is rerun, and this call
        // returns WAITING at once.
        val claim = synchronized(reportClaims) {
            val key = InventoryReportClaimRegistry.Key(database, token, target)
            val existing = reportClaims.map[key]
            if (existing != null) {
                existing.rerunTrigger = trigger
                null
            } else {
                InventoryReportClaimRegistry.Claim(key).also { reportClaims.map[key] = it }
            }
        } ?: return InventoryReportOutcome.WAITING
        return try {
            runTargetReport(
                db = database,
                token = token,
                target = target,
                trigger = trigger
            )
        } catch (cancelled: CancellationException) {
            // Rethrows if this coroutine itself was cancelled; a cancellation raised inside the
            // report while this coroutine is still active becomes RETRY.
            coroutineContext.ensureActive()
            CoreLogger.e(
                "GoodsInv",
                "库存目标单轮取消，保留责任 token=$token target=$target",
                cancelled
            )
            InventoryReportOutcome.RETRY
        } catch (error: Exception) {
            CoreLogger.e(
                "GoodsInv",
                "库存目标原来源失败，保留责任 token=$token target=$target",
                error
            )
            InventoryReportOutcome.FAILED
        } finally {
            // Runs on every exit path so the key is freed even after a failure; release hands back
            // any trigger recorded while the report ran.
            val rerunTrigger = reportClaims.release(claim)
            if (rerunTrigger != null &&
                coroutineContext.isActive &&
                ShopDataScope.captureTokenOrNull() == token
            ) {
                // The rerun gets a fresh claim through the same method, so a trigger that arrives
                // during the rerun is queued again rather than lost.
                backgroundScope.launch {
                    reportTargetWithClaim(database, token, target, rerunTrigger)
                }
            }
        }
    }

    /**
     * 单个库存目标最多执行三轮；RETRY 时指数退避后重试，本轮确认后若又出现新的脏数据则继续下一轮。
     */
    suspend fun runTargetReport(
        db: CoreRoomDatabase,
        token: ShopDataScopeToken,
        target: InventoryReportTarget,
        trigger: String
    ): InventoryReportOutcome {
        // Returned after the loop when all three passes end with RETRY or with new dirty rows.
        var lastOutcome = InventoryReportOutcome.WAITING
        repeat(3) { attempt ->
            ShopDataScope.requireUnchanged(token)
            // Rechecked on every pass, so a host-provider change between passes ends the loop with
            // WAITING.
            if (OrderSyncBridge.isHostProvider?.invoke() != true) return InventoryReportOutcome.WAITING
            val dirty = GoodsInventoryManager.loadDirtyEntities(db, token, target)
                .sortedBy { it.goodsCode }
            if (dirty.isEmpty()) return InventoryReportOutcome.CONFIRMED
            // Offline, the dirty rows go out as a business message and the pass ends WAITING
            // instead of pushing to the backend.
            if (!CoreOnlineCapability.canUseBackend()) {
                dispatchInventoryChangedSnapshot(db, trigger, token.shopId, token, dirty)
                return InventoryReportOutcome.WAITING
            }
            lastOutcome = try {
                reportInventoryTarget(db, trigger, token, dirty)
            } catch (cancelled: CancellationException) {
                // Same rule as in reportTargetWithClaim: own cancellation propagates, while a
                // cancellation raised inside the report becomes RETRY.
                coroutineContext.ensureActive()
                CoreLogger.e("GoodsInv", "库存目标操作取消 token=$token target=$target entities=$dirty", cancelled)
                InventoryReportOutcome.RETRY
            } catch (error: Exception) {
                // If this call throws, the exception leaves the catch instead of being mapped to
                // an outcome.
                ShopDataScope.requireUnchanged(token)
                CoreLogger.e("GoodsInv", "库存目标上报失败 token=$token target=$target entities=$dirty", error)
                // Only errors that canRetryBackendProjectionFailure accepts are retried; any other
                // error ends the pass as FAILED.
                if (canRetryBackendProjectionFailure(error)) {
                    InventoryReportOutcome.RETRY
                } else {
                    InventoryReportOutcome.FAILED
                }
            }
            ShopDataScope.requireUnchanged(token)
            if (lastOutcome == InventoryReportOutcome.RETRY) {
                // attempt counts from 0, so the third RETRY (attempt 2) gives failures 3 and
                // returns without a delay.
                val failures = attempt + 1
                if (failures >= 3) {
                    CoreLogger.w(
                        "GoodsInv",
                        "库存目标达到单轮上限，保留原责任 token=$token target=$target entities=$dirty passes=3"
                    )
                    return lastOutcome
                }
                require(failures > 0) { "连续失败次数必须大于 0" }
                // Doubles from 500 ms and is capped at 2000 ms: attempt 0 waits 500 ms and attempt
                // 1 waits 1000 ms. With three passes the cap of 2000 ms is never reached.
                val retryDelay = ((1L shl minOf(attempt, 10)) * 500L).coerceAtMost(2000L)
                CoreLogger.w(
                    "GoodsInv",
                    "库存目标独立退避 token=$token target=$target entities=$dirty delayMs=$retryDelay"
                )
                delay(retryDelay)
                return@repeat
            }
            // WAITING and FAILED end the loop at once; only CONFIRMED goes on to look for rows
            // dirtied during the push.
            if (lastOutcome != InventoryReportOutcome.CONFIRMED) return lastOutcome
            // Reloaded in the same goodsCode order as dirty, so the equality check below compares
            // rows position by position.
            val latestDirty = GoodsInventoryManager.loadDirtyEntities(db, token, target)
                .sortedBy { it.goodsCode }
            if (latestDirty.isEmpty()) return lastOutcome
            // The same rows still dirty after a confirmation means nothing changed, so the loop
            // stops instead of pushing them again. Different rows fall through to the next pass.
            if (latestDirty == dirty) {
                CoreLogger.w(
                    "GoodsInv",
                    "库存目标没有新进展，保留责任 token=$token target=$target entities=$dirty"
                )
                return InventoryReportOutcome.WAITING
            }
        }
        // Reached only when the third pass ended CONFIRMED with new dirty rows; lastOutcome is
        // then CONFIRMED.
        CoreLogger.w(
            "GoodsInv",
            "库存目标新版本达到单轮上限，等待下次真实触发 token=$token target=$target"
        )
        return lastOutcome
    }

}
