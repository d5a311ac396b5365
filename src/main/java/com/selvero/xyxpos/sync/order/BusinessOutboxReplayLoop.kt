/*
 * Each round checks readiness, recovers pending KDS notices and replays pending outbox messages.
 * It then picks a wait and sleeps on the wakeup signal until that time passes or someone signals.
 * Before the first round it reads the database on the IO dispatcher, waits for the startup frame
 * gate and then waits another seven seconds.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.app.CoreFirstFrameGate
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.kds.KdsOrderNoticeProducer
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.message.BusinessOutboxReplayResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 业务 outbox 的后台补偿循环。
 *
 * 单轮重放异常只记录日志，while(true) 负责下一轮；取消异常必须重新抛出。
 * 当前没有可服务对端时以 60 秒慢速等待，禁止空转。
 */
internal suspend fun OrderSyncTaskService.replayBusinessOutboxUntilCancelled() {
    // Reads the database property on the IO dispatcher and drops the value, so any work this
    // access triggers runs there and not on the caller's thread.
    withContext(Dispatchers.IO) {
        CoreDatabaseManager.database
    }
    CoreFirstFrameGate.awaitStartupDestinationFrame()
    delay(7_000)
    var acknowledgedInRound = 0
    var localBacklogDelayMillis = 5_000L
    while (true) {
        // A null syncManager gives null, and null == true is false, so the service counts as not
        // ready.
        val readyToReplay = syncManager?.let {
            it.latestRoleDecision?.ready == true &&
                ShopDataScope.currentShopIdOrNull() != null &&
                it.getBusinessPeers().isNotEmpty()
        } == true
        val replayResult = if (readyToReplay) {
            try {
                // A new shop scope token is captured on each round, so recovery uses the shop that
                // is current at that moment.
                val token = ShopDataScope.captureToken()
                KdsOrderNoticeProducer.recoverPending(
                    database = CoreDatabaseManager.database,
                    token = token
                )
                businessMessageManager.replayPendingMessagesWithResult()
            } catch (exception: Throwable) {
                if (exception is CancellationException) {
                    throw exception
                }
                CoreLogger.e("OrderSyncTaskService", "periodic business outbox replay failed", exception)
                // A failed round counts as zero acks with no more pages, so it goes into the
                // backoff branch.
                BusinessOutboxReplayResult(0, 0, false)
            }
        } else {
            BusinessOutboxReplayResult(0, 0, false)
        }
        acknowledgedInRound += replayResult.acknowledgedCount
        // 还有分页时快速续传；本轮有确认时回到基础间隔；否则指数退避，上限 60 秒
        val waitMillis = when {
            !readyToReplay -> 60_000L
            replayResult.hasMorePages -> 250L
            acknowledgedInRound > 0 -> 5_000L
            else -> (localBacklogDelayMillis.coerceIn(5_000L, 60_000L) * 2).coerceAtMost(60_000L)
        }
        // The backoff state changes only once the pages run out. Empty rounds go 10s, 20s, 40s,
        // then 60s. After a not-ready round the state is 60000, so the next empty round waits
        // min(120000, 60000) = 60000.
        if (!replayResult.hasMorePages) {
            localBacklogDelayMillis = waitMillis
            acknowledgedInRound = 0
        }
        // Returns true when woken early, which clears the ack count and the backoff.
        if (businessOutboxReplayWakeup.await(waitMillis)) {
            // 被主动唤醒：请求重启重放，并把退避归零
            businessMessageManager.replayRestartRequested.set(true)
            acknowledgedInRound = 0
            localBacklogDelayMillis = 5_000L
        }
    }
}
