/*
 * Records master-switch release work and replays it in the background. prepare stores one
 * key-value row per target device for a switch transaction and marks that transaction active in
 * this process. finish removes the mark and calls resume. resume bumps a request counter, keeps
 * the newest request, starts the loop once and wakes it. awaitRequest lets a waiter block until
 * the counter moves. recover reads the stored rows of the request's shop and environment and runs
 * one RecoverReleaseTask per row, passing a check that skips rows whose transaction is still
 * marked active.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutation
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.setting.ReleaseLoop
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.core.LanSyncTransportFinishAction
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import org.json.JSONObject

internal class MasterSwitchReleaseQueue(
    val reservations: MasterSwitchReservationGate
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so the loop launched by
     * start is not torn down by a sibling.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineName("MasterSwitchRelease")
    )
    /**
     * Ids of switch transactions still being prepared in this process; recover passes its contains
     * check to each task, which skips rows whose id is listed here.
     */
    private val active = ConcurrentHashMap.newKeySet<String>()
    /**
     * Set once by start and never reset, so each queue launches at most one loop.
     */
    private val running = AtomicBoolean()
    /**
     * Count of release rounds asked for; awaitRequest compares it with the number the caller last
     * handled.
     */
    private val requested = AtomicLong()
    /**
     * Written by resume and read by awaitRequest from another thread, hence volatile.
     */
    @Volatile
    private var latestRequest: DeviceControlRequestContext? = null
    /** Wakes the release loop when a new request arrives. */
    private val wake = Channel<Unit>(Channel.CONFLATED)

    /**
     * A second prepare for an id still marked active fails the check with IllegalStateException. A
     * failed enqueue removes the mark again, so the same id can be retried.
     */
    fun prepare(
        database: CoreRoomDatabase,
        request: DeviceControlRequestContext,
        transactionId: String,
        sourceSn: String,
        members: List<Any?>
    ): Preparation {
        request.requireCurrent()
        // Derived before the id is marked, so a failure here leaves no mark behind.
        val backgroundRequest = request.forBackgroundPublication()
        check(active.add(transactionId)) {
            "切主准备已在本进程执行 id=$transactionId"
        }
        try {
            enqueue(database, request.token, transactionId, sourceSn, members)
        } catch (exception: Exception) {
            active.remove(transactionId)
            throw exception
        }
        return Preparation(
            finishAction = LanSyncTransportFinishAction(
                queue = this,
                deviceId = transactionId,
                liveRequest = backgroundRequest,
                sharedRequest = request
            )
        )
    }

    fun start() {
        if (!running.compareAndSet(false, true)) return
        val loop = ReleaseLoop(this)
        scope.launch { loop() }
    }

    /**
     * Stores one release row per member of the switch transactionId prepared by sourceSn (key and
     * value as RecoverReleaseTask reads them back), in one shop transaction.
     */
    private fun enqueue(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        transactionId: String,
        sourceSn: String,
        members: List<Any?>,
    ) {
        // Each member must be a String or the cast throws before anything is stored; duplicates
        // are dropped, e.g. ["A", "B", "A"] gives two rows.
        val targetSns = members.map { it as String }.distinct()
        require(transactionId.isNotBlank() && sourceSn.isNotBlank() && targetSns.none { it.isBlank() })
        // One timestamp shared by every row of this transaction.
        val now = System.currentTimeMillis()
        val rows = targetSns.map { targetSn ->
            CoreKeyValueEntity(
                key(token.shopId, transactionId, sourceSn, targetSn),
                JSONObject()
                    .put("transactionId", transactionId)
                    .put("targetSn", targetSn)
                    .put("shopId", token.shopId)
                    .put("sourceSn", sourceSn)
                    .put("environment", CoreSyncEnvironment.current)
                    .toString(),
                now,
            )
        }
        CoreAppUpdateBusinessWork.track(
            "shop-transaction token=$token database=${System.identityHashCode(database)}"
        ) {
            // insertOrReplaceAll writes all rows in one shop transaction; preparing an id again
            // replaces rows with the same key instead of duplicating them.
            ConfirmedLocalMutation.runShopTransaction(database, token, {}) {
                database.coreKeyValueDao().insertOrReplaceAll(rows)
            }
        }
    }

    /**
     * Asks for a release round under request (the device-control request current now); the loop
     * is started on the first call.
     */
    fun resume(request: DeviceControlRequestContext) {
        // Set before the counter is bumped, so a waiter that sees the new count reads this request
        // or a newer one.
        latestRequest = request.forBackgroundPublication()
        requested.incrementAndGet()
        start()
        // The channel is conflated, so trySend never suspends and several wakes before the loop
        // runs collapse into one.
        wake.trySend(Unit)
    }

    /** The preparation of transactionId ended: its rows may be released now. */
    internal fun finish(transactionId: String, liveRequest: DeviceControlRequestContext) {
        // The mark is dropped before resume, so the round it triggers may release this
        // transaction's rows.
        active.remove(transactionId)
        resume(liveRequest)
    }

    /** Waits until a round newer than handled is asked for; its number and request. */
    internal suspend fun awaitRequest(handled: Long): Pair<Long, DeviceControlRequestContext?> {
        // A leftover wake for a round already handled is consumed here and waiting continues until
        // the counter really moves.
        while (requested.get() == handled) {
            wake.receive()
        }
        // Several resumes since handled give one result, e.g. handled 3 and three calls return 6,
        // so they merge into a single round.
        return requested.get() to latestRequest
    }

    /**
     * One release round: every stored release row of request's shop and this environment is sent
     * to its target (RecoverReleaseTask, at most four at once); a row still being prepared in
     * this process is left for a later round.
     */
    internal suspend fun recover(request: DeviceControlRequestContext) {
        request.requireCurrent()
        val token = request.token
        val database = CoreDatabaseManager.getDatabase()
        val source = OrderSyncTaskService.currentLocalSn()
        check(source.isNotBlank()) { "MASTER_SWITCH_RELEASE_SOURCE_MISSING" }
        // For shop 7 and environment "prod" the prefix is "master.switch.release.7.prod.", so rows
        // of other shops or environments are not read.
        val prefix = "master.switch.release.${token.shopId}.${CoreSyncEnvironment.current}."
        val rows = withContext(Dispatchers.IO) { database.coreKeyValueDao().getByKeyPrefix(prefix) }
        // All rows are launched at once, but the shared semaphore lets at most four of them work
        // at a time.
        val permits = Semaphore(4)
        val release = ReleaseMasterAction(this, source, request)
        // Waits for every task; tasks catch their own non-cancellation failures, so one bad row
        // does not cancel the others.
        coroutineScope {
            rows.forEach { row ->
                launch {
                    RecoverReleaseTask(
                        permits, row, token, source, request::requireCurrent, active::contains, release, database
                    )()
                }
            }
        }
    }

    /**
     * Handed to the caller of prepare; finish runs the finish action built there.
     */
    internal class Preparation(
        private val finishAction: LanSyncTransportFinishAction
    ) { fun finish() { finishAction() } }
}
