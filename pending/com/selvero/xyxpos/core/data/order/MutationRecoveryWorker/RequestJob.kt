package com.selvero.xyxpos.core.data.order.MutationRecoveryWorker

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.MutationRecoveryWorker
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class RequestJob(
    private val owner: MutationRecoveryWorker,
    private val token: ShopDataScopeToken,
    private val database: CoreRoomDatabase,
    private val claim: Claim,
    private val origin: Origin
) {
    /**
     * Runs the recovery until a replay succeeds with no pending wakeup, the retries run out, or
     * the token changes.
     */
    suspend fun run(scope: CoroutineScope) {
        val context = coroutineContext
        // Stops this recovery once the shop scope no longer holds the token.
        val consumer = scope.launch {
            ShopDataScope.awaitTokenChange(token)
            // Cancels the coroutine running this method, not the watcher's own scope.
            context.cancel()
        }
        try {
            // Passed into the replay so it can stop partway once the token changes or the run is
            // cancelled.
            val stillCurrent = { context.isActive && ShopDataScope.captureTokenOrNull() == token }
            // This makes one more attempt than there are delays. With 3 delays, attempts 0..3 run
            // 4 times, and the last has no wait.
            for (attempt in 0..owner.permissionInfoList.size) {
                scope.ensureActive()
                if (ShopDataScope.captureTokenOrNull() != token) {
                    return
                }
                val retry = try {
                    owner.queriesPackageList(database, token, stillCurrent)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    owner.activityInfoList(token, e)
                    false
                }
                scope.ensureActive()
                if (ShopDataScope.captureTokenOrNull() != token) {
                    return
                }
                // A successful replay with no pending wakeup releases the claim.
                val finished = synchronized(owner.applicationInfo) {
                    // tryReceive also consumes a pending wakeup. If one was pending, the loop
                    // replays again without waiting.
                    if (retry && claim.wakeups.tryReceive().isFailure) {
                        // This removes the entry only if it still holds this claim, not a newer
                        // one.
                        if (owner.applicationInfo[origin] === claim) {
                            owner.applicationInfo.remove(origin)
                        }
                        true
                    } else {
                        false
                    }
                }
                if (finished) {
                    return
                }
                // Retries are used up. The claim is dropped and any wakeup is checked under the
                // same lock.
                if (attempt == owner.permissionInfoList.size) {
                    owner.serviceInfoList(token)
                    val idle = synchronized(owner.applicationInfo) {
                        if (owner.applicationInfo[origin] === claim) {
                            owner.applicationInfo.remove(origin)
                        }
                        claim.wakeups.tryReceive().isFailure
                    }
                    // A wakeup arrived meanwhile, so start a fresh request.
                    if (!idle) {
                        owner.request(database, token)
                    }
                    return
                }
                // Only failures wait. A success with a pending wakeup retries immediately.
                if (!retry) {
                    // Wait for the delay or an earlier wakeup before the next attempt.
                    withTimeoutOrNull(owner.permissionInfoList[attempt]) {
                        claim.wakeups.receive()
                    }
                }
            }
        } finally {
            // This runs on success, early return, failure and cancellation alike.
            release(consumer)
        }
    }

    private fun release(consumer: Job) {
        consumer.cancel()
        synchronized(owner.applicationInfo) {
            if (owner.applicationInfo[origin] === claim) {
                owner.applicationInfo.remove(origin)
            }
        }
        // The channel is closed only after the claim leaves the map.
        claim.wakeups.close()
    }
}
