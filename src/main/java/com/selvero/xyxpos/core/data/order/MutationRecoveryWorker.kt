package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs a recovery block for one (database, shop scope) at a time. A request while a run is
 * claimed only leaves a wakeup for that run; otherwise it claims the pair and launches a
 * [RequestJob] in [scope], which retries with the delays of [permissionInfoList].
 * [databaseKey] and [tokenKey] decide when two requests stand for the same claim.
 */
class MutationRecoveryWorker(
    private val scope: CoroutineScope,
    private val block: suspend (CoreRoomDatabase, ShopDataScopeToken, () -> Unit) -> Any?,
    private val databaseKey: (CoreRoomDatabase) -> Any = { it },
    private val tokenKey: (ShopDataScopeToken) -> Any = { it },
) {
    /** Backoff delays in milliseconds between failed attempts. */
    val permissionInfoList: List<Long> = listOf(1_000L, 5_000L, 30_000L)

    /** Claimed runs by origin; guarded by synchronizing on the map itself. */
    val applicationInfo = LinkedHashMap<Origin, Claim>()

    fun request(database: CoreRoomDatabase, token: ShopDataScopeToken) {
        val origin = Origin(database, token)
        val claim = synchronized(applicationInfo) {
            val running = applicationInfo.entries.firstOrNull { (claimed, _) ->
                databaseKey(claimed.database) == databaseKey(database) && tokenKey(claimed.token) == tokenKey(token)
            }
            if (running != null) {
                // The running job replays once more before it lets the claim go.
                running.value.wakeups.trySend(Unit)
                return
            }
            Claim().also { applicationInfo[origin] = it }
        }
        scope.launch {
            RequestJob(this@MutationRecoveryWorker, token, database, claim, origin).run(this)
        }
    }

    /**
     * One replay. Returns false when the block reports that work remains; the hint throws once
     * the run is no longer current, so the block stops partway.
     */
    suspend fun queriesPackageList(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        stillCurrent: () -> Boolean,
    ): Boolean {
        val hint = {
            if (!stillCurrent()) throw CancellationException("recovery scope changed shopId=${token.shopId}")
        }
        hint()
        return block(database, token, hint) != false
    }

    fun activityInfoList(token: ShopDataScopeToken, error: Exception) {
        CoreLogger.e(
            "MutationRecovery",
            "recovery attempt failed shopId=${token.shopId} generation=${token.generation}",
            error,
        )
    }

    fun serviceInfoList(token: ShopDataScopeToken) {
        CoreLogger.w(
            "MutationRecovery",
            "recovery retries used up shopId=${token.shopId} generation=${token.generation}",
        )
    }

    /**
     * The conflated channel keeps at most one pending wakeup, so any number of wakeups sent before a
     * receive count as one.
     */
    class Claim {
        val wakeups = Channel<Unit>(Channel.CONFLATED)
    }

    /**
     * Data-class key: the same database and token share one claim entry.
     */
    data class Origin(
        val database: CoreRoomDatabase,
        val token: ShopDataScopeToken
    )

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
                            !retry && claim.wakeups.tryReceive().isFailure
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
}
