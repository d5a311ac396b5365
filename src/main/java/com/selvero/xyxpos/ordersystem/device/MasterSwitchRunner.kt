/*
 * Performs one master switch for a shop while holding the coordinator's switch mutex, and returns
 * the leader fence that results. After validating members and reading the current fence, the code
 * either resumes or ends a reserved handoff, re-commits when the local target already leads, makes
 * this device the first master, takes over locally (possibly pulling data from a reachable
 * previous master), or asks a remote target to switch and waits for it. Local paths wrap their
 * work in a release preparation and a reservation, and both are released in nested finally blocks.
 * Each successful path then schedules pending local uploads and wakes confirmed local mutations.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutation
import com.selvero.xyxpos.core.data.order.MasterBusinessHandoff
import com.selvero.xyxpos.core.data.order.MasterBusinessHandoffIdentity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.model.MasterSwitchConfirmation
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.UUID

/**
 * 持有切主锁执行一次切主，返回新的主机栅栏。
 */
internal suspend fun runMasterSwitch(
    validateOrigin: () -> Unit,
    targetSn: String,
    token: ShopDataScopeToken,
    database: CoreRoomDatabase
): SyncLeaderFenceToken = DeviceMasterSwitchCoordinator.switchMutex.withLock {
    // Origin is checked before and after member validation, so a failure at either point throws
    // before any switch state is captured.
    validateOrigin()
    val (deviceSnapshot, reachableSns) =
        DeviceMasterSwitchCoordinator.validateMembers(targetSn)
    validateOrigin()
    val requestContext = OrderSyncTaskService.captureDeviceControlRequest(token)
    // single throws if targetSn is missing from the snapshot or appears more than once.
    val target = deviceSnapshot.single { it.sn == targetSn }
    val currentFence = requestContext.readMasterFence()
    // The local device is always kept, even when its sn is not in reachableSns.
    val reachableMembers = deviceSnapshot
        .filter { member -> member.isLocal || member.sn in reachableSns }
    // A saved handoff is only considered when the target is this device; remote targets skip it.
    val reservedHandoff = if (target.isLocal) {
        DeviceMasterSwitchCoordinator.reservations.handoff(token.shopId)
    } else {
        null
    }

    // 现任未前进且来源仍可达时继续未完成的交接，否则结束失效的交接意图。
    reservedHandoff?.let { handoff ->
        val currentAdvanced = currentFence != null &&
            currentFence != handoff.previous &&
            currentFence != handoff.next
        val originStillCurrent = handoff.previous.leaderSn in reachableSns

        // After the stale handoff is finished, control falls through to the normal paths below.
        if (currentAdvanced || !originStillCurrent) {
            DeviceMasterSwitchCoordinator.reservations.finishHandoff(handoff)
            CoreLogger.w(
                "DeviceMasterSwitch",
                "结束失效交接意图，按当前角色继续原责任未删除 session=$handoff current=$currentFence reachable=$reachableSns"
            )
        } else {
            // If resumeHandoff returns null, the handoff is left as is and control falls through
            // to the paths below.
            DeviceMasterSwitchCoordinator.resumeHandoff(requestContext)?.let { pendingFence ->
                DeviceMasterSwitchCoordinator
                    .scheduleMemberConfirmation(deviceSnapshot, pendingFence, requestContext)
                finishLocalUpload(database, token)
                return pendingFence
            }
        }
    }

    if (target.isLocal && currentFence?.leaderSn == targetSn) {
        // 目标已是现任主机时只补验成员并重新提交。
        DeviceMasterSwitchCoordinator.verifyPreparedMembers(token, deviceSnapshot)
        val readyFence = OrderSyncTaskService.commitMasterSwitch(targetSn, requestContext)
        DeviceMasterSwitchCoordinator
            .scheduleMemberConfirmation(deviceSnapshot, readyFence, requestContext)
        finishLocalUpload(database, token)
        return readyFence
    }

    // A member whose isHost is null counts as not being a host here.
    if (target.isLocal && currentFence == null && deviceSnapshot.none { it.isHost == true }) {
        // 尚无任何主机时由本机首次成为主机。
        val operationId = UUID.randomUUID().toString()
        // This stays null if anything throws before planning, so rollback can receive null.
        var plannedFence: SyncLeaderFenceToken? = null
        val preparation = DeviceMasterSwitchCoordinator.releases.prepare(
            database,
            requestContext,
            operationId,
            targetSn,
            listOf(targetSn)
        )
        try {
            // The reservation block first invokes DeviceMasterSwitchCoordinatorSwitchLambda0 with
            // the same token, operation id and target, then yields the identity that is reserved.
            MasterBusinessHandoff.reserve {
                DeviceMasterSwitchCoordinatorSwitchLambda0(validateOrigin, token, operationId, targetSn)()
                MasterBusinessHandoffIdentity(token, operationId, targetSn)
            }
            DeviceMasterSwitchCoordinator.verifyPreparedMembers(token, deviceSnapshot)
            val planned = OrderSyncTaskService.planMasterSwitch(requestContext, targetSn)
            plannedFence = planned
            OrderSyncTaskService.beginFirstMasterSwitch(targetSn, requestContext, planned)
            OrderSyncTaskService.confirmFirstMasterSwitch(requestContext, planned)
        } catch (e: Exception) {
            // 失败时不受取消影响地撤回已规划的切主。
            withContext(NonCancellable) {
                OrderSyncTaskService.rollbackFirstMasterSwitch(plannedFence, requestContext, e)
            }
            // The original exception is rethrown after rollback, so the code below runs only when
            // the whole try succeeded.
            throw e
        } finally {
            // The nested finally makes sure preparation.finish runs even if releasing the
            // reservation throws.
            try {
                DeviceMasterSwitchCoordinator.reservations.release(token.shopId, operationId, targetSn)
            } finally {
                preparation.finish()
            }
        }
        // This is reached only after the try completed, and by then planMasterSwitch has set the
        // fence.
        val readyFence = checkNotNull(plannedFence)
        OrderSyncTaskService.publishPreparedMasterReady(requestContext, readyFence)
        DeviceMasterSwitchCoordinator
            .scheduleMemberConfirmation(deviceSnapshot, readyFence, requestContext)
        finishLocalUpload(database, token)
        return readyFence
    }

    if (target.isLocal) {
        val transactionId = UUID.randomUUID().toString()
        // The previous master must be reachable, remote, and named by the current fence; when the
        // fence is null, nothing matches.
        val previousMaster = reachableMembers.firstOrNull {
            it.sn == currentFence?.leaderSn && !it.isLocal
        }
        // A reachable remote host that is not the fence leader aborts the switch; for example, if
        // the fence names A but B reports isHost, this throws.
        if (previousMaster == null && reachableMembers.any { it.isHost == true && !it.isLocal }) {
            error("MASTER_HANDOFF_ORIGIN_MISMATCH current=$currentFence members=$reachableMembers")
        }
        // The same transaction id is sent with both RESERVE_MASTER and PENDING_REPORTS.
        val handoffRequest = JSONObject().put("id", transactionId)
        CoreLogger.i(
            "DeviceMasterSwitch",
            "开始切主 shop=${token.shopId} transaction=$transactionId target=$targetSn members=$deviceSnapshot"
        )
        // The preparation covers the target and, when it exists, the previous master.
        val preparation = DeviceMasterSwitchCoordinator.releases.prepare(
            database,
            requestContext,
            transactionId,
            targetSn,
            listOfNotNull(targetSn, previousMaster?.sn)
        )
        val committedFence = try {
            MasterBusinessHandoff.reserve {
                DeviceMasterSwitchCoordinatorSwitchLambda0(validateOrigin, token, transactionId, targetSn)()
                MasterBusinessHandoffIdentity(token, transactionId, targetSn)
            }
            if (previousMaster != null) {
                validateOrigin()
                val reply = OrderSyncTaskService.requestDeviceControl(
                    previousMaster.sn,
                    "RESERVE_MASTER",
                    handoffRequest,
                    requestContext
                )
                // org.json getBoolean throws if "reserved" is absent, and false fails the check.
                check(reply.getBoolean("reserved")) {
                    "MASTER_HANDOFF_NOT_RESERVED old=${previousMaster.sn} body=$reply"
                }
            }
            DeviceMasterSwitchCoordinator.verifyPreparedMembers(token, deviceSnapshot)
            validateOrigin()
            // This confirms the transaction still owns the reservation before a new fence is
            // planned.
            DeviceMasterSwitchCoordinator.reservations.requireOwner(token.shopId, transactionId, targetSn)
            // Planning is accepted only while the stored fence still equals the one read at the
            // start.
            val nextFence = OrderSyncTaskService.planMasterSwitch(
                requestContext.withExecutionValidation {
                    check(requestContext.readMasterFence() == currentFence)
                },
                targetSn
            )
            val session = if (previousMaster != null) {
                CoreLogger.i(
                    "DeviceMasterSwitch",
                    "交接业务副本 transaction=$transactionId source=${previousMaster.sn}"
                )
                // The replica transfer runs on the IO dispatcher; its result is checked only after
                // the origin is validated again.
                val transfer = withContext(Dispatchers.IO) {
                    DeviceMasterSwitchCoordinator.transferBusinessReplica(requestContext, previousMaster.sn)
                }
                validateOrigin()
                check(transfer.success) { transfer.error }
                val pending = OrderSyncTaskService.requestDeviceControl(
                    previousMaster.sn,
                    "PENDING_REPORTS",
                    handoffRequest,
                    requestContext
                )
                validateOrigin()
                val identity = MasterBusinessHandoffIdentity(token, transactionId, targetSn)
                // The snapshot of pending reports from the old master is imported under this
                // transaction's identity, and the callback re-checks reservation ownership.
                MasterBusinessHandoff.importPending(
                    database,
                    pending.getString("snapshot"),
                    identity
                ) {
                    DeviceMasterSwitchCoordinator.reservations.requireOwner(token.shopId, transactionId, targetSn)
                }
                // currentFence is non-null here because previousMaster was matched on its
                // leaderSn. The session is saved before it is finalized, so a failure later leaves
                // it for the resume path on a later call.
                MasterSwitchHandoffSession(transactionId, checkNotNull(currentFence), nextFence).also { handoff ->
                    DeviceMasterSwitchCoordinator.reservations.saveHandoff(handoff)
                    DeviceMasterSwitchCoordinator.finalizeHandoff(handoff, requestContext)
                }
            } else {
                // With no reachable previous master, no data is transferred and the session is
                // null.
                CoreLogger.w(
                    "DeviceMasterSwitch",
                    "旧主离线，按显式操作接管；使用现有本地副本，旧主未同步责任仍保留在原机 token=$token old=$currentFence next=$nextFence members=$deviceSnapshot"
                )
                null
            }
            validateOrigin()
            // The commit is also accepted when the fence has already moved to nextFence, for
            // example after finalizeHandoff.
            val committed = OrderSyncTaskService.commitMasterSwitch(
                targetSn,
                requestContext.withExecutionValidation {
                    val fence = requestContext.readMasterFence()
                    check(fence == currentFence || fence == nextFence)
                },
                nextFence
            )
            // The handoff is finished only after a successful commit; on failure, the finally
            // block releases the reservation but keeps the saved session.
            if (session != null) {
                DeviceMasterSwitchCoordinator.reservations.finishHandoff(session)
            }
            committed
        } finally {
            try {
                DeviceMasterSwitchCoordinator.reservations.release(token.shopId, transactionId, targetSn)
            } finally {
                preparation.finish()
            }
        }
        DeviceMasterSwitchCoordinator
            .scheduleMemberConfirmation(deviceSnapshot, committedFence, requestContext)
        // The shop scope must not have changed before any post-switch upload work is scheduled.
        ShopDataScope.requireUnchanged(token)
        DeviceLocalUploadManager.schedulePendingLocalDeviceUpload(
            DeviceMasterSwitchCoordinator.context
        )
        ConfirmedLocalMutation.wakeUp(database, token)
        return committedFence
    }

    // 目标为远端设备时请求其切为本地主机，并等待切换生效。
    validateOrigin()
    // The remote target is asked, with an empty body, to become its own local master.
    val reply = OrderSyncTaskService.requestDeviceControl(
        targetSn,
        "SET_LOCAL_MASTER",
        JSONObject(),
        requestContext
    )
    // The reply must name the target both as the device and as the leader of the returned fence;
    // otherwise the call fails.
    val confirmation = MasterSwitchConfirmation.decode(reply, token.shopId)
    val remoteFence = confirmation.master ?: error("MASTER_SWITCH_REPLY_MISSING body=$reply")
    check(confirmation.deviceSn == targetSn && remoteFence.leaderSn == targetSn) {
        "MASTER_SWITCH_REPLY_MISMATCH body=$reply"
    }
    // Waiting reads the local fence repeatedly and passes a condition that holds once that fence's
    // leader is the target.
    awaitLocalMasterSwitch(
        remoteFence,
        { requestContext.readMasterFence() },
        { requestContext.readMasterFence()?.leaderSn == targetSn }
    )
    ShopDataScope.requireUnchanged(token)
    DeviceLocalUploadManager.schedulePendingLocalDeviceUpload(
        DeviceMasterSwitchCoordinator.context
    )
    ConfirmedLocalMutation.wakeUp(database, token)
    // This fence becomes the result of withLock and so of runMasterSwitch.
    remoteFence
}

/**
 * 安排本机待上传数据，并唤醒已确认的本地变更。
 */
private fun finishLocalUpload(
    database: CoreRoomDatabase,
    shopToken: ShopDataScopeToken
) {
    // The resume, already-leader and first-master paths use this helper; unlike the takeover and
    // remote paths, it does not check ShopDataScope first.
    DeviceLocalUploadManager.schedulePendingLocalDeviceUpload(
        DeviceMasterSwitchCoordinator.context
    )
    ConfirmedLocalMutation.wakeUp(database, shopToken)
}
