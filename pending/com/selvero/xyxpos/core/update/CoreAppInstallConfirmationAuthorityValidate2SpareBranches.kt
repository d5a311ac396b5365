package com.selvero.xyxpos.core.update

import android.content.Context
import android.os.Build

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.data.sync.ShopSyncCredentialsStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogMode
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogUiState
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.model.SyncMasterState
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.XLog


import com.selvero.xyxpos.sync.model.canHoldLeaderAuthority
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive


import org.json.JSONObject

import retrofit2.SyncLocalConfigPrefs

/**
 * The bodies the first commit kept in CoreAppInstallConfirmationAuthorityValidate2 besides runCase0
 * (which stands there): no caller in this build names them. runCase2 is a master-switch snapshot
 * (OrderSyncTaskService's), runCase1 a printer dialog's name prefill.
 */
internal class CoreAppInstallConfirmationAuthorityValidate2SpareBranches {

    internal companion object {
        fun validateCommit(
            context: CoroutineContext,
            requestContext: DeviceControlRequestContext,
            manager: MasterSlaveSyncManager,
            expectedToken: SyncLeaderFenceToken?,
            targetToken: SyncLeaderFenceToken
        ) {
            context.ensureActive()
            requestContext.requireCurrent()
            val current = manager.currentRoleCoordinatorToken()
            // Accepting the proposed token as well as the original lets a check after
            // commitMasterSwitch, or a repeat of the same proposal, pass. A third token means
            // another switch won.
            check(
                current == expectedToken || current == targetToken
            ) {
                "MASTER_SWITCH_CHANGED original=$expectedToken " +
                    "proposed=$targetToken current=$current"
            }
        }
    }

    internal fun runCase1(
        state: PrinterConfigDialogUiState,
        setUiState: (PrinterConfigDialogUiState) -> Unit,
        defaultName: String,
        showing: Boolean
    ) {
        // Prefill only a blank name in create mode while showing, leaving typed names alone.
        if (showing && state.mode == PrinterConfigDialogMode.CREATE && state.printerName.isBlank()) {
            setUiState(state.copy(printerName = defaultName))
        }
    }

    internal suspend fun runCase2(
        context: DeviceControlRequestContext,
        target: String,
        firstMaster: Boolean,
        proposal: SyncLeaderFenceToken?
    ): SyncLeaderFenceToken {
        val callContext = coroutineContext
        context.requireCurrent()
        val manager = context.manager
        val localConfig = OrderSyncTaskService.localConfig
            ?: throw IllegalStateException("local sync config is not initialized")
        val roleDecision = manager.latestRoleDecision
        // A device taking over with no selected master peer ensures credentials before switching,
        // checking cancellation and request validity during that wait.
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
        // firstMaster is only allowed while no coordinator token exists.
        check(!firstMaster || current == null) {
            "FIRST_MASTER_ALREADY_EXISTS current=$current"
        }
        val planned = proposal ?: manager.planMasterSwitch(target, context::requireCurrent)
        // Validation and the supersede check hold leaderFenceLock so both read one consistent
        // serving-master view.
        synchronized(manager.leaderFenceLock) {
            context.requireCurrent()
            val local = manager.requireConfig().localProfile
            val profile =
                if (local.sn == planned.leaderSn) local
                else manager.discoveredPeers[planned.leaderSn]?.profile
            // The leaseId must equal the one derived from shopId, epoch and leaderSn. A remote
            // leader must also accept business messages.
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
                // Superseded means older than the serving master's epoch, or equal epoch with a
                // smaller leaderSn. With serving epoch 100 and sn "B": 99 is rejected, 100/"A" is
                // rejected, and 100/"B", 100/"C" and 101 are accepted.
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
        val preferences = checkNotNull(OrderSyncTaskService.applicationContext)
            .applicationContext
            .applicationContext
            .getSharedPreferences("sync_local_device_config", Context.MODE_PRIVATE)
        val persisted =
            if (firstMaster) {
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
                // Checked right before commit so nothing is persisted if the coordinator token
                // moved, the request lapsed or the coroutine was cancelled since planning.
                validateCommit(callContext, context, manager, current, planned)
                editor.commit()
            } else if (
                state.environment == CoreSyncEnvironment.current &&
                ShopDataScope.contains(state.shopId) &&
                state.sn.isNotBlank() &&
                state.masterSinceMillis > 0L
            ) {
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
                // Nothing written, so the check below fails with MASTER_SWITCH_PERSIST_FAILED.
                false
            }
        check(persisted) { "MASTER_SWITCH_PERSIST_FAILED state=$state" }
        val committed =
            try {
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
        val latest = checkNotNull(manager.latestRoleDecision)
        val masterProfile =
            if (latest.localProfile.isHost == true) latest.localProfile
            else latest.selectedMasterPeer?.profile
        // The latest decision must name the committed leader and epoch. A switch that landed in
        // between fails here.
        check(
            masterProfile != null &&
                masterProfile.sn == committed.leaderSn &&
                masterProfile.masterSinceMillis == committed.epoch
        ) {
            "切主原提交已失效 committed=$committed current=$latest"
        }
        val roleKey = OrderSyncTaskService.roleDataConvergenceKey(latest)
        // Background steps re-check the committed token and role snapshot before running, so a
        // later switch stops stale notices and credential work.
        val backgroundContext =
            context.forBackgroundPublication().withExecutionValidation {
                check(manager.currentRoleCoordinatorToken() == committed) { "切主后台执行前原提交授权已失效" }
                check(
                    manager.latestRoleDecision?.let(OrderSyncTaskService::roleDataConvergenceKey) == roleKey
                ) { "切主后台执行前已有更新角色快照" }
            }
        OrderSyncTaskService.scheduleRoleStatePublication(backgroundContext, latest)
        OrderSyncTaskService.scheduleRecoverySteps(
            manager,
            context.token,
            arrayOf(
                "masterSwitchNotice" to {
                    backgroundContext.requireCurrent()
                    manager.broadcastMasterSwitch(committed)
                }
            ),
            roleKey
        )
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
        context.requireCurrent()
        CoreLogger.i(
            "OrderSyncTaskService",
            "switch master commit finish target=$target committed=$committed token=${context.token}"
        )
        return committed
    }
}
