/*
 * Breaks pickup sync setup into suspend steps: a read request, loading staff login accounts,
 * recovering approved add-dish continuations, ensuring the current fast sync is visible and
 * preparing the staff session registry.
 */
package com.selvero.xyxpos.sync.pickup

import com.selvero.xyxpos.core.data.staff.PosStaffSession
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
    // Steps 5-9 (approved add-dish recovery, fast-sync visibility, the staff session registry)
    // stand in PickupSyncInitializeLambdaSpareSteps (pending/): no constructed id reaches them.
}

/**
 * The pickup setup steps above as the suspend lambdas the application installs, chosen by id
 * (0, the one constructed: PickupRuntime.refresh, reads the pickup projection from the host); any
 * id past 3 runs step4. arity and completion are the compiled lambda's and take no part.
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
        else -> steps.step4()
    } as R
}
