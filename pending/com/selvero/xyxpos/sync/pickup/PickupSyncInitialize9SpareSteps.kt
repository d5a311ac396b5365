/*
 * Small suspend steps, each of which resumes or runs one startup or recovery task, mostly for a
 * shop scope token. Most switch to Dispatchers.IO and call a single store or coordinator. Failure
 * handling differs by step. processDeskStatusQueue and initApproveQueue log failures other than
 * cancellation and continue, while the resume steps let exceptions reach the caller.
 * clearTableSettings and handleDeviceListChanged act only when their guards hold and otherwise
 * return silently. Where cancellation is caught, it is rethrown.
 */
package com.selvero.xyxpos.sync.pickup

import com.selvero.xyxpos.core.coroutine.collectIsolated
import androidx.compose.runtime.withFrameNanos

import com.selvero.xyxpos.core.app.CoreFirstFrameGate
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.desk.DeskStatusReportQueue
import com.selvero.xyxpos.core.data.goods.GoodsStatusCommands
import com.selvero.xyxpos.core.data.handover.HandoverBusinessCommands
import com.selvero.xyxpos.core.data.handover.HandoverShiftOpenCoordinator
import com.selvero.xyxpos.core.data.handover.ShiftCashStore
import com.selvero.xyxpos.core.data.member.MemberRechargeLocalRepository
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.captureBackendOrderRecoverySource
import com.selvero.xyxpos.core.data.permission.RolePermissionCommands
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreDeviceDirectory
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreConnectivityMonitor
import com.selvero.xyxpos.core.pickup.PickupRuntime
import com.selvero.xyxpos.ordersystem.device.DeviceDirectoryRepository
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.order.OrderApprovalPublicationCoordinator
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.order.TableClearSettingsSync

import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Spare steps of the first commit's PickupSyncInitialize9 that no dispatch id constructed in this
 * build reaches (ids 0, 6, 19, 20, 21 and 23 stand in PickupSyncInitialize9). They call members
 * of other product versions (OrderSyncTaskService.synchronizeTasksForShopToken, TableClearSettingsSync,
 * the handover and member-recharge publication resumes ...).
 */
@Suppress("unused", "UNUSED_PARAMETER")
internal object PickupSyncInitialize9SpareSteps {
    /**
     * Suspends once per frame until the scope becomes inactive. withFrameNanos needs a
     * MonotonicFrameClock in the coroutine context and throws without one.
     */
    suspend fun pollWhileActive(scope: CoroutineScope) {
        while (scope.isActive) {
            withFrameNanos {}
        }
    }

    suspend fun runFunction(function: suspend () -> Unit) {
        function()
    }

    suspend fun invokePairSecond(second: suspend () -> Unit) {
        second.invoke()
    }

    /**
     * Collection runs on Dispatchers.IO, and its result is returned to the caller.
     */
    suspend fun collectShopScope(token: ShopDataScopeToken) = withContext(Dispatchers.IO) {
        CoreShopScopeCollector.collect(token = token)
    }

    suspend fun observeConnectivity(scope: CoroutineScope) {
        CoreConnectivityMonitor.state.collectIsolated { state ->
        }
    }

    suspend fun processDeskStatusQueue() {
        // runCatching also catches CancellationException, which is why onFailure rethrows it
        // before logging.
        runCatching {
            DeskStatusReportQueue.processPending()
        }.onFailure { error ->
            if (error is CancellationException) {
                throw error
            }
            CoreLogger.e("DeskStatusReportQueue", "桌台状态补报队列处理失败", error)
        }
    }

    /**
     * Initialization runs on Dispatchers.IO. A failure only logs a warning, so startup continues
     * without the approval queue.
     */
    suspend fun initApproveQueue(scope: CoroutineScope) {
        runCatching {
            withContext(Dispatchers.IO) {
                OrderApprovalPublicationCoordinator.initialize()
            }
        }.onFailure { error ->
            if (error is CancellationException) {
                throw error
            }
            CoreLogger.w(
                "ApproveQueue",
                "top bar approval initialization failed: ${error.message.orEmpty()}",
            )
        }
    }

    suspend fun handoverShiftOpen(token: ShopDataScopeToken) {
        // Checks cancellation before a session is captured.
        coroutineContext.ensureActive()
        // The session is captured on the caller's context. Its own token, not the argument, is
        // passed on.
        val session = HandoverShiftOpenCoordinator.captureSession(token)
        withContext(Dispatchers.IO) {
            HandoverShiftOpenCoordinator.resumePendingPublication(
                token = session.token,
                session = session,
            )
        }
    }

    suspend fun resumeGoodsStatus(token: ShopDataScopeToken) {
        withContext(Dispatchers.IO) {
            GoodsStatusCommands.resumePublications(token = token)
        }
    }

    suspend fun resumeShiftCash(token: ShopDataScopeToken) {
        // Runs on the caller's dispatcher, unlike the goods-status step above.
        ShiftCashStore.resumePublications(token = token)
    }

    suspend fun resumeHandoverConfirmed(token: ShopDataScopeToken) {
        // The database is fetched and the call made on the caller's dispatcher.
        HandoverBusinessCommands.resumeConfirmed(
            dao = CoreDatabaseManager.getDatabase(),
            token = token,
        )
    }

    suspend fun resumeRolePermission(token: ShopDataScopeToken) {
        RolePermissionCommands.resumePublication(token = token)
    }

    // Only acts while this device holds local order mutation authority.
    suspend fun clearTableSettings(token: ShopDataScopeToken) {
        // Throws if the scope changed, before the authority is checked.
        ShopDataScope.requireUnchanged(token)
        if (
            OrderSyncBridge.resolveOrderMutationAuthority(token) == OrderMutationAuthorityMode.LOCAL_AUTHORITY
        ) {
            // The backend source is captured and bound to the current coroutine context before
            // switching to IO.
            val backendSource = captureBackendOrderRecoverySource(token).forExecution(coroutineContext)
            val database = CoreDatabaseManager.getDatabase()
            withContext(Dispatchers.IO) {
                TableClearSettingsSync.resumePublication(
                    token = token,
                    backendSource = backendSource,
                    dao = database,
                )
            }
        }
    }

    suspend fun syncOrderTasks(token: ShopDataScopeToken) = withContext(Dispatchers.IO) {
        OrderSyncTaskService.synchronizeTasksForShopToken(token = token)
    }

    suspend fun syncOrderTasksAlt(token: ShopDataScopeToken) = withContext(Dispatchers.IO) {
        // Differs from syncOrderTasks only by passing allowPast = true.
        OrderSyncTaskService.synchronizeTasksForShopToken(token = token, allowPast = true)
    }

    suspend fun cleanupExpiredLocks(token: ShopDataScopeToken?) {
        // With a null token no database is fetched, and both nulls are passed on.
        val dao = token?.let { CoreDatabaseManager.getDatabase() }
        withContext(Dispatchers.IO) {
            GoodsStatusCommands.cleanupExpiredPublicationLocks(
                token = token,
                dao = dao,
            )
        }
    }

    suspend fun resumeMemberRecharge(token: ShopDataScopeToken?) {
        // Same null handling as cleanupExpiredLocks: no token means no database.
        val dao = token?.let { CoreDatabaseManager.getDatabase() }
        withContext(Dispatchers.IO) {
            MemberRechargeLocalRepository.resumePublications(
                token = token,
                dao = dao,
            )
        }
    }

    suspend fun resumeTableClear(token: ShopDataScopeToken) {
        // Passes only the token, without the backend source or database that clearTableSettings
        // supplies.
        TableClearSettingsSync.resumePublication(token = token)
    }

    // Ignores messages from a replaced sync manager or a different shop scope.
    suspend fun handleDeviceListChanged(
        manager: MasterSlaveSyncManager,
        token: ShopDataScopeToken,
        message: BusinessMessage,
    ) {
        // The manager is compared by identity and the scope by equality. With no current scope,
        // captureTokenOrNull gives null and the message is ignored.
        if (OrderSyncTaskService.syncManager === manager &&
            ShopDataScope.captureTokenOrNull() == token
        ) {
            OrderSyncTaskService.handleDeviceListChanged(message, manager, token)
        }
    }

    suspend fun saveScreens(screens: List<Any?>) {
        // requireNotNull throws IllegalArgumentException when PickupRuntime.saveScreens has not
        // been set.
        requireNotNull(PickupRuntime.saveScreens).invoke(screens)
    }
}
