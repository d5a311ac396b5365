/*
 * Guards one backend recovery step with a single remembered key. request binds the source to the
 * calling coroutine and returns early for a key already marked done, unless the reason is a
 * reconnect. Otherwise it waits for the startup frame gate and saves the current staff on the IO
 * dispatcher, checking the source with requireCurrent before and after. The key is stored in
 * completed only when every step returned without throwing.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.app.CoreFirstFrameGate
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

/**
 * Recovers backend data whose push may have been missed. A recovery key that
 * already completed is skipped unless the reason is a network reconnect.
 */
object BackendMissedPushRecovery {
    /**
     * The scope handed in uses a SupervisorJob, so a failing child job does not cancel its sibling
     * jobs.
     */
    @JvmField
    val tasks = Logger(
        CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("BackendMissedPushRecovery"))
    )

    /**
     * Holds only the most recent completed key; Pair equality compares contents, so a new but
     * equal Pair counts as a match.
     */
    @JvmField
    val completed = AtomicReference<Pair<*, *>?>()

    internal class FailureLogger(
        private val source: BackendOrderRecoverySource,
        private val reason: String
    ) : (String, Exception) -> Unit {
        // Logs at error level under the BackendMissedPushRecovery tag, with the source identity,
        // the reason and the exception.
        override fun invoke(scheme: String, throwable: Exception) {
            CoreLogger.e(
                "BackendMissedPushRecovery",
                "补偿失败 source=${source.identity} reason=$reason，保留原数据，下次恢复重试",
                throwable
            )
        }
    }

    /**
     * Runs the recovery step for this database and source on [tasks]; its key is the pair of the
     * two, and a failure is logged by [FailureLogger].
     */
    internal fun request(source: BackendOrderRecoverySource, database: CoreRoomDatabase, reason: String) {
        val key = database to source.identity
        tasks.launch(key, source.identity, source::requireCurrent, FailureLogger(source, reason)) {
            request(source, reason, key, database)
        }
    }

    internal suspend fun request(
        source: BackendOrderRecoverySource,
        reason: String,
        key: Pair<*, *>,
        database: CoreRoomDatabase
    ) {
        val executionSource = source.forExecution(coroutineContext)
        // For example, if key (a, b) already completed, reason "boot" returns here while
        // "boot:network_reconnected" runs again.
        if (!reason.endsWith(":network_reconnected") && completed.get() == key) return
        val previous = completed.get()
        // Clears the mark before rerunning, so a failure below leaves the key unmarked;
        // compareAndSet keeps any different key stored meanwhile.
        if (previous == key) {
            completed.compareAndSet(previous, null)
        }
        // Nothing is repaired before the startup destination frame is shown.
        CoreFirstFrameGate.awaitStartupDestinationFrame()
        executionSource.requireCurrent()
        withContext(Dispatchers.IO) {
            PosStaffSession.saveCurrentStaff(executionSource, database)
        }
        executionSource.requireCurrent()

        // Mark the key as completed only after the recovery has committed, so a
        // failed recovery is retried next time.
        completed.set(key)
    }
}
