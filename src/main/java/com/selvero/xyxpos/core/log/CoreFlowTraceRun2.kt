/*
 * Runs the app's background start: it opens the database and, if that works, warms local
 * permission, staff, business-snapshot and table-clear state in a fixed order. The class is a
 * suspend lambda that passes control to a private extension on the application. Each step after
 * the database is wrapped on its own, so a failure is logged and the next step still runs.
 * Cancellation is rethrown in every handler.
 */
package com.selvero.xyxpos.core.log

import com.selvero.xyxpos.ad.ui.requestFailureTextOrNull
import android.os.SystemClock
import com.selvero.xyxpos.core.cache.CoreCacheWarmupCoordinator
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.AutoTableClearCoordinator
import com.selvero.xyxpos.core.data.permission.PosRolePermissionRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.storage.CoreStorageSpaceMonitor
import com.selvero.xyxpos.ordersystem.PosApplication
import com.selvero.xyxpos.ordersystem.device.fixedAppDevicePurpose
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation
import java.util.concurrent.CancellationException

/**
 * The application's background start on IO: the database is initialised, then the local warmups
 * run.
 */
class CoreFlowTraceRun2(
    private val application: PosApplication,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is ignored, so the work runs in the coroutine that calls invoke.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        application.warmupDatabase()
    }
}

// Initializes the database in the background and warms up the local caches.
private suspend fun PosApplication.warmupDatabase() {
    CoreCacheWarmupCoordinator.prewarm()
    // This is read after prewarm, so the logged cost covers only database init and open. For
    // example, readings of 1000 and 1250 give cost=250ms.
    val startTime = SystemClock.elapsedRealtime()
    val result = runCatching {
        CoreDatabaseManager.init(this)
        CoreDatabaseManager.getDatabase()
    }.onFailure {
        // runCatching also catches coroutine cancellation, and rethrowing it keeps the start
        // cancellable instead of logging it as a database error.
        if (it is CancellationException) {
            throw it
        }
    }
    result.onSuccess {
        CoreLogger.d("AppStartupTrace", "database_ready cost=${SystemClock.elapsedRealtime() - startTime}ms")
    }
    val error = result.exceptionOrNull()
    if (error != null) {
        CoreLogger.e("AppStartupTrace", "database background init failed", error)
        // A failure is also reported as a possible low-storage cause, tagged with this step's
        // name.
        CoreStorageSpaceMonitor.notifyLowSpace(this, "database_background_init", error)
    }
    // No warmup below runs without an opened database.
    val database = result.getOrNull() ?: return
    // A device with a fixed purpose set stops here and skips every local warmup.
    if (fixedAppDevicePurpose != null) {
        return
    }
    // This sits outside runCatching, so a throw here ends the whole start.
    PosRolePermissionRepository.startLocal()
    runCatching {
        PosRolePermissionRepository.initializeFromDatabase()
    }.onFailure {
        if (it is CancellationException) {
            throw it
        }
        CoreLogger.e("AppStartupTrace", "local isHost permission warmup failed", it)
    }
    runCatching {
        PosStaffSession.loadLoginStaffAccounts(false)
    }.onFailure {
        if (it is CancellationException) {
            throw it
        }
        CoreLogger.e("AppStartupTrace", "login staff priority warmup failed", it)
    }
    runCatching {
        CoreCacheWarmupCoordinator.warmLocalBusinessSnapshot(database, false)
    }.onSuccess {
        // These are read after the snapshot warmup, so the log shows what it published. The shop
        // id logs as null when no shop info is held.
        val shopId = ShopInfoManager.peekShopInfo()?.id
        val staffCount = PosStaffSession.getLoginStaffAccounts().size
        CoreLogger.i("AppStartupTrace", "local business snapshot published shopId=$shopId staffCount=$staffCount")
    }.onFailure {
        if (it is CancellationException) {
            throw it
        }
        CoreLogger.e("AppStartupTrace", "local business snapshot publish failed", it)
    }
    runCatching {
        val scopeToken = ShopDataScope.captureTokenOrNull()
        // With no captured scope token, the table-clear reconciliation is skipped and no error is
        // raised.
        if (scopeToken != null) {
            AutoTableClearCoordinator.reconcileCurrentSettingsAsync(this, scopeToken, false)
        }
    }.onFailure {
        if (it is CancellationException) {
            throw it
        }
        CoreLogger.e("AppStartupTrace", "auto table clear task recovery failed", it)
    }
}
