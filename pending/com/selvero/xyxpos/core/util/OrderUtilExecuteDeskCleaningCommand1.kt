/*
 * Continuation for executeDeskCleaningCommand: on resume it stores the result, flags label and
 * calls that method again with the other arguments null, passing itself as the continuation.
 */
package com.selvero.xyxpos.core.util

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class OrderUtilExecuteDeskCleaningCommand1(
    val util: OrderUtil,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label = 0
    var savedLong = 0L
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sets only the sign bit and keeps the lower bits, so label 2 becomes Int.MIN_VALUE or 2.
        label = label or Int.MIN_VALUE
        return util.executeDeskCleaningCommand(
            mutation = null,
            cleaningPlan = null,
            syncRoomSettlementsAfterClearing = null,
            shopToken = null,
            continuation = this
        )
    }
}
