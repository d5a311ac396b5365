package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.core.util.KeyedSuspendOperationGate

/**
 * Processes incoming business messages that depend on one another one at a time: messages of the
 * same shop and type wait for each other, others run side by side.
 */
internal class BusinessDependencyProcessingGate {
    private val gate = KeyedSuspendOperationGate()

    suspend fun <T> runExclusive(message: BusinessMessage, block: suspend () -> T): T =
        gate.runExclusiveJoining(message.shopId to message.type, block)
}
