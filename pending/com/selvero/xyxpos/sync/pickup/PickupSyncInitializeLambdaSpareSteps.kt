package com.selvero.xyxpos.sync.pickup

import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Steps 5-9 of the first commit's PickupSyncInitializeLambda (PickupSyncInitialize5 ids 5-9). No
 * constructed id reaches them; they call members of other product versions
 * (OrderUtil.recoverApprovedAddDishContinuations, OrderSyncTaskService.ensureVisibleCurrentFastSync,
 * OrderSyncTaskService.ensureStaffSessionRegistryReady).
 */
class PickupSyncInitializeLambdaSpareSteps {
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
