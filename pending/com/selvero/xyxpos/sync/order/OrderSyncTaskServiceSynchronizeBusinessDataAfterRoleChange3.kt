package com.selvero.xyxpos.sync.order

import android.content.Context

import com.selvero.xyxpos.core.data.order.AutoTableClearCoordinator
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.ordersystem.realdata.ManualStoreConfigurationSync

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class OrderSyncTaskServiceSynchronizeBusinessDataAfterRoleChange3(
    private val context: Context?,
) {
    suspend fun runReconcile() {
        // The token is captured on the caller's side before the IO switch, so reconciliation uses
        // the shop scope current at call time.
        val token = ShopDataScope.captureToken()
        withContext(Dispatchers.IO) {
            AutoTableClearCoordinator.reconcileCurrentSettings(
                token,
                false,
                context,
            )
        }
    }

    suspend fun runManualStoreConfigurationSync() {
        // Throws NullPointerException when built without a context, before any capture or IO work.
        val appContext = context!!
        // Origin comes from the caller's coroutine context, captured before switching to IO.
        val origin = ManualStoreConfigurationSync.capture(coroutineContext)
        withContext(Dispatchers.IO) {
            ManualStoreConfigurationSync.sync(
                origin,
                "device_assignment_completed",
                appContext,
            )
        }
    }
}
