/*
 * Replays pending order outbox events for one shop while holding the recovery session's mutex, and
 * stops when the ledger runs out of rows or an event or scan budget is used up. Rows come from
 * SyncEventLedger in pages, and the last row of each page becomes the read position for the next
 * query. Events that pass the filters go through restore, fence signing and send, and each failure
 * is routed to a retry or a needs-review mark. The session cursor is saved as the loop goes, so a
 * later round that is not a connection recovery resumes from it. The caller owns
 * attemptedEventIds, scannedRows and outcome, and this function mutates them as its result.
 */
package com.selvero.xyxpos.sync.order

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderSyncSnapshotIncompleteException
import com.selvero.xyxpos.core.data.sync.SyncEventLedger
import com.selvero.xyxpos.core.data.sync.SyncOutboxEntity
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.log.CoreRecoveryTrace
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.core.SyncLeaderFenceRejectedException
import com.selvero.xyxpos.sync.core.SyncLeaderFenceRejection
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import com.selvero.xyxpos.core.util.XLog
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield
import org.json.JSONArray
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref

/**
 * 在恢复会话的互斥锁内，按事件预算和扫描预算逐条重放待发送的订单 outbox 事件，
 * 并把本轮结果（round_finished / budget_exhausted）写入 [outcome]。
 */
internal suspend fun recoverOrderTaskOutbox(
    recoverySession: OrderOutboxRecoverySession,
    originalRequest: DeviceControlRequestContext,
    trace: CoreRecoveryTrace?,
    request: DeviceControlRequestContext,
    connectionRecovered: Boolean,
    attemptedEventIds: LinkedHashSet<String>,
    scannedRows: Ref.IntRef,
    database: CoreRoomDatabase,
    outcome: Ref.ObjectRef<String?>,
    manager: MasterSlaveSyncManager,
    currentConfig: SyncLocalDeviceConfig,
    originalFence: SyncLeaderFenceToken?,
) {
    // The context is captured once so that the lambda can check cancellation without being a
    // suspend function itself, which lets it be handed to recoverOrderMutationOutboxEvent.
    val recoveryContext = coroutineContext
    // 每一步之前确认协程与原始请求仍然有效
    val maintenanceStep: () -> Unit = {
        OrderSyncTaskService.ensureRequestActive(recoveryContext, originalRequest)
    }
    // The check runs once before waiting on the mutex and again after acquiring it, because the
    // request may have ended while another recovery held the lock.
    maintenanceStep()
    recoverySession.mutex.withLock {
        maintenanceStep()
        trace?.event("order_outbox_recovery_enter")
        val shopToken = request.token
        // On a recovered connection the largest Long is passed to the ledger query as the current
        // time, so no row timestamp can be later than it.
        val operationNowMs = if (connectionRecovered) Long.MAX_VALUE else System.currentTimeMillis()
        if (connectionRecovered) {
            // A recovered connection discards the saved position so that the scan restarts from
            // the first pending row.
            recoverySession.cursor = null
        }
        // A recovered connection gets a full pass of 32 events and 256 rows; an ordinary round
        // gets 2 events and 16 rows.
        val eventBudget = if (connectionRecovered) 32 else 2
        val scanBudget = if (connectionRecovered) 256 else 16
        var readAfter: SyncOutboxEntity? = if (connectionRecovered) null else recoverySession.cursor
        // Both counters belong to the caller and may already be non-zero. With the ordinary
        // budgets, two pages of 10 rows bring scannedRows to 10 and then 20, and the loop ends
        // after the second page even if fewer than 2 events were attempted.
        while (attemptedEventIds.size < eventBudget && scannedRows.element < scanBudget) {
            val rows = SyncEventLedger.pendingOutgoingByEventType(
                database,
                shopToken,
                readAfter,
                operationNowMs,
            )
            maintenanceStep()
            // An empty page ends the scan and clears the cursor, so the next round starts from the
            // beginning.
            if (rows.isEmpty()) {
                recoverySession.cursor = null
                break
            }
            // The last row of this page is passed as readAfter to the next query.
            readAfter = rows.last()
            scannedRows.element += rows.size
            // Only the remaining event budget is offered, for example 2 - 1 = 1 when one event was
            // already attempted this round.
            val eventIds = XLog.nextRecoveryEventIds(
                rows.map { row -> row.eventId },
                attemptedEventIds,
                eventBudget - attemptedEventIds.size,
            )
            // If no id is chosen from this page, the cursor still advances past it and the loop
            // moves on to the next page.
            if (eventIds.isEmpty()) {
                recoverySession.cursor = readAfter
                yield()
                continue
            }
            // Any id returned by nextRecoveryEventIds that has no row in this page is skipped by
            // the lookup below.
            val latestOutboxEventsByEventId = rows.associateBy { row -> row.eventId }
            for (eventId in eventIds) {
                val latestOutboxEvent = latestOutboxEventsByEventId[eventId] ?: continue
                // The cursor is set before the attempt, so an event that fails or is skipped is
                // still where a resumed round continues from.
                recoverySession.cursor = latestOutboxEvent
                try {
                    OrderSyncTaskService.awaitOrderPublicationPagePriority()
                    maintenanceStep()
                    trace?.body("event_attempt", latestOutboxEvent.toString())
                    // This is a plain substring check on the raw JSON. Such events are counted as
                    // attempted before the call, so a failure inside it still uses up budget.
                    if (latestOutboxEvent.payloadJson.contains("\"taskType\":\"order_mutation_v1\"")) {
                        attemptedEventIds += eventId
                        OrderSyncTaskService.recoverOrderMutationOutboxEvent(
                            database,
                            manager,
                            latestOutboxEvent,
                            currentConfig,
                            shopToken,
                            maintenanceStep,
                        )
                        maintenanceStep()
                        continue
                    }
                    // Events that wait for offline peers, like those refused by the retry window
                    // below, are not added to attemptedEventIds, so they use scan budget but not
                    // event budget.
                    if (
                        OrderSyncTaskService.shouldAwaitOfflineOrderRecipients(
                            latestOutboxEvent,
                            manager,
                            currentConfig,
                            shopToken,
                        )
                    ) {
                        CoreLogger.i(
                            "OrderSyncTaskService",
                            "order outbox waiting for peer" +
                                " eventId=${latestOutboxEvent.eventId}" +
                                " orderId=${latestOutboxEvent.aggregateId}" +
                                " targets=${latestOutboxEvent.targetSnsJson}" +
                                " acknowledged=${latestOutboxEvent.acknowledgedSnsJson}",
                        )
                        continue
                    }
                    // targetSnsJson must be a JSON array of strings, for example ["A","B"] becomes
                    // [A, B]. A malformed value throws a JSONException, which the catch below
                    // records as an attempt.
                    val targetSnIds = JSONArray(latestOutboxEvent.targetSnsJson)
                        .let { array -> List(array.length(), array::getString) }
                    val orderRetryWindow = OrderSyncTaskService.orderRetryWindow
                    // The key joins shop and event, so shopId 7 with eventId e1 gives "7:e1", and
                    // it is both the retry-window key and the key removed on completion.
                    val replayKey = "${latestOutboxEvent.shopId}:${latestOutboxEvent.eventId}"
                    val replayState = orderRetryWindow.tryBegin(replayKey, targetSnIds.toSet())
                    // A false result from tryBegin skips the event without counting it as
                    // attempted.
                    if (!replayState) {
                        continue
                    }
                    val isLastAttempt = orderRetryWindow.isLastAttempt(replayKey)
                    if (isLastAttempt) {
                        CoreLogger.w(
                            "OrderSyncTaskService",
                            "last automatic order replay in connection round; original outbox retained event=$latestOutboxEvent",
                        )
                    }
                    attemptedEventIds += eventId
                    // runCatching would also capture coroutine cancellation, so onFailure rethrows
                    // it to keep cancellation propagating.
                    val restoredIntent = runCatching {
                        OrderSyncTaskService.restoreFrozenOrderSyncIntent(
                            latestOutboxEvent,
                            currentConfig,
                            shopToken,
                        )
                    }.onFailure { error -> if (error is CancellationException) throw error }
                    val restoreError = restoredIntent.exceptionOrNull()
                    // A payload that cannot be restored is marked for review under
                    // ORDER_OUTBOX_INVALID; a blank error message is replaced by a fixed text.
                    if (restoreError != null) {
                        maintenanceStep()
                        SyncEventLedger.markOutgoingNeedsReview(
                            database,
                            shopToken,
                            latestOutboxEvent.eventId,
                            shopToken.shopId,
                            "ORDER_OUTBOX_INVALID",
                            restoreError.message.orEmpty().ifBlank { "order outbox payload invalid" },
                        )
                        CoreLogger.e(
                            "OrderSyncTaskService",
                            "order outbox quarantined eventId=${latestOutboxEvent.eventId}",
                            restoreError,
                        )
                        continue
                    }
                    val recoveredIntent = restoredIntent.getOrThrow()
                    val signedPlan = runCatching {
                        maintenanceStep()
                        // A missing fence is turned into a fence rejection, so it takes the
                        // retry-with-backoff path instead of review.
                        val leaderFence = originalFence
                            ?: throw SyncLeaderFenceRejectedException(SyncLeaderFenceRejection.MASTER_UNAVAILABLE)
                        OrderSyncTaskService.signFrozenOrderSyncIntent(leaderFence, recoveredIntent)
                    }.onFailure { error -> if (error is CancellationException) throw error }
                    val signError = signedPlan.exceptionOrNull()
                    if (signError != null) {
                        maintenanceStep()
                        // Only fence rejections are retried; any other signing error is sent to
                        // review under ORDER_OUTBOX_FENCE_INVALID.
                        val disposition = if (signError is SyncLeaderFenceRejectedException) {
                            OrderSyncOutboxRecoveryDisposition.RETRY_WITH_BACKOFF
                        } else {
                            OrderSyncOutboxRecoveryDisposition.NEEDS_REVIEW
                        }
                        when (disposition) {
                            OrderSyncOutboxRecoveryDisposition.RETRY_WITH_BACKOFF -> {
                                SyncEventLedger.scheduleOutgoingRetry(
                                    shopToken.shopId,
                                    database,
                                    shopToken,
                                    latestOutboxEvent.eventId,
                                )
                                CoreLogger.w(
                                    "OrderSyncTaskService",
                                    "order outbox waiting for leader lease" +
                                        " eventId=${latestOutboxEvent.eventId}" +
                                        " reason=${signError.message.orEmpty()}",
                                )
                            }
                            OrderSyncOutboxRecoveryDisposition.NEEDS_REVIEW -> {
                                SyncEventLedger.markOutgoingNeedsReview(
                                    database,
                                    shopToken,
                                    latestOutboxEvent.eventId,
                                    shopToken.shopId,
                                    "ORDER_OUTBOX_FENCE_INVALID",
                                    signError.message.orEmpty()
                                        .ifBlank { "order outbox fence cannot be recovered safely" },
                                )
                                CoreLogger.e(
                                    "OrderSyncTaskService",
                                    "order outbox fence quarantined eventId=${latestOutboxEvent.eventId}",
                                    signError,
                                )
                            }
                        }
                        continue
                    }
                    val frozenOxSyncTaskPlan = signedPlan.getOrThrow()
                    val sendResult = runCatching {
                        val frozenOrderId = frozenOxSyncTaskPlan.orderId
                        OrderSyncTaskService.sendOrderByDeviceRole(
                            database,
                            manager,
                            frozenOrderId,
                            shopToken,
                            frozenOxSyncTaskPlan,
                        )
                    }.onFailure { error -> if (error is CancellationException) throw error }
                    val sendError = sendResult.exceptionOrNull()
                    if (sendError == null) {
                        val attemptResult = sendResult.getOrThrow()
                        maintenanceStep()
                        // Only a completed send clears the replay key, and the removal is done
                        // while holding the window's monitor. An incomplete send is only logged,
                        // and its entry stays in the window.
                        if (attemptResult.completed) {
                            synchronized(orderRetryWindow) {
                                orderRetryWindow.map.remove(replayKey)
                            }
                        } else {
                            CoreLogger.w(
                                "OrderSyncTaskService",
                                "order outbox remains incomplete eventId=${latestOutboxEvent.eventId}" +
                                    " retryable=${attemptResult.retryable} reason=${attemptResult.message}",
                            )
                        }
                        continue
                    }
                    if (sendError is CancellationException) throw sendError
                    maintenanceStep()
                    // An incomplete snapshot is marked for review; any other send error schedules
                    // a retry of the already signed plan.
                    if (sendError is OrderSyncSnapshotIncompleteException) {
                        SyncEventLedger.markOutgoingNeedsReview(
                            database,
                            shopToken,
                            latestOutboxEvent.eventId,
                            shopToken.shopId,
                            "ORDER_SNAPSHOT_INCOMPLETE",
                            sendError.message.orEmpty(),
                        )
                    } else {
                        OrderSyncTaskService.schedulePreparedOrderRetry(
                            database,
                            frozenOxSyncTaskPlan,
                            shopToken,
                        )
                    }
                    CoreLogger.e(
                        "OrderSyncTaskService",
                        "order outbox recovery failed eventId=${latestOutboxEvent.eventId}",
                        sendError,
                    )
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Any other exception still counts the event as attempted, so a row that keeps
                    // failing cannot hold the loop on its event budget.
                    attemptedEventIds += eventId
                    CoreLogger.e(
                        "OrderSyncTaskService",
                        "订单 Outbox 单项恢复失败 shopId=${shopToken.shopId} raw=${JSON.toJSONString(latestOutboxEvent)}",
                        error,
                    )
                    maintenanceStep()
                }
            }
            // Each page ends with a yield, so a long scan gives other coroutines a chance to run
            // while the mutex is held.
            yield()
        }
        // This is the loop's own condition, so round_finished is reported only when the loop left
        // through an empty page with both budgets unused. Running out of either budget, including
        // starting with one already spent, reports budget_exhausted.
        outcome.element = if (attemptedEventIds.size < eventBudget && scannedRows.element < scanBudget) {
            "round_finished"
        } else {
            "budget_exhausted"
        }
    }
}
