/*
 * Runs startup cache warmup on a shared supervisor scope. warmLocalBusinessSnapshot builds the
 * local business snapshot on one background thread and then completes startupPreparationReady,
 * which releases the staff load that prewarm schedules once. lanOperationalPrefetch waits for an
 * idle page transition, then fetches desk data and then desk status, checking the shop token
 * between steps. Failures are logged while cancellation is rethrown.
 */
package com.selvero.xyxpos.core.cache

import android.os.SystemClock
import com.selvero.xyxpos.core.app.CorePageTransitionGate
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.ad.ui.AdMainActivityOnResume
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.core.util.requestLatestDeskStatusSnapshot
import kotlinx.coroutines.launch
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors

object CoreCacheWarmupCoordinator {

    /**
     * SupervisorJob keeps one failed warmup coroutine from cancelling the others launched on this
     * scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("CoreCacheWarmupCoordinator"))
    /**
     * One daemon thread, so snapshot runs execute one at a time.
     */
    val businessWarmupDispatcher = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "core-business-warmup").apply { isDaemon = true }
    }.asCoroutineDispatcher()
    val scheduleLock = Any()
    /**
     * Completed after the first snapshot that finishes normally; later complete calls have no
     * effect.
     */
    val startupPreparationReady = CompletableDeferred<Unit>()
    var earlyStaffSnapshotJob: Job? = null

    // Prefetches LAN desk data and desk status for the given shop scope.
    val lanOperationalPrefetch = Logger.Builder(scope) { token: ShopDataScopeToken ->
        try {
            CorePageTransitionGate.awaitTransitionIdle()
            ShopDataScope.requireUnchanged(token)
            requestLatestDeskDataFromMasterWhenNeeded()
            ShopDataScope.requireUnchanged(token)
            runCatching {
                OrderUtil.requestLatestDeskStatusSnapshot()
            }.onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
                CoreLogger.e("CacheWarmup", "局域网桌态预取失败 shop=${token.shopId}", throwable)
            }
            ShopDataScope.requireUnchanged(token)
        } catch (throwable: Throwable) {
            // Any other failure, including one from the gate or a shop check, ends the remaining
            // steps and is only logged.
            if (throwable is CancellationException) throw throwable
            CoreLogger.e("CacheWarmup", "局域网营业状态预取失败 shop=${token.shopId}", throwable)
        }
    }

    /**
     * Schedules, once, the early staff snapshot: it waits until the startup preparation (the local
     * business snapshot) is ready and then makes sure the login staff list is loaded.
     */
    fun prewarm() {
        synchronized(scheduleLock) {
            if (earlyStaffSnapshotJob != null) return
            earlyStaffSnapshotJob = scope.launch {
                // Suspends until warmLocalBusinessSnapshot has completed; if that never happens,
                // the job stays waiting on the scope.
                startupPreparationReady.await()
                warmTask("staff_snapshot_early") { PosStaffSession.loadLoginStaffAccounts(false) }
            }
        }
    }

    suspend fun warmLocalBusinessSnapshot(
        database: CoreRoomDatabase,
        isCashier: Boolean,
    ) {
        withContext(businessWarmupDispatcher, AdMainActivityOnResume(database, isCashier))
        // Reached only when the block above returns normally, so a failed snapshot leaves the
        // early staff job waiting.
        startupPreparationReady.complete(Unit)
    }

    private suspend fun requestLatestDeskDataFromMasterWhenNeeded() {
        runCatching {
            // Logged as a warning only, so the desk status request still follows.
            OrderSyncBridge.requestLatestDeskDataFromMaster()
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            CoreLogger.w("CacheWarmup", "局域网桌台基础资料预取失败 error=${throwable.message.orEmpty()}")
        }
    }

    internal suspend fun warmTask(name: String, block: suspend () -> Unit) {
        // Uses a monotonic clock: a start of 1000 ms and an end of 1250 ms logs cost=250ms.
        val startedAt = SystemClock.elapsedRealtime()
        runCatching {
            block()
        }.onSuccess {
            CoreLogger.d("CacheWarmup", "task=$name result=success cost=${SystemClock.elapsedRealtime() - startedAt}ms")
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            CoreLogger.e("CacheWarmup", "task=$name result=failed", throwable)
        }
    }
}
