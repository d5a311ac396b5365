/*
 * Applies order mutations and opens shifts on the master device. applyOrderMutation moves the
 * order service call onto the IO dispatcher. ensureShiftOpened loads the shift and checks it
 * against a snapshot. It then either hands an already handed-over or backend-opened shift to the
 * handover coordinator, or prepares a backend open identity and, if still needed, sends an
 * open-shift request. The checkpoint lambda runs between stages.
 */
package com.selvero.xyxpos.sync.recovery

import com.selvero.xyxpos.sync.order.recoverAuditRequestOutboxGaps
import android.content.Context
import com.alibaba.fastjson.JSON
import com.bumptech.glide.Glide
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.handover.HandoverShiftOpenCoordinator
import com.selvero.xyxpos.core.data.handover.ShiftBusinessCommands
import com.selvero.xyxpos.core.data.handover.ShiftExecutionSession
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.MasterBusinessNetworkRequest
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosShiftSession
import com.selvero.xyxpos.core.data.staff.PosShiftSessionSnapshot
import com.selvero.xyxpos.core.device.CoreDeviceDirectory
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreRequestBodyFactory
import com.selvero.xyxpos.core.ui.image.CoreTransferredImages
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import com.selvero.xyxpos.sync.model.SyncMessage
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.model.SyncRoleDecision
import com.selvero.xyxpos.sync.order.OrderMutationEnvelope
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.order.RoleDataConvergenceObsoleteException
import com.selvero.xyxpos.sync.presence.DeviceHeartbeatProbeResult
import com.selvero.xyxpos.sync.presence.DeviceHeartbeatTracker
import com.selvero.xyxpos.sync.payment.OrderPaymentSessionReleaseQueue
import com.selvero.xyxpos.sync.task.SyncDataTaskComplete
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID
import java.util.concurrent.Callable
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

// Members of BootstrapImageWarmupEnqueue.kt of the first commit that nothing calls, word for word.
// They were written against another version: ensureShiftOpened hands MasterBusinessNetworkRequest.execute
// a response callback and HandoverShiftOpenCoordinator.completeShiftOpen, applyOrderMutation calls
// OrderSyncTaskService.applyOrderMutation; no file of this build holds those forms.

internal suspend fun applyOrderMutation(
    token: ShopDataScopeToken,
    database: CoreRoomDatabase,
    envelope: OrderMutationEnvelope,
    origin: String
) {
    // withContext suspends the caller until the service call returns on an IO thread, and any
    // exception from it is rethrown to the caller.
    withContext(Dispatchers.IO) {
        OrderSyncTaskService.applyOrderMutation(token, database, envelope, origin)
    }
}


/**
 * Returns null when no shift with the snapshot's id is found; otherwise returns the shift's
 * backend open handover id, which can still be null on the handed-over path.
 */
internal suspend fun ensureShiftOpened(
    checkpoint: () -> Unit,
    token: ShopDataScopeToken,
    snapshot: PosShiftSessionSnapshot,
    execution: ShiftExecutionSession
): String? {
    // The checkpoint runs again before every stage, inside the transaction and inside the network
    // call, so whatever it checks is re-evaluated at each boundary.
    checkpoint()
    ShiftBusinessCommands.requireMaster(token)
    val database = CoreDatabaseManager.getDatabase()
    val before = PosShiftSession.loadShiftById(database, token, snapshot.shiftId)
        ?: return null
    // A shift whose staff or shop differs from the snapshot fails here with
    // IllegalArgumentException before any write or request.
    require(before.staffId == snapshot.staffId && before.shopId == snapshot.shopId)
    checkpoint()
    var openHandoverId = before.backendOpenHandoverId
    // A shift that is handed over or already carries a backend handover id needs no new open
    // request, so only the coordinator's confirmed publication is requested.
    if (before.handedOver || openHandoverId != null) {
        HandoverShiftOpenCoordinator.requestConfirmedPublication(before, execution)
    } else {
        val reloadShift = { PosShiftSession.loadShiftById(database, token, before.shiftId) }
        CoreAppUpdateBusinessWork.track(
            "shop-transaction token=$token database=${System.identityHashCode(database)}"
        ) {
            // Inside one Room transaction, the checkpoint and
            // ShopDataScope.requireUnchanged(token) are checked before the shift is read again.
            database.runInTransaction(Callable {
                checkpoint()
                ShopDataScope.requireUnchanged(token)
                reloadShift()
            })
        }
        // The trailing lambda supplies the same token, and the returned shift carries the open
        // request and any handover id.
        val ready = PosShiftSession.ensureBackendOpenIdentityBlocking(database, before, token, checkpoint) {
            token
        }
        // requireNotNull throws IllegalArgumentException if the prepared shift has no backend open
        // request.
        val request = requireNotNull(ready.backendOpenRequest)
        openHandoverId = ready.backendOpenHandoverId
        if (openHandoverId == null) {
            checkpoint()
            // The request goes through a fastjson string round trip into a JSON body. The second
            // lambda builds the log text, and the response handler's result becomes the handover
            // id.
            openHandoverId = MasterBusinessNetworkRequest.execute(
                HandoverShiftOpenCoordinator.api.openShift(
                    CoreRequestBodyFactory.json(
                        JSON.parseObject(JSON.toJSONString(request))
                    )
                ),
                checkpoint,
                { "shift_open shopId=${token.shopId} shiftId=${ready.shiftId} request=$request" },
                { response ->
                    HandoverShiftOpenCoordinator.completeShiftOpen(
                        snapshot, request, database, ready, token, execution, response
                    )
                }
            )
        }
    }
    return openHandoverId
}

