/*
 * Validates, persists and commits a leader fence for a shop's master role, then queues the
 * background work that follows it. commitMasterSwitchInternal is the shared path: it checks the
 * request is still current, validates the planned fence under the manager's leaderFenceLock,
 * writes the master sn and epoch to the sync_local_device_config preferences, and only then asks
 * the manager to commit. validateCommit runs just before each preferences commit and inside the
 * manager's commit. The publication, notice and credential steps queued afterwards share one
 * role-convergence key and re-check the committed fence before they run.
 */
package com.selvero.xyxpos.ordersystem.device

import android.content.Context
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.data.sync.ShopSyncCredentialsStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.XLog
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.model.SyncMasterState
import com.selvero.xyxpos.sync.model.SyncRoleDecision
import com.selvero.xyxpos.sync.model.canHoldLeaderAuthority
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.order.OrderSyncTaskServiceCommitMasterSwitchLambda
import com.selvero.xyxpos.sync.order.OrderSyncTaskServiceLambda97
import com.selvero.xyxpos.sync.recovery.BusinessRecoveryTransferResult
import com.selvero.xyxpos.sync.recovery.DatabaseBootstrapExchange
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject
import retrofit2.SyncLocalConfigPrefs

/*
 * The steps of a master switch that MasterSwitchRunner and DeviceMasterSwitchCoordinator take on
 * the sync service: planning the next leader fence, persisting and committing it (the first
 * master's proposal stays pending until it is confirmed), its rollback and publication, and the
 * transfer of the business replica from the previous master.
 */

/** The fence that targetSn would hold as the next master, planned while context is current. */
internal fun OrderSyncTaskService.planMasterSwitch(
    context: DeviceControlRequestContext,
    targetSn: String,
): SyncLeaderFenceToken = context.manager.planMasterSwitch(targetSn, context::requireCurrent)

/** Persists planned as the shop's first master, still pending confirmation, and commits it. */
internal suspend fun OrderSyncTaskService.beginFirstMasterSwitch(
    targetSn: String,
    context: DeviceControlRequestContext,
    planned: SyncLeaderFenceToken,
): SyncLeaderFenceToken = commitMasterSwitchInternal(targetSn, context, planned, true)

/** Switches the master to targetSn, on proposal when given, else on a freshly planned fence. */
internal suspend fun OrderSyncTaskService.commitMasterSwitch(
    targetSn: String,
    context: DeviceControlRequestContext,
    proposal: SyncLeaderFenceToken? = null,
): SyncLeaderFenceToken = commitMasterSwitchInternal(targetSn, context, proposal, false)

/**
 * Withdraws a first master switch that failed: the pending proposal of fence (null when planning
 * itself failed, then nothing was persisted) and the local role it gave are abandoned. A failure
 * of the withdrawal is kept on cause, which the caller rethrows.
 */
internal suspend fun OrderSyncTaskService.rollbackFirstMasterSwitch(
    fence: SyncLeaderFenceToken?,
    context: DeviceControlRequestContext,
    cause: Exception,
) {
    // Logged before the null check, so a failure during planning, which persisted nothing, is
    // still recorded.
    CoreLogger.w("OrderSyncTaskService", "首次主机切换失败，撤回 proposal fence=$fence token=${context.token} cause=${cause.message}")
    if (fence == null) return
    // A failure of the withdrawal is attached to cause as suppressed rather than thrown, so the
    // original failure stays the one the caller rethrows.
    try {
        abandonFirstMasterSwitch(context, fence)
    } catch (rollbackFailure: Exception) {
        cause.addSuppressed(rollbackFailure)
    }
}

/**
 * Publishes the first master once its proposal is confirmed: the role decision is handed on again
 * and the role state published, while this device still holds fence.
 */
internal fun OrderSyncTaskService.publishPreparedMasterReady(
    context: DeviceControlRequestContext,
    fence: SyncLeaderFenceToken,
) {
    // Checked first, so a device that no longer holds fence publishes nothing.
    context.requireCurrent(fence)
    val manager = context.manager
    manager.notifyRoleDecisionChanged()
    val decision = checkNotNull(manager.latestRoleDecision) { "MASTER_READY_WITHOUT_ROLE fence=$fence" }
    // Publication runs with a background-publication copy of the request context, not the caller's
    // context.
    scheduleRoleStatePublication(context.forBackgroundPublication(), decision)
}

/** Publishes decision as the local role state (OrderSyncBridge), in the background, while its role is current. */
internal fun OrderSyncTaskService.scheduleRoleStatePublication(
    context: DeviceControlRequestContext,
    decision: SyncRoleDecision,
) {
    // Queued under the decision's role-convergence key, the same key commitMasterSwitchInternal
    // uses for its notice and credential steps.
    scheduleRecoverySteps(
        context.manager,
        context.token,
        arrayOf(
            "roleStatePublication" to suspend {
                // The publication lambda is invoked on the main dispatcher.
                withContext(Dispatchers.Main) { OrderSyncTaskServiceLambda97(context, decision, 0).invoke() }
                // Ends the block with Unit, so the step has the Unit result the suspend () -> Unit
                // pair expects.
                Unit
            },
        ),
        roleDataConvergenceKey(decision),
    )
}

/** Sends the committed fence as a switch_master_v3 command to every business peer. */
private suspend fun MasterSlaveSyncManager.broadcastMasterSwitch(
    committed: SyncLeaderFenceToken,
    request: DeviceControlRequestContext,
) {
    (OrderSyncTaskServiceCommitMasterSwitchLambda(this, committed, request, null, 0) as suspend () -> Unit)()
}

/**
 * Copies the previous master's authoritative business database (sourceSn) to this device before it
 * takes over; a failure is answered, not thrown, so the caller can name it.
 */
internal suspend fun DeviceMasterSwitchCoordinator.transferBusinessReplica(
    context: DeviceControlRequestContext,
    sourceSn: String,
): BusinessRecoveryTransferResult {
    // A fresh id for each call names this transfer in both the result and the log, so a retried
    // handoff gets a new recovery id.
    val recoveryId = UUID.randomUUID().toString()
    return try {
        // The source must be a currently discovered peer; an undiscovered one fails here and is
        // answered as a failed result below.
        val source = checkNotNull(context.manager.discoveredPeers[sourceSn]) {
            "MASTER_HANDOFF_SOURCE_NOT_DISCOVERED source=$sourceSn"
        }
        // The checks passed in tie the copy to this request staying current and to the stored
        // master fence still naming sourceSn as leader.
        DatabaseBootstrapExchange.request(
            recoveryId,
            source,
            context.token,
            context::requireCurrent,
            context::requireCurrent,
            { check(context.readMasterFence()?.leaderSn == sourceSn) { "MASTER_HANDOFF_SOURCE_CHANGED source=$sourceSn" } },
            {},
        ).complete()
        BusinessRecoveryTransferResult(true, recoveryId, sourceSn, "")
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        CoreLogger.e("DeviceMasterSwitch", "交接业务副本失败 recovery=$recoveryId source=$sourceSn", error)
        // Falls back to toString, so the reason is not empty for an exception that has no message.
        BusinessRecoveryTransferResult(false, recoveryId, sourceSn, error.message ?: error.toString())
    }
}

/**
 * Stops a stale commit: the call must still be active, the request current, and the manager's role
 * token either the one read before the switch or already the target. For example, with expected
 * epoch 5 and target epoch 6, a current token at epoch 7 fails with MASTER_SWITCH_CHANGED.
 */
private fun validateCommit(
    context: CoroutineContext,
    requestContext: DeviceControlRequestContext,
    manager: MasterSlaveSyncManager,
    expectedToken: SyncLeaderFenceToken?,
    targetToken: SyncLeaderFenceToken
) {
    context.ensureActive()
    requestContext.requireCurrent()
    val current = manager.currentRoleCoordinatorToken()
    check(
        current == expectedToken || current == targetToken
    ) {
        "MASTER_SWITCH_CHANGED original=$expectedToken " +
            "proposed=$targetToken current=$current"
    }
}

internal suspend fun OrderSyncTaskService.commitMasterSwitchInternal(
    target: String,
    context: DeviceControlRequestContext,
    proposal: SyncLeaderFenceToken?,
    firstMaster: Boolean,
): SyncLeaderFenceToken {
    // Captured here, so the checks inside later callbacks test this call's cancellation.
    val callContext = coroutineContext
    context.requireCurrent()
    val manager = context.manager
    val localConfig = OrderSyncTaskService.localConfig
        ?: throw IllegalStateException("local sync config is not initialized")
    val roleDecision = manager.latestRoleDecision
    // When this device becomes master and no master peer is selected, shop credentials are ensured
    // and the local data security is switched to their key before anything is persisted.
    if (target == localConfig.sn && roleDecision?.selectedMasterPeer == null) {
        val credentials = ShopSyncCredentialsStore.ensureForMaster(
            context.token
        ) {
            callContext.ensureActive()
            context.requireCurrent()
        }
        context.requireCurrent()
        callContext.ensureActive()
        manager.updateLocalBusinessDataSecurity(credentials.keyId)
    }
    CoreLogger.i(
        "OrderSyncTaskService",
        "switch master snapshot start local=${localConfig.sn}, " +
            "target=$target, isHost=${roleDecision?.localProfile?.isHost}, " +
            "ready=${roleDecision?.ready}"
    )
    context.requireCurrent()
    callContext.ensureActive()
    val current = manager.currentRoleCoordinatorToken()
    // A first-master switch needs the shop to have no role token yet.
    check(!firstMaster || current == null) {
        "FIRST_MASTER_ALREADY_EXISTS current=$current"
    }
    // A given proposal is used as it is, and it passes the same validation as a freshly planned
    // fence.
    val planned = proposal ?: manager.planMasterSwitch(target, context::requireCurrent)
    // The profile lookups, the fence checks and the serving-master read below all happen while the
    // manager's leaderFenceLock is held.
    synchronized(manager.leaderFenceLock) {
        context.requireCurrent()
        val local = manager.requireConfig().localProfile
        val profile =
            if (local.sn == planned.leaderSn) local
            else manager.discoveredPeers[planned.leaderSn]?.profile
        // A valid fence is in this shop, has a positive epoch and exactly the lease id
        // servingRoleLeaseId derives from shop, epoch and leader. It also names a known device
        // that may hold leader authority and shares the sync scope; a remote device must also be
        // able to receive business messages.
        val valid = planned.shopId == local.shopId &&
            planned.epoch > 0L &&
            planned.leaseId == MasterSlaveSyncManager.servingRoleLeaseId(
                planned.shopId,
                planned.epoch,
                planned.leaderSn
            ) &&
            profile != null &&
            canHoldLeaderAuthority(profile.deviceType) &&
            XLog.isSameSyncScope(local, profile) &&
            (profile.sn == local.sn || XLog.canReceiveBusinessMessages(profile))
        require(valid) {
            "MASTER_SWITCH_INVALID_PROPOSAL fence=$planned local=$local target=$profile"
        }
        val serving = manager.currentServingMasterProfileLocked()
        if (serving != null) {
            // Superseded when the proposal's epoch is below the serving master's
            // masterSinceMillis, or equal to it with a smaller leader sn. For example, with
            // serving epoch 100 and sn "B", a proposal of 100 "A" is rejected, while 100 "C" or
            // 101 "A" passes.
            val superseded = planned.epoch <= serving.masterSinceMillis &&
                (planned.epoch != serving.masterSinceMillis || planned.leaderSn < serving.sn)
            check(!superseded) {
                "MASTER_SWITCH_PROPOSAL_SUPERSEDED fence=$planned current=$serving"
            }
        }
    }
    val shopId = planned.shopId
    val leaderSn = planned.leaderSn
    val epoch = planned.epoch
    val state =
        SyncMasterState(
            shopId = shopId,
            masterSinceMillis = epoch,
            sn = leaderSn
        )
    // The master sn and epoch go to this fixed preferences file under the per-shop keys from
    // SyncLocalConfigPrefs.
    val preferences = checkNotNull(OrderSyncTaskService.applicationContext)
        .applicationContext
        .applicationContext
        .getSharedPreferences("sync_local_device_config", Context.MODE_PRIVATE)
    val persisted =
        if (firstMaster) {
            // The first-master path needs a positive shop and epoch, a non-blank leader and an
            // unchanged shop data scope; the pending {sn, epoch} record marks the proposal as
            // awaiting confirmation.
            require(shopId > 0L && epoch > 0L && leaderSn.isNotBlank())
            ShopDataScope.requireUnchanged(shopId)
            val pendingState = JSONObject().put("sn", leaderSn).put("epoch", epoch).toString()
            val editor = preferences.edit().putString(
                SyncLocalConfigPrefs.masterSnKey(shopId),
                leaderSn
            ).putLong(
                SyncLocalConfigPrefs.masterSinceKey(shopId),
                epoch
            ).putString(
                SyncLocalConfigPrefs.pendingKey(shopId),
                pendingState
            )
            // Validated right before commit, so a request that went stale while the editor was
            // built writes nothing.
            validateCommit(callContext, context, manager, current, planned)
            editor.commit()
        } else if (
            state.environment == CoreSyncEnvironment.current &&
            ShopDataScope.contains(state.shopId) &&
            state.sn.isNotBlank() &&
            state.masterSinceMillis > 0L
        ) {
            // An ordinary switch persists only when the state belongs to the current sync
            // environment, its shop is in the data scope, and sn and epoch are set; otherwise
            // persisted is false and the check below fails.
            val editor = preferences.edit().putString(
                SyncLocalConfigPrefs.masterSnKey(state.shopId),
                state.sn
            ).putLong(
                SyncLocalConfigPrefs.masterSinceKey(state.shopId),
                state.masterSinceMillis
            )
            validateCommit(callContext, context, manager, current, planned)
            editor.commit()
        } else {
            false
        }
    check(persisted) { "MASTER_SWITCH_PERSIST_FAILED state=$state" }
    val committed =
        try {
            // The manager runs validateCommit again through this callback. A null result becomes a
            // failure, and any failure is logged with the manager and decision snapshot, then
            // rethrown.
            manager.commitMasterSwitch(target, planned) {
                validateCommit(callContext, context, manager, current, planned)
            }
                ?: throw IllegalStateException("switch master failed")
        } catch (error: Exception) {
            CoreLogger.e(
                "OrderSyncTaskService",
                "切主提交未完成 target=$target token=${context.token} " +
                    "managerInstanceId=${manager.runtimeInstanceId} config=$localConfig " +
                    "decision=$roleDecision",
                error
            )
            throw error
        }
    callContext.ensureActive()
    context.requireCurrent()
    // After the commit, the newest decision must show the committed leader with masterSinceMillis
    // equal to the committed epoch. That leader is this device when it is host, else the selected
    // master peer; a mismatch means the commit was overtaken.
    val latest = checkNotNull(manager.latestRoleDecision)
    val masterProfile =
        if (latest.localProfile.isHost == true) latest.localProfile
        else latest.selectedMasterPeer?.profile
    check(
        masterProfile != null &&
            masterProfile.sn == committed.leaderSn &&
            masterProfile.masterSinceMillis == committed.epoch
    ) {
        "切主原提交已失效 committed=$committed current=$latest"
    }
    val roleKey = OrderSyncTaskService.roleDataConvergenceKey(latest)
    // The background context also checks that the committed fence is still the role token and that
    // the role key is unchanged, so these steps are tied to this commit.
    val backgroundContext =
        context.forBackgroundPublication().withExecutionValidation {
            check(manager.currentRoleCoordinatorToken() == committed) { "切主后台执行前原提交授权已失效" }
            check(
                manager.latestRoleDecision?.let(OrderSyncTaskService::roleDataConvergenceKey) == roleKey
            ) { "切主后台执行前已有更新角色快照" }
        }
    scheduleRoleStatePublication(backgroundContext, latest)
    OrderSyncTaskService.scheduleRecoverySteps(
        manager,
        context.token,
        arrayOf(
            "masterSwitchNotice" to {
                backgroundContext.requireCurrent()
                manager.broadcastMasterSwitch(committed, backgroundContext)
            }
        ),
        roleKey
    )
    // Only when this device is the target is the credential step repeated in the background,
    // keeping the local business key in step with the stored credentials.
    if (target == localConfig.sn) {
        OrderSyncTaskService.scheduleRecoverySteps(
            manager,
            context.token,
            arrayOf(
                "masterSwitchCredentials" to {
                    backgroundContext.requireCurrent()
                    val credentials = ShopSyncCredentialsStore.ensureForMaster(
                        backgroundContext.token
                    ) {
                        backgroundContext.requireCurrent()
                    }
                    manager.updateLocalBusinessDataSecurity(credentials.keyId)
                }
            ),
            roleKey
        )
    }
    // Checked once more before returning, so a request that lapsed while the steps were queued
    // fails instead of reporting the commit.
    context.requireCurrent()
    CoreLogger.i(
        "OrderSyncTaskService",
        "switch master commit finish target=$target committed=$committed token=${context.token}"
    )
    return committed
}
