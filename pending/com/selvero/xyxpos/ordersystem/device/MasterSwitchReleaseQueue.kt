package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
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
import kotlinx.coroutines.launch

internal class MasterSwitchReleaseQueue(
    val reservations: ConnectionPool
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope or its siblings.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineName("MasterSwitchRelease")
    )
    /**
     * Transaction ids being prepared in this process.
     */
    private val active = ConcurrentHashMap.newKeySet<String>()
    private val running = AtomicBoolean()
    private val requested = AtomicLong()
    @Volatile
    private var latestRequest: DeviceControlRequestContext? = null

    fun prepare(
        database: CoreRoomDatabase,
        request: DeviceControlRequestContext,
        transactionId: String,
        sourceSn: String,
        members: List<Any?>
    ): Preparation {
        // Checked before the id is claimed, so a stale request leaves nothing in active.
        request.requireCurrent()
        val backgroundRequest = request.forBackgroundPublication()
        // A second prepare for an id still in active throws instead of enqueuing twice.
        check(active.add(transactionId)) {
            "切主准备已在本进程执行 id=$transactionId"
        }
        try {
            enqueue(database, request.token, transactionId, sourceSn, members)
        } catch (exception: Exception) {
            // Frees the id on failure so a retry with the same id passes the check.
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
        // Only the first call launches the loop; later calls return at once.
        if (!running.compareAndSet(false, true)) return
        val loop = ReleaseLoop(this)
        scope.launch { loop() }
    }

    internal class Preparation(
        private val finishAction: LanSyncTransportFinishAction
    ) { fun finish() { finishAction() } }
}
