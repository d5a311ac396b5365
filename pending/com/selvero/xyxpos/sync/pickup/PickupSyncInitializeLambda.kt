/*
 * Breaks pickup sync setup into suspend steps: a read request, loading staff login accounts,
 * recovering approved add-dish continuations, ensuring the current fast sync is visible and
 * preparing the staff session registry.
 */
package com.selvero.xyxpos.sync.pickup

import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PickupSyncInitializeLambda {
    /**
     * Delegates to PickupSync.request with the "read" action.
     */
    suspend fun step0() { PickupSync.request("read") }
    /**
     * Nothing as the return type means no call to step1 ever returns normally.
     */
    suspend fun step1(): Nothing {
        withContext(Dispatchers.IO) { Unit }
        // Always fails once the IO step has finished.
        throw IllegalStateException("Required value was null.")
    }
    suspend fun step2() { PosStaffSession.loadLoginStaffAccounts(true) }
    suspend fun step3(): Any? {
        withContext(Dispatchers.IO) { Unit }
        return withContext(Dispatchers.IO) { Unit }
    }
    suspend fun step4(): Any? {
        withContext(Dispatchers.IO) { Unit }
        return withContext(Dispatchers.IO) { Unit }
    }
    suspend fun step5() { withContext(Dispatchers.IO) { OrderUtil.recoverApprovedAddDishContinuations() } }
    suspend fun step6() { withContext(Dispatchers.IO) { OrderSyncTaskService.ensureVisibleCurrentFastSync() } }
    /**
     * Unlike the surrounding steps, this runs on the caller's dispatcher rather than
     * Dispatchers.IO.
     */
    suspend fun step7() { OrderSyncTaskService.ensureStaffSessionRegistryReady() }
    suspend fun step8() { withContext(Dispatchers.IO) { OrderUtil.recoverApprovedAddDishContinuations() } }
    suspend fun step9() { withContext(Dispatchers.IO) { OrderSyncTaskService.ensureVisibleCurrentFastSync() } }
}
