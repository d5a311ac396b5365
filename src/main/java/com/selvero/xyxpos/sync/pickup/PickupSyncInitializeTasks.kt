/*
 * Gathers the startup work of the sync and pickup services as top-level suspend functions, and
 * PickupSyncInitialize11 runs one of them, chosen by an integer id, when it is invoked with a
 * CoroutineScope, casting the result to the caller's type. Some functions collect a flow for as
 * long as it keeps emitting. Others load a single value and answer null when a step finds nothing,
 * or wait on a first-frame gate before acting. OrderInfoObserver connects changes to the
 * order_info table to OrderSyncTaskService's wakeup scheduling, and it is registered under that
 * service's lock.
 */
package com.selvero.xyxpos.sync.pickup

import com.selvero.xyxpos.core.coroutine.collectLatestIsolated
import com.selvero.xyxpos.core.coroutine.collectIsolated
import androidx.room.InvalidationTracker
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.permission.PosRolePermissionRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.staff.PosStaffAccount
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreAccessTokenStore
import com.selvero.xyxpos.core.network.CoreConnectivityMonitor
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.ordersystem.device.context
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.delay
import kotlinx.coroutines.currentCoroutineContext
import com.selvero.xyxpos.core.network.refreshTokenRenewal
import com.selvero.xyxpos.core.update.activeRenewal
import com.selvero.xyxpos.ordersystem.activation.DeviceTokenRenewalElapsedRealtime
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.withContext

/**
 * Only subscribes to the binding generation state: the empty body throws away every value.
 */
internal suspend fun collectBindingGenerationState() {
    ShopDataScope.bindingGenerationState.collect {}
}

internal suspend fun awaitStartupDestinationFrameRendered() {
    com.selvero.xyxpos.core.app.CoreFirstFrameGate.startupDestinationFrameRendered.await()
}

/**
 * Resolving the database first on Dispatchers.IO keeps that step off the caller's dispatcher; that
 * result is discarded and getDatabase is called again for the load.
 */
internal suspend fun loadApproveQueueFromDatabase(): Any? {
    withContext(kotlinx.coroutines.Dispatchers.IO) {
        com.selvero.xyxpos.core.data.db.CoreDatabaseManager.getDatabase()
    }
    return com.selvero.xyxpos.core.data.order.OrderApproveQueueManager.loadFromDatabase(
        com.selvero.xyxpos.core.data.db.CoreDatabaseManager.getDatabase()
    )
}

internal suspend fun initializeApproveQueueAfterIo() {
    withContext(kotlinx.coroutines.Dispatchers.IO) {
        com.selvero.xyxpos.core.data.db.CoreDatabaseManager.getDatabase()
    }
    com.selvero.xyxpos.core.data.order.OrderApproveQueueManager.initialize()
}

internal suspend fun awaitFirstFrameRendered() {
    com.selvero.xyxpos.core.app.CoreFirstFrameGate.firstFrameRendered.await()
}

internal suspend fun sendPendingSettlementNotifications() {
    com.selvero.xyxpos.core.data.order.H5OrderSettlementNotificationQueue.sendPending()
}

internal suspend fun processPendingOrderReports() {
    com.selvero.xyxpos.core.data.order.OrderReportQueue.processPending()
}

/**
 * CancellationException is rethrown so that cancelling the caller still stops it; any other
 * Exception is logged and swallowed, so a failed permission load never fails startup.
 */
internal suspend fun initializeLocalPermissions() {
    try {
        PosRolePermissionRepository.initializeFromDatabase()
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        CoreLogger.e("PosRolePermission", "初始化本地权限失败", e)
    }
}

internal suspend fun collectLatestBindingGeneration() {
    // Reloads local permissions for each binding generation value, so the permissions follow the
    // current shop binding.
    ShopDataScope.bindingGenerationState.collectLatestIsolated {
        initializeLocalPermissions()
    }
}

internal suspend fun findCurrentStaffAccount(): PosStaffAccount? {
    // When the cached login list is empty it is reloaded with forceRefresh; a reload that still
    // finds nothing leaves the search below with no candidates.
    val accounts = PosStaffSession.getLoginStaffAccounts().ifEmpty {
        PosStaffSession.loadLoginStaffAccounts(forceRefresh = true)
    }
    val database = CoreDatabaseManager.getDatabase()
    // The stored id is scoped text; a missing key or non-numeric text leaves current null, and
    // then no account with a non-null id can match, so the result is null.
    val current = database.coreKeyValueDao().getByKey(PosStaffSession.scopedKey("pos.current_staff_id"))
        ?.value?.toLongOrNull()
    return accounts.firstOrNull { it.id == current }
}

internal suspend fun collectActiveUpdateCount() {
    com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork.activeCount.collectIsolated {}
}

/**
 * The block is empty, so this only suspends until the Main dispatcher runs it and then returns.
 */
internal suspend fun runOnMainDispatcher() {
    withContext(kotlinx.coroutines.Dispatchers.Main) {}
}

internal suspend fun collectIsolatedBindingGeneration() {
    ShopDataScope.bindingGenerationState.collectIsolated {
        runOnMainDispatcher()
    }
}

internal suspend fun collectServerPushState() {
    com.selvero.xyxpos.core.network.CoreServerPushConnectionMonitor.state.collectIsolated {}
}

internal suspend fun collectRenewalState() {
    // Pairs each renewal state with the latest connectivity state; distinctUntilChanged drops a
    // pair equal to the one before it, so a repeated emission does not restart the wait.
    combine(
        CoreAccessTokenStore.renewalState,
        CoreConnectivityMonitor.state
    ) { renewalState, connectivityState -> renewalState to connectivityState }
        .distinctUntilChanged()
        .collectLatestIsolated { (renewalState, connectivityState) ->
            // Online, wait until the confirmed token's renewal moment, then renew it once.
            val renewal = renewalState?.let { activeRenewal(it, connectivityState.connected == true) }
                ?: return@collectLatestIsolated
            // The wait is the renewal moment minus the current elapsed time; for example 65000
            // minus 60000 waits 5000 ms, and a moment already past gives zero or less, which delay
            // returns from at once.
            delay(renewal.refreshAtElapsedMillis - DeviceTokenRenewalElapsedRealtime())
            renewal.refreshTokenRenewal(currentCoroutineContext())
        }
}

/**
 * Every link in the chain is a safe call, so a snapshot with no role decision, no selected master
 * peer or no profile gives null.
 */
internal suspend fun findMasterSerialNumber(): String? {
    return OrderSyncTaskService.loadRuntimeSnapshot(context)
        .roleDecision?.selectedMasterPeer?.profile?.sn
}

/**
 * With no current shift this returns null and never reads the cash store.
 */
internal suspend fun loadCashReserveForCurrentShift(): Any? {
    val snapshot = com.selvero.xyxpos.core.data.staff.PosShiftSession.loadCurrentShift()
        ?: return null
    return com.selvero.xyxpos.core.data.handover.ShiftCashStore.loadCashReserve(
        snapshot.shiftId
    )
}

internal suspend fun ensureOrderBackgroundRegistry() {
    // Waits for the startup destination frame before checking the shop binding, so the check sees
    // the binding as it stands after startup.
    com.selvero.xyxpos.core.app.CoreFirstFrameGate.awaitStartupDestinationFrame()
    if (com.selvero.xyxpos.core.data.shop.ShopDataScope.currentShopIdOrNull() == null) {
        com.selvero.xyxpos.core.log.CoreLogger.i(
            "OrderSyncTaskService",
            "skip order background registry because shop binding is empty"
        )
        return
    }
    // A null manager skips role recovery, because there is nothing to schedule it on.
    val manager = OrderSyncTaskService.ensureManager()
    if (manager != null) {
        OrderSyncTaskService.scheduleInitializedRoleRecovery(manager)
    }
}

internal suspend fun ensureStandaloneDiscoveryResponder() {
    OrderSyncTaskService.ensureStandaloneDiscoveryResponder()
}

internal suspend fun observeOrderRequiredMarker() {
    withContext(Dispatchers.IO) {
        com.selvero.xyxpos.core.data.db.CoreDatabaseManager.getDatabase()
    }
    val database = CoreDatabaseManager.getDatabase()
    // A new observer is built on every call, but only the first one to reach the check below is
    // ever attached.
    val observer = OrderInfoObserver(database, emptyArray())
    // The observer is registered only once per process.
    var registered = false
    // The check and the assignment share one lock, so two concurrent callers cannot both add an
    // observer to the tracker.
    synchronized(OrderSyncTaskService.orderRequiredMarkerObserverLock) {
        if (OrderSyncTaskService.orderRequiredMarkerObserver == null) {
            database.invalidationTracker.addObserver(observer)
            OrderSyncTaskService.orderRequiredMarkerObserver = observer
            registered = true
        }
    }
    if (registered) {
        // Only the caller that registered schedules the first wakeup, with no delay, so the marker
        // is checked once without waiting for a table change.
        OrderSyncTaskService.scheduleOrderRequiredMarkerWakeup(database, 0L)
    }
}

/**
 * Called with 0, as the fallback branch does, this gives false.
 */
internal suspend fun hasPositiveCount(count: Int): Boolean {
    return count > 0
}

/**
 * The startup coroutines of the sync and pickup services, chosen by id in the order of the
 * functions above (0 collectBindingGenerationState … 21 observeOrderRequiredMarker); any other id
 * answers hasPositiveCount(0). Ids 7 (committed table cache refresh) and 20 (live master data
 * request), which no caller constructs, stand in PickupSyncInitializeTasksSpare.kt (pending/). arity and completion are the compiled lambda's and take no part.
 */
class PickupSyncInitialize11<T>(
    @Suppress("unused") private val arity: Int,
    @Suppress("unused") private val completion: Continuation<Any?>?,
    private val id: Int,
) : suspend (CoroutineScope) -> T {
    /**
     * T is erased at run time, so the cast is not checked here; the caller must pick a T that
     * matches what its id returns, for example PosStaffAccount? for id 10 and Unit for ids whose
     * functions return nothing.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope): T = when (id) {
        0 -> collectBindingGenerationState()
        1 -> awaitStartupDestinationFrameRendered()
        2 -> loadApproveQueueFromDatabase()
        3 -> initializeApproveQueueAfterIo()
        4 -> awaitFirstFrameRendered()
        5 -> sendPendingSettlementNotifications()
        6 -> processPendingOrderReports()
        8 -> initializeLocalPermissions()
        9 -> collectLatestBindingGeneration()
        10 -> findCurrentStaffAccount()
        11 -> collectActiveUpdateCount()
        12 -> runOnMainDispatcher()
        13 -> collectIsolatedBindingGeneration()
        14 -> collectServerPushState()
        15 -> collectRenewalState()
        16 -> findMasterSerialNumber()
        17 -> loadCashReserveForCurrentShift()
        18 -> ensureOrderBackgroundRegistry()
        19 -> ensureStandaloneDiscoveryResponder()
        21 -> observeOrderRequiredMarker()
        else -> hasPositiveCount(0)
    } as T
}


/**
 * Watches order_info plus the tables passed in; observeOrderRequiredMarker passes an empty array,
 * so only order_info is watched.
 */
private class OrderInfoObserver(
    private val database: com.selvero.xyxpos.core.data.db.CoreRoomDatabase,
    tableNames: Array<String>,
) : InvalidationTracker.Observer("order_info", *tableNames) {
    override fun onInvalidated(tables: Set<String>) {
        // A change to any other watched table schedules nothing; a change to order_info schedules
        // the marker wakeup with a delay of 40.
        if ("order_info" in tables) {
            OrderSyncTaskService.scheduleOrderRequiredMarkerWakeup(database, 40L)
        }
    }
}
