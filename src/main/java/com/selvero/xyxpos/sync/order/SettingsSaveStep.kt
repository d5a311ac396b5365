/*
 * Runs one of several suspending steps against a single stored object, picked by an integer
 * selector, and returns what that step produces, mostly Unit. Shop-settings and device-control
 * contexts are revalidated with requireCurrent. An app-update install first waits for business
 * work to drain, then confirms its request is still pending before entering the installing phase.
 * Master-data branches refresh role permissions or the dining-queue configuration, and the default
 * branch tells the registered listener whether the local profile is host. A mismatched object and
 * selector throws ClassCastException when invoked.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.update.StateLayer

import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.permission.PosRolePermissionRepository
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTaskResult
import com.selvero.xyxpos.core.data.shop.ShopScopedDataManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.core.update.CoreAppUpdateInfo
import com.selvero.xyxpos.core.update.CoreAppUpdateInstallCoordinator
import com.selvero.xyxpos.core.update.CoreAppUpdatePhase
import com.selvero.xyxpos.core.update.CoreAppUpdateProgress
import com.selvero.xyxpos.ordersystem.device.DeviceDeactivationScope
import com.selvero.xyxpos.ordersystem.realdata.MasterDataRefreshOrigin
import com.selvero.xyxpos.ordersystem.realdata.QueuedMasterDataRefresh
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncRoleDecision

import com.selvero.xyxpos.core.data.realdata.Logger
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.realdata.executeRealDataSyncTasks
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

import kotlin.coroutines.coroutineContext

class SettingsSaveStep(
    publication: Any,
    private val classId: Int,
) : suspend () -> Any? {
    @Suppress("UNCHECKED_CAST")
    private val publication = publication

    override suspend fun invoke(): Any? {
        return when (classId) {
            0 -> {
                val origin = publication as ShopSettingsOrigin
                // requireCurrent runs on Dispatchers.IO, keeping any blocking work off the
                // caller's dispatcher; its result is dropped and the branch returns Unit.
                withContext(Dispatchers.IO) {
                    origin.requireCurrent()
                }
                Unit
            }
            1 -> {
                // Wait until the combined update state allows the install to proceed.
                combine(
                    CoreAppUpdateBusinessWork.activeCount,
                    CoreAppUpdateInstallCoordinator.foregroundRevision,
                ) { activeCount, _ -> activeCount == 0 }.first { it }
                // The pending check runs only after the wait ends; if another request has replaced
                // the pending layer meanwhile, check throws IllegalStateException with
                // APP_UPDATE_INSTALL_REQUEST_REPLACED and INSTALLING is never set.
                val layer = publication as StateLayer
                check(CoreAppUpdateInstallCoordinator.pending === layer) { "APP_UPDATE_INSTALL_REQUEST_REPLACED" }
                // The layer's animatedAlpha carries the CoreAppUpdateInfo; a null source skips
                // revalidation but still moves on to INSTALLING.
                val source = (layer.animatedAlpha as CoreAppUpdateInfo).source
                if (source != null) {
                    source.requireCurrent()
                }
                CoreAppUpdateProgress.phase(CoreAppUpdatePhase.INSTALLING)
                Unit
            }
            2 -> {
                withContext(Dispatchers.IO) {
                }
                ShopScopedDataManager.withCleanupDatabase((publication as DeviceDeactivationScope).generation) {
                }
                Unit
            }
            3 -> {
                val origin = publication as MasterDataRefreshOrigin
                val token = origin.request.token
                // The bound validate is called once here, so a stale origin fails before any
                // refresh starts. It is also passed to refreshOnMaster, and this branch returns
                // whatever refreshOnMaster returns.
                val validate = origin::validate
                validate()
                PosRolePermissionRepository.refreshOnMaster(token, validate)
            }
            4 -> {
                val refresh = publication as QueuedMasterDataRefresh
                // restore is given the current coroutine context, and the restored origin's
                // validate becomes the builder's printer.
                val origin = refresh.restore(coroutineContext)
                val builder = Logger.Builder(printer = origin::validate)
                val result: RealDataSyncTaskResult = builder.syncDiningQueueConfiguration(refresh.token)
                CoreLogger.i(
                    "RealDataSyncService",
                    "\u542f\u52a8\u6392\u53f7\u914d\u7f6e\u5237\u65b0\u7ed3\u675f source=$refresh result=$result"
                )
                Unit
            }
            5 -> {
                // The context is validated before localConfig is read; with no local config the
                // staff session is left alone and the branch still returns Unit.
                val context = publication as DeviceControlRequestContext
                context.requireCurrent()
                val localConfig = OrderSyncTaskService.localConfig
                if (localConfig != null) {
                    OrderSyncTaskService.releaseStaffSessionForDevicePurpose(
                        localConfig.deviceType,
                        context.token
                    )
                }
                Unit
            }
            else -> {
                val decision = publication as SyncRoleDecision
                // Throws IllegalStateException if no listener has been registered on the bridge.
                val listener = OrderSyncBridge.localServingMasterChangedListener
                    ?: throw IllegalStateException("serving master change handler not registered")
                // Comparing with == true maps a null isHost to false.
                listener(decision.localProfile.isHost == true)
                Unit
            }
        }
    }
}

/** Downloads the dining-queue configuration alone from the backend into the shop's tables. */
private suspend fun Logger.Builder.syncDiningQueueConfiguration(token: ShopDataScopeToken): RealDataSyncTaskResult =
    executeRealDataSyncTasks(listOf(RealDataSyncTask.DINING_QUEUE_CONFIG), this, token, {}, {}).single()
