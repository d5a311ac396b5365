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
import kotlin.coroutines.Continuation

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

/**
 * The pickup setup steps above as the suspend lambdas the application installs, chosen by id
 * (0 reads the pickup projection from the host); any id past 9 runs step9. arity and completion
 * are the compiled lambda's and take no part.
 */
class PickupSyncInitialize5<R>(
    @Suppress("unused") private val arity: Int,
    @Suppress("unused") private val completion: Continuation<Any?>?,
    private val id: Int,
) : suspend () -> R {
    private val steps = PickupSyncInitializeLambda()

    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(): R = when (id) {
        0 -> steps.step0()
        1 -> steps.step1()
        2 -> steps.step2()
        3 -> steps.step3()
        4 -> steps.step4()
        5 -> steps.step5()
        6 -> steps.step6()
        7 -> steps.step7()
        8 -> steps.step8()
        else -> steps.step9()
    } as R
}
